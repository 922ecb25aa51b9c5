/*
 * Analytics payload with a plugin's page count and total page views.
 */
package com.atlassian.app.usage.core.features.user.interaction.servlet.analytics

import com.atlassian.app.usage.core.plugin.PluginInfo

data class PageViewUsageBackendGetEvent(
    val pluginInfo: PluginInfo,
    val pageCount: Int,
    val totalUsage: Long,
)
