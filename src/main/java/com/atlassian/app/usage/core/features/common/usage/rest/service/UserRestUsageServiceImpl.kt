/*
 * Builds the REST usage summary for one plugin from its stored per-user usage and the REST path
 * prefixes mapped to it. It publishes an analytics event with the same totals before returning the
 * summary.
 */
package com.atlassian.app.usage.core.features.common.usage.rest.service

import com.atlassian.app.usage.core.features.common.usage.rest.analytics.RestApiUsageBackendGetEvent
import com.atlassian.app.usage.core.features.common.usage.rest.api.UserRestUsageService
import com.atlassian.app.usage.core.features.common.usage.rest.api.dto.RestUsageSummary
import com.atlassian.app.usage.core.features.common.usage.rest.api.dto.UserRestUsageSummary
import com.atlassian.app.usage.core.features.common.usage.rest.database.manager.UserRestUsageManager
import com.atlassian.app.usage.core.features.common.usage.rest.service.modules.RestApiModulesService
import com.atlassian.app.usage.core.plugin.PluginInfo
import com.atlassian.event.api.EventPublisher

class UserRestUsageServiceImpl(
    private val eventPublisher: EventPublisher,
    private val pluginInfo: PluginInfo,
    private val restApiModulesService: RestApiModulesService,
    private val userRestUsageManager: UserRestUsageManager,
) : UserRestUsageService {

    override fun getUsageForPlugin(pluginKey: String): RestUsageSummary {
        val userRestUsages = userRestUsageManager.getUserRestUsageByPluginKey(pluginKey)
        val pathPrefixes = getRestApiPathsForPlugin(pluginKey)
        // One entry per user key, so a plugin with no stored usage gives 0 users and a total of 0.
        val totalNumberOfUsers = userRestUsages.values.size
        // Adds each user's total, for example totals of 5 and 7 give 12.
        val totalUsageCountForAllUsers = userRestUsages.values.sumOf(UserRestUsageSummary::totalUsage)

        eventPublisher.publish(
            RestApiUsageBackendGetEvent(
                pluginInfo,
                totalUsageCountForAllUsers,
                pathPrefixes.size,
                totalNumberOfUsers,
            ),
        )

        return RestUsageSummary(
            pathPrefixes,
            pluginKey,
            totalUsageCountForAllUsers,
            totalNumberOfUsers,
            userRestUsages,
        )
    }

    /**
     * Several module ids can map to the same plugin, and each contributes its path; a plugin with
     * no modules gets an empty list, so the event reports 0 prefixes.
     */
    private fun getRestApiPathsForPlugin(pluginKey: String): List<String> =
        restApiModulesService.getRestPathToPluginKeyMap()
            .filter { (_, modulePluginKey) -> modulePluginKey == pluginKey }
            .map { (restModuleId, _) -> restModuleId.path }
}
