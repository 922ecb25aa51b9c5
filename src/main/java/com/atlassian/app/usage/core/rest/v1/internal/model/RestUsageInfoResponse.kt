/*
 * Instance REST usage summary: per-user usages, total usage, user count and instance API names.
 */
package com.atlassian.app.usage.core.rest.v1.internal.model

data class RestUsageInfoResponse(
    val users: List<UserRestUsageResponse>,
    val totalUsageForInstance: Long,
    val userCount: Int,
    val instanceApis: List<String>,
)
