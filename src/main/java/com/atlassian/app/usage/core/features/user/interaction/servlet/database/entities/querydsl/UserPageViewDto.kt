package com.atlassian.app.usage.core.features.user.interaction.servlet.database.entities.querydsl

import java.time.Instant

/**
 * One user's total views of a page and the time of the latest.
 */
data class UserPageViewDto(
    val userKey: String,
    val totalUsage: Long,
    val lastViewed: Instant,
)
