/*
 * Publishes beans built by the imported Confluence and core bean configurations as OSGi services,
 * so other bundles can obtain them. Each bean method receives an already-built bean by injection
 * and passes it to OsgiServices.exportOsgiService. The returned FactoryBean registers that bean
 * under the single interface named in ExportOptions. Three beans are exported as SAL
 * LifecycleAware, and the others under their own service type.
 */
package com.atlassian.app.usage.confluence.config

import com.atlassian.app.usage.confluence.features.macro.usage.api.MacroUsageExportService
import com.atlassian.app.usage.core.config.CoreBeanConfig
import com.atlassian.app.usage.core.features.app.details.api.AppService
import com.atlassian.app.usage.core.features.common.usage.rest.api.UserRestUsageService
import com.atlassian.app.usage.core.features.common.usage.rest.service.RestUsageDatabaseAggregatorService
import com.atlassian.app.usage.core.features.common.usage.rest.service.RestUsageMemoryBufferService
import com.atlassian.app.usage.core.modules.ModuleServicesCacheWrapper
import com.atlassian.plugins.osgi.javaconfig.ExportOptions
import com.atlassian.plugins.osgi.javaconfig.OsgiServices
import com.atlassian.sal.api.lifecycle.LifecycleAware
import org.osgi.framework.ServiceRegistration
import org.springframework.beans.factory.FactoryBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

/**
 * Both configurations are imported so that the beans injected into the methods below can be
 * resolved in this context; without the imports those parameters would have no candidates.
 */
@Configuration
@Import(ConfluenceBeanConfig::class, CoreBeanConfig::class)
class ConfluenceExportServiceConfig {

    /**
     * The cache wrapper, the database aggregator and the memory buffer are exported only as
     * LifecycleAware. To OSGi consumers they are visible under that interface and not under their
     * own classes.
     */
    @Bean
    fun exportModuleServicesAsLifecycleAware(moduleServicesCacheWrapper: ModuleServicesCacheWrapper): FactoryBean<ServiceRegistration<Any>> =
        OsgiServices.exportOsgiService(moduleServicesCacheWrapper, ExportOptions.`as`(LifecycleAware::class.java))

    @Bean
    fun exportRestUsageDatabaseAggregatorServiceAsLifecycleAware(restUsageDatabaseAggregatorService: RestUsageDatabaseAggregatorService): FactoryBean<ServiceRegistration<Any>> =
        OsgiServices.exportOsgiService(
            restUsageDatabaseAggregatorService,
            ExportOptions.`as`(LifecycleAware::class.java)
        )

    @Bean
    fun exportRestApiUsedMemoryBufferServiceAsLifecycleAware(restUsageMemoryBufferService: RestUsageMemoryBufferService): FactoryBean<ServiceRegistration<Any>> =
        OsgiServices.exportOsgiService(
            restUsageMemoryBufferService,
            ExportOptions.`as`(LifecycleAware::class.java)
        )

    /**
     * From here on, each bean is exported under its own API type so consumers can look it up by
     * that interface, and the injected object must implement the type named in ExportOptions.
     */
    @Bean
    fun exportAppService(appService: AppService): FactoryBean<ServiceRegistration<Any>> =
        OsgiServices.exportOsgiService(
            appService,
            ExportOptions.`as`(AppService::class.java)
        )

    @Bean
    fun exportUserRestUsageService(userRestUsageService: UserRestUsageService): FactoryBean<ServiceRegistration<Any>> =
        OsgiServices.exportOsgiService(
            userRestUsageService,
            ExportOptions.`as`(UserRestUsageService::class.java)
        )

    @Bean
    fun exportMacroUsageExportService(
        macroUsageExportService: MacroUsageExportService
    ): FactoryBean<ServiceRegistration<Any>> = OsgiServices.exportOsgiService(
        macroUsageExportService,
        ExportOptions.`as`(MacroUsageExportService::class.java)
    )
}
