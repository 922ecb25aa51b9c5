/*
 * Analytics payload with a plugin's total REST usage and its path and user counts.
 */
package com.atlassian.app.usage.core.features.common.usage.rest.analytics

import com.atlassian.app.usage.core.plugin.PluginInfo

data class RestApiUsageBackendGetEvent(
    val pluginInfo: PluginInfo,
    val totalUsage: Long,
    val pathCount: Int,
    val userCount: Int,
)
