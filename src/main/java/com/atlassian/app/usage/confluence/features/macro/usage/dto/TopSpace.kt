/*
 * Key, name and link of one space listed among a macro's top spaces.
 */
package com.atlassian.app.usage.confluence.features.macro.usage.dto

data class TopSpace(
    val key: String,
    val name: String,
    val url: String,
)
