/*
 * Serves one JSON GET endpoint, restricted to system admins, that reports page-view usage for a
 * plugin. It validates the pluginKey query parameter and gets per-plugin page-view entries from
 * PageViewUsageService. It then adds the entries into an instance-wide total, and
 * ResponseStreamHelper turns the resulting PageViewUsageResponse into the 200 response body.
 */
package com.atlassian.app.usage.core.rest.v1.internal

import com.atlassian.app.usage.core.features.user.interaction.servlet.api.PageViewUsageService
import com.atlassian.app.usage.core.features.user.interaction.servlet.api.dto.PageViewUsageByPlugin
import com.atlassian.app.usage.core.features.user.interaction.servlet.model.PageViewUsageResponse
import com.atlassian.app.usage.core.rest.v1.internal.stream.ResponseStreamHelper
import com.atlassian.app.usage.core.rest.v1.internal.validation.PluginKeyValidator
import com.atlassian.plugins.rest.api.security.annotation.SystemAdminOnly
import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.media.ArraySchema
import io.swagger.v3.oas.annotations.media.Content
import io.swagger.v3.oas.annotations.media.Schema
import io.swagger.v3.oas.annotations.responses.ApiResponse
import io.swagger.v3.oas.annotations.responses.ApiResponses
import jakarta.inject.Inject
import jakarta.ws.rs.GET
import jakarta.ws.rs.Path
import jakarta.ws.rs.QueryParam
import jakarta.ws.rs.core.MediaType
import jakarta.ws.rs.core.Response

/**
 * Abstract, so the endpoint is served only through a concrete subclass; the three injected
 * collaborators are held read-only and no state is kept between requests.
 */
abstract class UserInteractionsResource @Inject constructor(
    private val responseStreamHelper: ResponseStreamHelper,
    private val pluginKeyValidator: PluginKeyValidator,
    private val pageViewUsageService: PageViewUsageService
) {

    @GET
    @Operation(
        summary = "Get page views",
        description = "Get page views information for specific plugin"
    )
    @ApiResponses(
        value = [
            ApiResponse(
                description = "A JSON response with entities attributes detailing page view entities",
                responseCode = "200",
                content = [
                    Content(
                        mediaType = "application/json",
                        array = ArraySchema(
                            schema = Schema(
                                implementation = PageViewUsageByPlugin::class
                            )
                        )
                    )
                ]
            ),
            ApiResponse(description = "Missing plugin key", responseCode = "400"),
            ApiResponse(description = "Unauthorized access", responseCode = "401"),
            ApiResponse(description = "Forbidden", responseCode = "403"),
            ApiResponse(description = "No plugin matching this key", responseCode = "404"),
            ApiResponse(description = "Internal server error", responseCode = "500")
        ]
    )
    @Path("/page-views")
    @SystemAdminOnly
    fun getPageViews(@QueryParam("pluginKey") pluginKey: String?): Response {
        // Any exception from validation or the usage lookup propagates, so this method itself only
        // builds a 200 response. The non-null assertion below relies on validate having thrown for
        // a null key.
        pluginKeyValidator.validate(pluginKey)

        val pageViewUsageByPluginEntities: List<PageViewUsageByPlugin> =
            pageViewUsageService
                .getUsageForPlugin(pluginKey!!)
        // The instance total is the sum of every entry's totalUsage, so entries with 4 and 6 give
        // 10 and an empty list gives 0; the entries themselves are passed through unchanged.
        val pageViewUsages = PageViewUsageResponse(
            pageViewUsages = pageViewUsageByPluginEntities,
            totalUsageForInstance = pageViewUsageByPluginEntities.sumOf { it.totalUsage }
        )

        return Response
            .ok(responseStreamHelper.write(pageViewUsages), MediaType.APPLICATION_JSON)
            .build()
    }
}
