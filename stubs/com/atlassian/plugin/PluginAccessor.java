// Stand-in for the Atlassian plugin system's PluginAccessor over the plugins of the stand-in site.
package com.atlassian.plugin;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PluginAccessor {
    private final Map<String, Plugin> plugins;

    public PluginAccessor(List<Plugin> plugins) {
        this.plugins = plugins.stream().collect(Collectors.toMap(Plugin::key, Function.identity()));
    }

    public Plugin getPlugin(String pluginKey) {
        return plugins.get(pluginKey);
    }

    /**
     * Filters on plugin state only; the real accessor also leaves out disabled modules of enabled
     * plugins.
     */
    public <D> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        return plugins.values().stream()
                .filter(plugin -> plugin.pluginState() == PluginState.ENABLED)
                .flatMap(plugin -> plugin.moduleDescriptors().stream())
                .filter(descriptorClass::isInstance).map(descriptorClass::cast).toList();
    }

    public <M> List<M> getEnabledModulesByClass(Class<M> moduleClass) {
        return getEnabledModuleDescriptorsByClass(ModuleDescriptor.class).stream()
                .map(ModuleDescriptor::getModule)
                .filter(moduleClass::isInstance).map(moduleClass::cast).toList();
    }
}
