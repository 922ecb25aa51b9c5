/*
 * Wires the product-neutral services of the app as Spring beans, each built from host services
 * (PluginAccessor, EventPublisher, DatabaseAccessor, SchedulerService and others) or from other
 * beans here. Usage is tracked along two parallel lines, REST calls and page views: each has a
 * memory buffer, a database manager, an aggregator bean that receives both plus the scheduler,
 * flags and properties, and a read service over the same manager. FeatureFlagManager is not
 * defined here; ConfluenceBeanConfig supplies it.
 */
package com.atlassian.app.usage.core.config

import com.atlassian.activeobjects.config.ActiveObjectsConfiguration
import com.atlassian.app.usage.core.feature.flag.AppUsageDarkFeatureFlagManager
import com.atlassian.app.usage.core.feature.flag.FeatureFlagManager
import com.atlassian.app.usage.core.features.app.details.api.AppService
import com.atlassian.app.usage.core.features.app.details.service.AppServiceImpl
import com.atlassian.app.usage.core.features.common.usage.database.api.DatabaseTablesFinder
import com.atlassian.app.usage.core.features.common.usage.database.service.DatabaseTablesFinderImpl
import com.atlassian.app.usage.core.features.common.usage.rest.api.UserRestUsageService
import com.atlassian.app.usage.core.features.common.usage.rest.database.manager.UserRestUsageManager
import com.atlassian.app.usage.core.features.common.usage.rest.service.RestEventPublisherService
import com.atlassian.app.usage.core.features.common.usage.rest.service.RestUsageDatabaseAggregatorService
import com.atlassian.app.usage.core.features.common.usage.rest.service.RestUsageMemoryBufferService
import com.atlassian.app.usage.core.features.common.usage.rest.service.UserRestUsageServiceImpl
import com.atlassian.app.usage.core.features.common.usage.rest.service.modules.RestApiModulesService
import com.atlassian.app.usage.core.features.user.interaction.servlet.api.PageViewUsageService
import com.atlassian.app.usage.core.features.user.interaction.servlet.database.manager.PageViewDatabaseManager
import com.atlassian.app.usage.core.features.user.interaction.servlet.service.PageViewUsageMemoryBufferService
import com.atlassian.app.usage.core.features.user.interaction.servlet.service.PageViewUsageServiceImpl
import com.atlassian.app.usage.core.features.user.interaction.servlet.service.PageViewsDatabaseAggregatorService
import com.atlassian.app.usage.core.features.user.interaction.servlet.service.ServletRequestPathHelper
import com.atlassian.app.usage.core.features.user.interaction.servlet.service.WebItemModulesService
import com.atlassian.app.usage.core.modules.ModuleServicesCacheWrapper
import com.atlassian.app.usage.core.plugin.PluginInfo
import com.atlassian.app.usage.core.rest.v1.internal.stream.ResponseStreamHelper
import com.atlassian.app.usage.core.rest.v1.internal.validation.PluginKeyValidator
import com.atlassian.app.usage.core.service.PropertiesService
import com.atlassian.event.api.EventPublisher
import com.atlassian.plugin.PluginAccessor
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor
import com.atlassian.sal.api.features.DarkFeatureManager
import com.atlassian.sal.api.message.I18nResolver
import com.atlassian.scheduler.SchedulerService
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class CoreBeanConfig {

    /**
     * Identifies this app by APP_USAGE_PLUGIN_KEY; this one instance is injected into the tables
     * finder and both usage read services.
     */
    @Bean
    fun pluginInfo() = PluginInfo(APP_USAGE_PLUGIN_KEY)

    /**
     * One instance, shared by both aggregator beans.
     */
    @Bean
    fun propertiesService() = PropertiesService()

    @Bean
    fun responseStreamHelper() = ResponseStreamHelper()

    /**
     * Checks plugin keys against the PluginAccessor; the REST resources receive this bean.
     */
    @Bean
    fun pluginKeyValidator(pluginAccessor: PluginAccessor) = PluginKeyValidator(pluginAccessor)

    /**
     * Returned as the AppService interface, so consumers depend on the contract rather than on
     * AppServiceImpl.
     */
    @Bean
    fun appService(pluginAccessor: PluginAccessor): AppService = AppServiceImpl(pluginAccessor)

    /**
     * Wraps the SAL DarkFeatureManager; ConfluenceBeanConfig.featureFlagManager consumes it.
     */
    @Bean
    fun appUsageDarkFeatureFlagManager(darkFeatureManager: DarkFeatureManager) = AppUsageDarkFeatureFlagManager(darkFeatureManager)

    /**
     * Spring collects every ActiveObjectsConfiguration bean in the context into the list.
     */
    @Bean
    fun databaseTablesFinder(
        activeObjectsConfigurations: List<ActiveObjectsConfiguration>,
        databaseAccessor: DatabaseAccessor,
        eventPublisher: EventPublisher,
        pluginInfo: PluginInfo,
    ): DatabaseTablesFinder = DatabaseTablesFinderImpl(activeObjectsConfigurations, databaseAccessor, eventPublisher, pluginInfo)

    /**
     * One instance is shared by moduleServicesCacheWrapper, restEventPublisherService and
     * userRestUsageService, so the path cache that refreshCache fills is seen by all three.
     */
    @Bean
    fun restApiModulesService(pluginAccessor: PluginAccessor) = RestApiModulesService(pluginAccessor)

    /**
     * Receives the same RestApiModulesService instance the REST services use.
     */
    @Bean
    fun moduleServicesCacheWrapper(restApiModulesService: RestApiModulesService) = ModuleServicesCacheWrapper(restApiModulesService)

    @Bean
    fun servletRequestPathHelper() = ServletRequestPathHelper()

    /**
     * Combines the event publisher, the module path map and the request path helper;
     * RestUsageServletFilter hands every request to this bean.
     */
    @Bean
    fun restEventPublisherService(
        eventPublisher: EventPublisher,
        restApiModulesService: RestApiModulesService,
        servletRequestPathHelper: ServletRequestPathHelper,
    ) = RestEventPublisherService(eventPublisher, restApiModulesService, servletRequestPathHelper)

    /**
     * Must stay one shared instance: it registers itself with the EventPublisher in onStart, and
     * this same buffer is handed to restUsageDatabaseAggregatorService.
     */
    @Bean
    fun restUsageMemoryBufferService(eventPublisher: EventPublisher) = RestUsageMemoryBufferService(eventPublisher)

    /**
     * Shared by the REST aggregator and the REST read service, so both work on the same
     * user_rest_usage table.
     */
    @Bean
    fun userRestUsageManager(databaseAccessor: DatabaseAccessor) = UserRestUsageManager(databaseAccessor)

    /**
     * Receives the REST memory buffer and the user REST usage manager together, along with the
     * scheduler, FeatureFlagManager and properties.
     */
    @Bean
    fun restUsageDatabaseAggregatorService(
        schedulerService: SchedulerService,
        featureFlagManager: FeatureFlagManager,
        propertiesService: PropertiesService,
        restUsageMemoryBufferService: RestUsageMemoryBufferService,
        userRestUsageManager: UserRestUsageManager,
    ) = RestUsageDatabaseAggregatorService(
        schedulerService,
        featureFlagManager,
        propertiesService,
        restUsageMemoryBufferService,
        userRestUsageManager,
    )

    /**
     * Reads from the same UserRestUsageManager the aggregator receives; returned as the
     * UserRestUsageService interface.
     */
    @Bean
    fun userRestUsageService(
        eventPublisher: EventPublisher,
        pluginInfo: PluginInfo,
        restApiModulesService: RestApiModulesService,
        userRestUsageManager: UserRestUsageManager,
    ): UserRestUsageService = UserRestUsageServiceImpl(eventPublisher, pluginInfo, restApiModulesService, userRestUsageManager)

    /**
     * Shared by the page view read service and the page view aggregator.
     */
    @Bean
    fun pageViewDatabaseManager(databaseAccessor: DatabaseAccessor) = PageViewDatabaseManager(databaseAccessor)

    /**
     * Unlike the REST buffer, this one takes no EventPublisher.
     */
    @Bean
    fun pageViewUsageMemoryBufferService() = PageViewUsageMemoryBufferService()

    @Bean
    fun webItemModulesService(pluginAccessor: PluginAccessor) = WebItemModulesService(pluginAccessor)

    /**
     * Uses I18nResolver and WebItemModulesService alongside the database manager; returned as the
     * PageViewUsageService interface.
     */
    @Bean
    fun pageViewUsageService(
        eventPublisher: EventPublisher,
        i18nResolver: I18nResolver,
        pluginInfo: PluginInfo,
        pageViewDatabaseManager: PageViewDatabaseManager,
        webItemModulesService: WebItemModulesService,
    ): PageViewUsageService = PageViewUsageServiceImpl(eventPublisher, i18nResolver, pluginInfo, pageViewDatabaseManager, webItemModulesService)

    /**
     * Receives the page view memory buffer and database manager, with the same scheduler, flags
     * and properties beans as the REST aggregator.
     */
    @Bean
    fun pageViewsDatabaseAggregatorService(
        schedulerService: SchedulerService,
        featureFlagManager: FeatureFlagManager,
        propertiesService: PropertiesService,
        pageViewDatabaseManager: PageViewDatabaseManager,
        pageViewUsageMemoryBufferService: PageViewUsageMemoryBufferService,
    ) = PageViewsDatabaseAggregatorService(
        schedulerService,
        featureFlagManager,
        propertiesService,
        pageViewDatabaseManager,
        pageViewUsageMemoryBufferService,
    )

    companion object {
        // Key this app uses for itself; every flag key in ConfluenceFeatureFlagRegistry begins
        // with this same value.
        const val APP_USAGE_PLUGIN_KEY = "com.atlassian.app.usage"
    }
}
