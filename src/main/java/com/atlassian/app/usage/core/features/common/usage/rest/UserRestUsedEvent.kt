/*
 * One REST call by one user to a plugin; RestUsageMemoryBufferService counts each event as a
 * single usage.
 */
package com.atlassian.app.usage.core.features.common.usage.rest

import com.atlassian.app.usage.core.features.common.usage.rest.api.dto.RestApiUserKey
import java.time.Instant

data class UserRestUsedEvent(
    val pluginKey: String,
    val userKey: RestApiUserKey,
    val usedAt: Instant,
)
