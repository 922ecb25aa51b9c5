/*
 * Answers plugin state queries from the host PluginAccessor.
 */
package com.atlassian.app.usage.core.features.app.details.service

import com.atlassian.app.usage.core.features.app.details.api.AppService
import com.atlassian.app.usage.core.features.app.details.api.dto.InternalPluginState
import com.atlassian.plugin.PluginAccessor

class AppServiceImpl(
    private val pluginAccessor: PluginAccessor,
) : AppService {

    /**
     * For a key with no installed plugin, getPlugin returns null, and the safe call then passes
     * null to fromPluginState, which chooses the result.
     */
    override fun getPluginState(pluginKey: String): InternalPluginState =
        InternalPluginState.fromPluginState(pluginAccessor.getPlugin(pluginKey)?.pluginState)
}
