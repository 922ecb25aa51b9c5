/*
 * Contract for reading and toggling app flags. The key accessors name the AppUsageFeatureFlag each
 * feature checks, so shared code asks for the flag rather than spelling out a key.
 */
package com.atlassian.app.usage.core.feature.flag

interface FeatureFlagManager {

    fun isFlagEnabled(appUsageFeatureFlag: AppUsageFeatureFlag): Boolean

    fun enableFlag(appUsageFeatureFlag: AppUsageFeatureFlag)

    fun disableFlag(appUsageFeatureFlag: AppUsageFeatureFlag)

    fun restApiUsageKey(): AppUsageFeatureFlag

    fun pageViewUsageKey(): AppUsageFeatureFlag

    fun dashboardViewKey(): AppUsageFeatureFlag

    fun commonUsageKey(): AppUsageFeatureFlag

    fun macroUsagesKey(): AppUsageFeatureFlag

    fun appUsageMenuDisableKey(): AppUsageFeatureFlag
}
