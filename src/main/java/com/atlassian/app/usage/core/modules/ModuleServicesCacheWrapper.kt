package com.atlassian.app.usage.core.modules

import com.atlassian.app.usage.core.features.common.usage.rest.service.modules.RestApiModulesService
import com.atlassian.sal.api.lifecycle.LifecycleAware

/**
 * Keeps the lookups of the module services cached while the plugin runs.
 */
class ModuleServicesCacheWrapper(
    private val restApiModulesService: RestApiModulesService,
) : LifecycleAware {

    override fun onStart() = restApiModulesService.refreshCache()

    override fun onStop() = restApiModulesService.clearCache()
}
