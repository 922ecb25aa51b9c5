package com.atlassian.app.usage.core.features.common.usage.model

/**
 * A REST module's path under `/rest/`, without leading or trailing slashes.
 */
data class RestApiModuleId(
    val path: String,
)
