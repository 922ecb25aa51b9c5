/*
 * Defines the app's feature flags for Confluence as fixed key and default pairs, and lists in
 * allFeatureFlags the four that Confluence implements.
 */
package com.atlassian.app.usage.confluence.feature.flag

import com.atlassian.app.usage.core.feature.flag.AppUsageFeatureFlag

class ConfluenceFeatureFlagRegistry {

    /**
     * The flags that Confluence implements; [NOT_IMPLEMENTED] stands for the features that it lacks.
     */
    val allFeatureFlags: List<AppUsageFeatureFlag> =
        listOf(REST_USAGE_FEATURE_FLAG, COMMON_USAGE_DATA, MACRO_USAGES_VIEW, MENU_FEATURE_FLAG)

    companion object {
        // On by default, so AppUsageDarkFeatureFlagManager reports it on until
        // com.atlassian.app.usage.rest.usage.disabled is set for all users.
        val REST_USAGE_FEATURE_FLAG = AppUsageFeatureFlag("com.atlassian.app.usage.rest.usage", true)
        val NOT_IMPLEMENTED = AppUsageFeatureFlag("com.atlassian.app.usage.not.implemented", false)
        val COMMON_USAGE_DATA = AppUsageFeatureFlag("com.atlassian.app.usage.common.usage.data", true)
        val MACRO_USAGES_VIEW = AppUsageFeatureFlag("com.atlassian.app.usage.macro.usages.view", true)
        // Off by default, so its dark feature key is com.atlassian.app.usage.menu.disable.enabled.
        val MENU_FEATURE_FLAG = AppUsageFeatureFlag("com.atlassian.app.usage.menu.disable", false)
    }
}
