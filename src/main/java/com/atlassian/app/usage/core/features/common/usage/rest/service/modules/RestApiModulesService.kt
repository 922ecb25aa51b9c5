/*
 * Maps each enabled REST module path to the key of the plugin that owns it, and can cache that
 * map.
 */
package com.atlassian.app.usage.core.features.common.usage.rest.service.modules

import com.atlassian.app.usage.core.features.common.usage.model.RestApiModuleId
import com.atlassian.plugin.PluginAccessor
import com.atlassian.plugins.rest.module.RestModuleDescriptor

/**
 * Finds which plugin owns each REST module path of the host's enabled REST modules.
 */
class RestApiModulesService(
    private val pluginAccessor: PluginAccessor,
) {

    @Volatile
    private var restPathToPluginKeyCache: Map<RestApiModuleId, String>? = null

    /**
     * When no cache is set, each call rebuilds the map from the PluginAccessor without storing it;
     * only refreshCache fills the cache.
     */
    fun getRestPathToPluginKeyMap(): Map<RestApiModuleId, String> =
        restPathToPluginKeyCache ?: findRestPathToPluginKeyMap()

    fun refreshCache() {
        restPathToPluginKeyCache = findRestPathToPluginKeyMap()
    }

    fun clearCache() {
        restPathToPluginKeyCache = null
    }

    /**
     * If two enabled modules share a path, associate keeps the plugin key of the later one.
     */
    private fun findRestPathToPluginKeyMap(): Map<RestApiModuleId, String> =
        pluginAccessor
            .getEnabledModuleDescriptorsByClass(RestModuleDescriptor::class.java)
            .associate { RestApiModuleId(it.path) to it.pluginKey }
}
