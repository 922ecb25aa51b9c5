/*
 * Serves the shared UserInteractionsResource under /user-interactions for Confluence, passing its
 * three dependencies to the base class and adding no members of its own.
 */
package com.atlassian.app.usage.confluence.rest.v1.internal

import com.atlassian.app.usage.core.features.user.interaction.servlet.api.PageViewUsageService
import com.atlassian.app.usage.core.rest.v1.internal.UserInteractionsResource
import com.atlassian.app.usage.core.rest.v1.internal.stream.ResponseStreamHelper
import com.atlassian.app.usage.core.rest.v1.internal.validation.PluginKeyValidator
import jakarta.inject.Inject
import jakarta.ws.rs.Path

@Path("/user-interactions")
class ConfluenceUserInteractionsResource @Inject constructor(
    responseStreamHelper: ResponseStreamHelper,
    pluginKeyValidator: PluginKeyValidator,
    pageViewUsageService: PageViewUsageService,
) : UserInteractionsResource(responseStreamHelper, pluginKeyValidator, pageViewUsageService)
