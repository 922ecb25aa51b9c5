/*
 * Response body holding the macro usage entries as one list.
 */
package com.atlassian.app.usage.confluence.rest.v1.internal.model

data class MacroUsageResponse(
    val macroUsages: List<MacroUsageEntity>,
)
