package com.atlassian.app.usage.core.features.user.interaction.servlet.api.dto

/**
 * A web item's name and optional location.
 */
data class WebItemResponse(
    val name: String,
    val location: String?,
)
