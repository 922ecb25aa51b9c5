package com.atlassian.app.usage.confluence.features.macro.usage.dto

import java.time.Instant

data class MacroUsageDetails(
    val macroKey: String,
    val macroName: String,
    val pageCount: Int,
    val lastModifiedIn24Hours: Int?,
    val lastModifiedIn7Days: Int?,
    val lastModifiedIn30Days: Int?,
    val lastModified: Instant?,
    val macroFullSearchUrl: String,
    /**
     * Up to three of the spaces with the most pages using this macro.
     */
    val topSpaces: List<TopSpace>,
    val spaceCount: Long,
)
