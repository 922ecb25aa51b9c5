// Stand-in for Confluence's macro metadata: the name a macro is invoked by in a page.
package com.atlassian.confluence.macro.browser.beans;

public record MacroMetadata(String macroName) {
}
