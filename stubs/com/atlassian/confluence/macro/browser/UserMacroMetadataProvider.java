// Stand-in for Confluence's provider of the site's user macros.
package com.atlassian.confluence.macro.browser;

import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import java.util.List;

public record UserMacroMetadataProvider(List<MacroMetadata> summaries) {
}
