/*
 * One user's REST usage count and last-use instant, flagged when the user is anonymous.
 */
package com.atlassian.app.usage.core.rest.v1.internal.model

import java.time.Instant

data class UserRestUsageResponse(
    val userUsageCount: Long,
    val userKey: String,
    val lastUsed: Instant,
    val isAnonymousUser: Boolean,
)
