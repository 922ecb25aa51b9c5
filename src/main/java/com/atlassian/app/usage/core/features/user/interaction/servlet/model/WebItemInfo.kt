/*
 * A web item's optional label key and location, plus the key of its plugin.
 */
package com.atlassian.app.usage.core.features.user.interaction.servlet.model

data class WebItemInfo(
    val labelKey: String?,
    val location: String?,
    val pluginKey: String,
)
