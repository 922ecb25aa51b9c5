/*
 * Joins servlet path info and a user key; data-class equality makes it a map key.
 */
package com.atlassian.app.usage.core.features.user.interaction.servlet.model

data class ServletPathInfoForUser(
    val servletPathInfo: ServletPathInfo,
    val userKey: String,
)
