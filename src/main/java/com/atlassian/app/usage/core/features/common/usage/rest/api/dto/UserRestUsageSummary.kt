/*
 * One user's total REST calls and the time of the latest.
 */
package com.atlassian.app.usage.core.features.common.usage.rest.api.dto

import java.time.Instant

data class UserRestUsageSummary(
    val totalUsage: Long,
    val lastUsed: Instant,
)
