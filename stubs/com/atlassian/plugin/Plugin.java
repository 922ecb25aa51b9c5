// Stand-in for the Atlassian plugin system's Plugin: an installed app of the stand-in site, its state and modules.
package com.atlassian.plugin;

import java.util.List;

public record Plugin(String key, PluginState pluginState, List<ModuleDescriptor<?>> moduleDescriptors) {
}
