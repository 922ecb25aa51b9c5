// Stand-in for Confluence's module descriptor of a plugin's custom (legacy) macro.
package com.atlassian.confluence.plugin.descriptor;

import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import com.atlassian.plugin.ModuleDescriptor;

public class CustomMacroModuleDescriptor extends ModuleDescriptor<MacroMetadata> {
    public CustomMacroModuleDescriptor(String key, String pluginKey, MacroMetadata macroMetadata) {
        super(key, pluginKey, macroMetadata);
    }

    public MacroMetadata getMacroMetadata() {
        return getModule();
    }
}
