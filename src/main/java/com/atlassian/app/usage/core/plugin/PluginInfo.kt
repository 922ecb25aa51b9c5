package com.atlassian.app.usage.core.plugin

/**
 * Identifies this app in the analytics events that it publishes.
 */
data class PluginInfo(
    val pluginKey: String,
)
