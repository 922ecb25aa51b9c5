/*
 * Declares the macro usage lookups: one for a given plugin key and one for user macros.
 */
package com.atlassian.app.usage.confluence.features.macro.usage.api

import com.atlassian.app.usage.confluence.features.macro.usage.api.dto.MacroUsageSummary
import com.atlassian.app.usage.confluence.features.macro.usage.api.dto.PluginMacroUsageSummary

interface MacroUsageExportService {

    fun getMacroUsageForPlugin(pluginKey: String): PluginMacroUsageSummary

    fun getUserMacroUsage(): List<MacroUsageSummary>
}
