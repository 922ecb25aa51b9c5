// Stand-in for Active Objects' configuration of one plugin: its key, its entities (here, the names of its
// tables as the site file gives them) and the converter that turns an entity into its table name.
package com.atlassian.activeobjects.config;

import java.util.Set;

public record ActiveObjectsConfiguration(PluginKey pluginKey, Set<String> entities, NameConverters nameConverters) {
    public record PluginKey(String key) {
        public String asString() {
            return key;
        }
    }

    public record NameConverters(TableNameConverter tableNameConverter) {
    }

    public interface TableNameConverter {
        String getName(String entity);
    }
}
