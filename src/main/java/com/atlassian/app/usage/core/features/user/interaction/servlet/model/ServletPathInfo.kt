package com.atlassian.app.usage.core.features.user.interaction.servlet.model

/**
 * A page of a plugin: a servlet, or a webwork action when [isWebwork].
 */
data class ServletPathInfo(
    val pluginKey: String,
    val servletKey: String,
    val servletName: String?,
    val servletI18nKey: String?,
    val description: String?,
    val descriptionI18nKey: String?,
    val urlPattern: String?,
    val isWebwork: Boolean,
)
