/*
 * Analytics payload naming the plugin whose table lookup hit an illegal argument.
 */
package com.atlassian.app.usage.core.features.common.usage.database.analytics

import com.atlassian.app.usage.core.plugin.PluginInfo

data class DatabaseTablesIllegalArgumentExceptionEvent(
    val pluginInfo: PluginInfo,
)
