package com.atlassian.app.usage.core.features.user.interaction.servlet.api.dto

import java.time.Instant

/**
 * A plugin page with its raw and translated names and descriptions, the total views and unique
 * users, the latest view, and the web items that link to it.
 */
data class PageViewUsageByPlugin(
    val description: String?,
    val descriptionI18nKey: String?,
    val descriptionTranslated: String?,
    val lastViewed: Instant,
    val pluginKey: String,
    val servletI18nKey: String?,
    val servletKey: String,
    val servletName: String?,
    val servletNameTranslated: String?,
    val totalUsage: Long,
    val uniqueUsers: Int,
    val urlPattern: String?,
    val webItems: List<WebItemResponse>,
)
