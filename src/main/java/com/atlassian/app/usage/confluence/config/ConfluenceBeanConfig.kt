/*
 * Declares the beans that only Confluence supplies: the macro usage service, the flag registry and
 * the Confluence flag manager. Spring fills each bean method's parameters from the context, so
 * featureFlagManager receives the registry built here and the AppUsageDarkFeatureFlagManager built
 * in CoreBeanConfig.
 */
package com.atlassian.app.usage.confluence.config

import com.atlassian.app.usage.confluence.feature.flag.ConfluenceFeatureFlagManager
import com.atlassian.app.usage.confluence.feature.flag.ConfluenceFeatureFlagRegistry
import com.atlassian.app.usage.confluence.features.macro.usage.service.MacroUsageService
import com.atlassian.app.usage.core.feature.flag.AppUsageDarkFeatureFlagManager
import com.atlassian.app.usage.core.feature.flag.FeatureFlagManager
import com.atlassian.confluence.api.service.search.CQLSearchService
import com.atlassian.confluence.search.v2.SearchManager
import com.atlassian.confluence.spaces.SpaceManager
import com.atlassian.event.api.EventPublisher
import com.atlassian.plugin.PluginAccessor
import com.atlassian.sal.api.ApplicationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class ConfluenceBeanConfig {

    /**
     * Built once from five host services and shared by every consumer of MacroUsageService.
     */
    @Bean
    fun macroUsageService(
        applicationProperties: ApplicationProperties,
        cqlSearchService: CQLSearchService,
        pluginAccessor: PluginAccessor,
        searchManager: SearchManager,
        spaceManager: SpaceManager,
    ) = MacroUsageService(applicationProperties, cqlSearchService, pluginAccessor, searchManager, spaceManager)

    @Bean
    fun confluenceFeatureFlagRegistry() = ConfluenceFeatureFlagRegistry()

    /**
     * Exposed only as the FeatureFlagManager interface; the two aggregator beans in CoreBeanConfig
     * ask for that type and so receive this Confluence implementation.
     */
    @Bean
    fun featureFlagManager(
        appUsageDarkFeatureFlagManager: AppUsageDarkFeatureFlagManager,
        eventPublisher: EventPublisher,
        confluenceFeatureFlagRegistry: ConfluenceFeatureFlagRegistry,
    ): FeatureFlagManager = ConfluenceFeatureFlagManager(appUsageDarkFeatureFlagManager, eventPublisher, confluenceFeatureFlagRegistry)
}
