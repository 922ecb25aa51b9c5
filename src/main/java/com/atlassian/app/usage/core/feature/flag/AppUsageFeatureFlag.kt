/*
 * A flag's dark feature key base, plus whether it is on when no dark feature overrides it.
 */
package com.atlassian.app.usage.core.feature.flag

data class AppUsageFeatureFlag(
    val key: String,
    val onByDefault: Boolean,
)
