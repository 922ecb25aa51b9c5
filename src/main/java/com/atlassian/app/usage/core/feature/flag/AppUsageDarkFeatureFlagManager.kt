package com.atlassian.app.usage.core.feature.flag

import com.atlassian.sal.api.features.DarkFeatureManager

/**
 * Keeps the app's feature flags as site dark features: a flag that is on by default is turned off by the dark
 * feature `<key>.disabled`, one that is off by default is turned on by `<key>.enabled`.
 */
class AppUsageDarkFeatureFlagManager(
    private val darkFeatureManager: DarkFeatureManager,
) {

    fun isFeatureEnabled(appUsageFeatureFlag: AppUsageFeatureFlag): Boolean =
        darkFeatureManager.isEnabledForAllUsers(darkFeatureKey(appUsageFeatureFlag)) != appUsageFeatureFlag.onByDefault

    fun enableFeature(appUsageFeatureFlag: AppUsageFeatureFlag) =
        if (appUsageFeatureFlag.onByDefault) {
            darkFeatureManager.disableFeatureForAllUsers(darkFeatureKey(appUsageFeatureFlag))
        } else {
            darkFeatureManager.enableFeatureForAllUsers(darkFeatureKey(appUsageFeatureFlag))
        }

    fun disableFeature(appUsageFeatureFlag: AppUsageFeatureFlag) =
        if (appUsageFeatureFlag.onByDefault) {
            darkFeatureManager.enableFeatureForAllUsers(darkFeatureKey(appUsageFeatureFlag))
        } else {
            darkFeatureManager.disableFeatureForAllUsers(darkFeatureKey(appUsageFeatureFlag))
        }

    private fun darkFeatureKey(appUsageFeatureFlag: AppUsageFeatureFlag): String =
        appUsageFeatureFlag.key + if (appUsageFeatureFlag.onByDefault) ".disabled" else ".enabled"
}
