/*
 * Groups per-plugin page-view usages with one total usage count for the whole instance.
 */
package com.atlassian.app.usage.core.features.user.interaction.servlet.model

import com.atlassian.app.usage.core.features.user.interaction.servlet.api.dto.PageViewUsageByPlugin

data class PageViewUsageResponse(
    val pageViewUsages: List<PageViewUsageByPlugin>,
    val totalUsageForInstance: Long,
)
