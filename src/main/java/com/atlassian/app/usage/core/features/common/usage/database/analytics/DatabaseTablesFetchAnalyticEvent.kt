/*
 * Analytics payload reporting how many tables a plugin's lookup returned.
 */
package com.atlassian.app.usage.core.features.common.usage.database.analytics

import com.atlassian.app.usage.core.plugin.PluginInfo

data class DatabaseTablesFetchAnalyticEvent(
    val tablesAmount: Int,
    val pluginInfo: PluginInfo,
)
