package com.atlassian.app.usage.core.features.user.interaction.servlet.database.dao

import com.atlassian.app.usage.core.features.user.interaction.servlet.model.ServletPathInfo
import java.time.Instant

/**
 * One user's batch of views of one page, with the latest view time;
 * PageViewDatabaseManager.upsertPageViewUsage takes this as input.
 */
data class PageViewUsageByUser(
    val lastViewed: Instant,
    val servletPathInfo: ServletPathInfo,
    val pageViews: Long,
    val userKey: String,
)
