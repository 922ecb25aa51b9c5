/*
 * A plugin's REST usage: its path prefixes, total calls, user count and per-user breakdown.
 */
package com.atlassian.app.usage.core.features.common.usage.rest.api.dto

data class RestUsageSummary(
    val pathPrefixes: List<String>,
    val pluginKey: String,
    val totalCount: Long,
    val userCount: Int,
    val userUsages: Map<RestApiUserKey, UserRestUsageSummary>,
)
