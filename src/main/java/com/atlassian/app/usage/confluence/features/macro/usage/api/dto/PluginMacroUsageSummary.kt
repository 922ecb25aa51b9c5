/*
 * Pairs a plugin key with the usage summaries of its macros.
 */
package com.atlassian.app.usage.confluence.features.macro.usage.api.dto

data class PluginMacroUsageSummary(
    val pluginKey: String,
    val macroUsages: List<MacroUsageSummary>,
)
