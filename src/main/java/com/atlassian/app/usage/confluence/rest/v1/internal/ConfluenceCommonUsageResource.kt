/*
 * Serves the shared CommonUsageResource under the JAX-RS path /common-usage-data for Confluence.
 * Every injected dependency goes straight to the base class, and the class adds no members, so all
 * endpoints and their behaviour come from CommonUsageResource.
 */
package com.atlassian.app.usage.confluence.rest.v1.internal

import com.atlassian.app.usage.core.features.common.usage.database.api.DatabaseTablesFinder
import com.atlassian.app.usage.core.features.common.usage.rest.api.UserRestUsageService
import com.atlassian.app.usage.core.plugin.PluginInfo
import com.atlassian.app.usage.core.rest.v1.internal.CommonUsageResource
import com.atlassian.app.usage.core.rest.v1.internal.stream.ResponseStreamHelper
import com.atlassian.app.usage.core.rest.v1.internal.validation.PluginKeyValidator
import com.atlassian.event.api.EventPublisher
import jakarta.inject.Inject
import jakarta.ws.rs.Path

@Path("/common-usage-data")
class ConfluenceCommonUsageResource @Inject constructor(
    databaseTables: DatabaseTablesFinder,
    eventPublisher: EventPublisher,
    pluginInfo: PluginInfo,
    pluginKeyValidator: PluginKeyValidator,
    responseStreamHelper: ResponseStreamHelper,
    userRestUsageService: UserRestUsageService,
) : CommonUsageResource(databaseTables, eventPublisher, pluginInfo, pluginKeyValidator, responseStreamHelper, userRestUsageService)
