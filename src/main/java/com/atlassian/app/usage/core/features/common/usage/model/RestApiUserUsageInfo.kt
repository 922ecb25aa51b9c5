/*
 * One user's buffered REST call count and latest call time for one plugin.
 */
package com.atlassian.app.usage.core.features.common.usage.model

import java.time.Instant

data class RestApiUserUsageInfo(
    val lastUsedApi: Instant,
    val apiUsages: Long,
)
