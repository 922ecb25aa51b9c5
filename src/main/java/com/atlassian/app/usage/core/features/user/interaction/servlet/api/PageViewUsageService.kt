/*
 * Returns a plugin's page view usage as a list of PageViewUsageByPlugin entries.
 */
package com.atlassian.app.usage.core.features.user.interaction.servlet.api

import com.atlassian.app.usage.core.features.user.interaction.servlet.api.dto.PageViewUsageByPlugin

interface PageViewUsageService {

    fun getUsageForPlugin(pluginKey: String): List<PageViewUsageByPlugin>
}
