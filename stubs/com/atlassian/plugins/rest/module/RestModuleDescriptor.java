// Stand-in for Atlassian REST's module descriptor: a plugin's REST module and its path under /rest/.
package com.atlassian.plugins.rest.module;

import com.atlassian.plugin.ModuleDescriptor;

public class RestModuleDescriptor extends ModuleDescriptor<Void> {
    private final String path;

    public RestModuleDescriptor(String key, String pluginKey, String path) {
        super(key, pluginKey, null);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
