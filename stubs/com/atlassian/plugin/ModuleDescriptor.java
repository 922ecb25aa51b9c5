// Stand-in for the Atlassian plugin system's ModuleDescriptor: one module of a plugin.
package com.atlassian.plugin;

public class ModuleDescriptor<T> {
    private final String key;
    private final String pluginKey;
    private final T module;

    public ModuleDescriptor(String key, String pluginKey, T module) {
        this.key = key;
        this.pluginKey = pluginKey;
        this.module = module;
    }

    public String getKey() {
        return key;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public T getModule() {
        return module;
    }
}
