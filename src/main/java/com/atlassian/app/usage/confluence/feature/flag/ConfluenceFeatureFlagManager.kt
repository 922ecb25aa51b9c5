/*
 * Keeps a cache of whether each registered app-usage dark feature is enabled and answers flag
 * queries from that cache rather than from the dark feature manager. At startup it subscribes to
 * site dark-feature events, seeds every registry flag with its onByDefault value, and then
 * overwrites those values with current ones. A daemon timer refreshes all values every 30 minutes,
 * and matching enable or disable events trigger the same full refresh. destroy stops both the
 * timer and the subscription.
 */
package com.atlassian.app.usage.confluence.feature.flag

import com.atlassian.app.usage.core.feature.flag.AppUsageDarkFeatureFlagManager
import com.atlassian.app.usage.core.feature.flag.AppUsageFeatureFlag
import com.atlassian.app.usage.core.feature.flag.FeatureFlagManager
import com.atlassian.confluence.event.events.admin.SiteDarkFeatureDisabledEvent
import com.atlassian.confluence.event.events.admin.SiteDarkFeatureEnabledEvent
import com.atlassian.event.api.EventListener
import com.atlassian.event.api.EventPublisher
import org.springframework.beans.factory.DisposableBean
import org.springframework.beans.factory.InitializingBean
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ConfluenceFeatureFlagManager(
    private val darkFeatureManager: AppUsageDarkFeatureFlagManager,
    private val eventPublisher: EventPublisher,
    private val featureFlagRegistry: ConfluenceFeatureFlagRegistry,
    private val cacheRebuildTimer: Timer = Timer("app-usage-feature-flag-rebuild-timer", true),
) : FeatureFlagManager, InitializingBean, DisposableBean {

    /**
     * Keys are written only in initCache. After that, refreshes only change each AtomicBoolean's
     * value, so readers on other threads see updates while the map's structure stays fixed.
     */
    private val featureFlagToBooleanCache: MutableMap<AppUsageFeatureFlag, AtomicBoolean> = mutableMapOf()

    /**
     * Thirty minutes is 1,800,000 ms, used both as the first delay and as the period.
     */
    private val cacheRebuildRate = TimeUnit.MINUTES.toMillis(30)

    /**
     * initCache must run before updateCacheValues, because the update only touches existing keys.
     * An event arriving between register and initCache finds no keys and is ignored.
     */
    override fun afterPropertiesSet() {
        eventPublisher.register(this)
        initCache()
        updateCacheValues()
        scheduleCacheRebuildPeriodically()
    }

    override fun destroy() {
        cacheRebuildTimer.cancel()
        eventPublisher.unregister(this)
    }

    @EventListener
    fun onFeatureFlagEnabledEvent(featureFlagChangedEvent: SiteDarkFeatureEnabledEvent) {
        // The key check is a prefix match, so a flag key "a.b" accepts events for "a.b" and for
        // "a.b.x". After a match, every cached flag is re-read, not just the one that changed.
        if (!isAppUsageFeatureFlag(featureFlagChangedEvent)) return
        updateCacheValues()
    }

    @EventListener
    fun onFeatureFlagDisabledEvent(featureFlagChangedEvent: SiteDarkFeatureDisabledEvent) {
        if (!isAppUsageFeatureFlag(featureFlagChangedEvent)) return
        updateCacheValues()
    }

    /**
     * The first run waits one full period, because afterPropertiesSet has already loaded the
     * current values.
     */
    private fun scheduleCacheRebuildPeriodically() {
        val rebuildCacheTask = object : TimerTask() {
            override fun run() {
                updateCacheValues()
            }
        }
        cacheRebuildTimer.scheduleAtFixedRate(
            rebuildCacheTask,
            cacheRebuildRate,
            cacheRebuildRate
        )
    }

    // The changed dark feature belongs to this app if its key starts with one of the known flag keys
    private fun isAppUsageFeatureFlag(featureFlagChangedEvent: SiteDarkFeatureEnabledEvent) =
        featureFlagToBooleanCache.keys.any { featureFlagChangedEvent.featureKey.startsWith(it.key) }

    /**
     * This is the same prefix check as above, applied to disable events.
     */
    private fun isAppUsageFeatureFlag(featureFlagChangedEvent: SiteDarkFeatureDisabledEvent) =
        featureFlagToBooleanCache.keys.any { featureFlagChangedEvent.featureKey.startsWith(it.key) }

    /**
     * An unregistered flag has no cache entry and reads as false, whatever its onByDefault value.
     */
    override fun isFlagEnabled(appUsageFeatureFlag: AppUsageFeatureFlag): Boolean =
        featureFlagToBooleanCache[getFeatureFlag(appUsageFeatureFlag)]?.get() ?: false

    /**
     * Writes go straight to the dark feature manager. isFlagEnabled reflects them only after a
     * matching event or the next timer refresh.
     */
    override fun enableFlag(appUsageFeatureFlag: AppUsageFeatureFlag) =
        darkFeatureManager.enableFeature(appUsageFeatureFlag)

    override fun disableFlag(appUsageFeatureFlag: AppUsageFeatureFlag) =
        darkFeatureManager.disableFeature(appUsageFeatureFlag)

    override fun restApiUsageKey(): AppUsageFeatureFlag = ConfluenceFeatureFlagRegistry.REST_USAGE_FEATURE_FLAG

    override fun pageViewUsageKey(): AppUsageFeatureFlag = ConfluenceFeatureFlagRegistry.NOT_IMPLEMENTED

    override fun dashboardViewKey(): AppUsageFeatureFlag = ConfluenceFeatureFlagRegistry.NOT_IMPLEMENTED

    override fun commonUsageKey(): AppUsageFeatureFlag = ConfluenceFeatureFlagRegistry.COMMON_USAGE_DATA

    override fun macroUsagesKey(): AppUsageFeatureFlag = ConfluenceFeatureFlagRegistry.MACRO_USAGES_VIEW

    override fun appUsageMenuDisableKey(): AppUsageFeatureFlag = ConfluenceFeatureFlagRegistry.MENU_FEATURE_FLAG

    /**
     * The lookup matches by key string, so an AppUsageFeatureFlag instance that is not the
     * registered object still finds its cache entry.
     */
    private fun getFeatureFlag(appUsageFeatureFlag: AppUsageFeatureFlag) =
        featureFlagToBooleanCache.keys.firstOrNull { it.key == appUsageFeatureFlag.key }

    private fun initCache() {
        for (key in featureFlagRegistry.allFeatureFlags) {
            featureFlagToBooleanCache[key] = AtomicBoolean(key.onByDefault)
        }
    }

    /**
     * Each value is re-read one at a time, so during a refresh a concurrent reader may see some
     * flags updated and others not yet.
     */
    private fun updateCacheValues() {
        for ((flag, isEnabledCache) in featureFlagToBooleanCache) {
            isEnabledCache.set(darkFeatureManager.isFeatureEnabled(flag))
        }
    }
}
