package com.atlassian.app.usage.confluence.features.macro.usage.api.dto

import java.time.Instant

/**
 * The windowed counts and lastModified are nullable, so a null stays distinct from a zero count or
 * a known time.
 */
data class MacroUsageSummary(
    val macroKey: String,
    val macroName: String,
    val pageCount: Int,
    /**
     * The number of pages using this macro that were modified within the last 24 hours.
     */
    val lastModifiedIn24Hours: Int?,
    /**
     * The number of pages using this macro that were modified within the last 7 days.
     */
    val lastModifiedIn7Days: Int?,
    /**
     * The number of pages using this macro that were modified within the last 30 days.
     */
    val lastModifiedIn30Days: Int?,

    val lastModified: Instant?,
    /**
     * The total number of spaces using this macro.
     */
    val spaceCount: Long,
)
