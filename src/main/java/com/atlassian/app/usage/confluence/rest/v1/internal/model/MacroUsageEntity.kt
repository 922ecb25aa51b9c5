/*
 * Wraps one MacroUsageDetails; @JsonUnwrapped makes Jackson write its fields at this object's
 * level instead of under a details key.
 */
package com.atlassian.app.usage.confluence.rest.v1.internal.model

import com.atlassian.app.usage.confluence.features.macro.usage.dto.MacroUsageDetails
import com.fasterxml.jackson.annotation.JsonUnwrapped

data class MacroUsageEntity(
    @get:JsonUnwrapped
    val details: MacroUsageDetails,
)
