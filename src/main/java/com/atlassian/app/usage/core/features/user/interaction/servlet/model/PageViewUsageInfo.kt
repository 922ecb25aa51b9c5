/*
 * Pairs the latest view instant with a running count of page views.
 */
package com.atlassian.app.usage.core.features.user.interaction.servlet.model

import java.time.Instant

data class PageViewUsageInfo(
    val lastViewed: Instant,
    val pageViews: Long,
)
