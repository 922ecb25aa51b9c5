/*
 * Maps each platform PluginState to a same-named constant of this enum, and back. fromPluginState
 * scans every constant for an equal pluginState and throws UnexpectedPluginStateException when
 * none matches.
 */
package com.atlassian.app.usage.core.features.app.details.api.dto

import com.atlassian.app.usage.core.plugin.exception.UnexpectedPluginStateException
import com.atlassian.plugin.PluginState

/**
 * Used for all the values are returned from [com.atlassian.plugin.PluginState].
 */
enum class InternalPluginState(var pluginState: PluginState) {
    INSTALLED(PluginState.INSTALLED),
    ENABLING(PluginState.ENABLING),
    ENABLED(PluginState.ENABLED),
    DISABLING(PluginState.DISABLING),
    DISABLED(PluginState.DISABLED),
    UNINSTALLED(PluginState.UNINSTALLED),
    PENDING(PluginState.PENDING);

    companion object {
        fun fromPluginState(pluginState: PluginState?): InternalPluginState {
            // A null argument never equals any constant's non-null pluginState, so null always
            // ends in the exception.
            return InternalPluginState.values().firstOrNull { it.pluginState == pluginState }
                ?: throw UnexpectedPluginStateException("An unimplemented PluginState was passed into fromPluginState")
        }
    }
}
