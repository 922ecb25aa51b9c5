/*
 * Serves two GET endpoints that return macro usage as JSON. Each handler asks MacroUsageService
 * for usage details, maps each result to a MacroUsageEntity, wraps the list in a
 * MacroUsageResponse, and passes it to ResponseStreamHelper, whose output becomes the 200 response
 * body. The plugin-key endpoint first runs PluginKeyValidator on its query parameter and only then
 * queries the service. The class keeps no state beyond its three injected collaborators, so calls
 * do not depend on each other's order.
 */
package com.atlassian.app.usage.confluence.rest.v1.internal

import com.atlassian.app.usage.confluence.features.macro.usage.service.MacroUsageService
import com.atlassian.app.usage.confluence.rest.v1.internal.model.MacroUsageEntity
import com.atlassian.app.usage.confluence.rest.v1.internal.model.MacroUsageResponse
import com.atlassian.app.usage.core.rest.v1.internal.stream.ResponseStreamHelper
import com.atlassian.app.usage.core.rest.v1.internal.validation.PluginKeyValidator
import com.atlassian.plugins.rest.api.security.annotation.SystemAdminOnly

import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.media.Content
import io.swagger.v3.oas.annotations.media.Schema
import io.swagger.v3.oas.annotations.responses.ApiResponse
import io.swagger.v3.oas.annotations.responses.ApiResponses

import jakarta.inject.Inject
import jakarta.ws.rs.GET
import jakarta.ws.rs.Path
import jakarta.ws.rs.Produces
import jakarta.ws.rs.QueryParam
import jakarta.ws.rs.core.MediaType
import jakarta.ws.rs.core.Response

/**
 * Both handlers share this base path: the user-macro handler adds /user-macros, and the plugin
 * handler takes pluginKey as a query parameter on the base path itself.
 */
@Path("/macro-usage")
@Produces(MediaType.APPLICATION_JSON)
class MacroUsageResource @Inject constructor(
    private val macroUsageService: MacroUsageService,
    private val pluginKeyValidator: PluginKeyValidator,
    private val responseStreamHelper: ResponseStreamHelper,
) {

    @GET
    @Path("/user-macros")
    @Operation(
        summary = "Get user macro usage",
        description = "Return macro usage for all user-defined macros",
    )
    @ApiResponses(
        value = [
            ApiResponse(
                responseCode = "200",
                description = "User macro usage retrieved",
                content = [Content(mediaType = MediaType.APPLICATION_JSON, schema = Schema(implementation = MacroUsageResponse::class))],
            ),
            ApiResponse(responseCode = "401", description = "Unauthorized access"),
            ApiResponse(responseCode = "403", description = "Forbidden"),
            ApiResponse(responseCode = "500", description = "Internal server error"),
        ],
    )
    @SystemAdminOnly
    fun getUserMacroUsage(): Response {
        // Service results are mapped one by one to MacroUsageEntity, so an empty service list
        // gives a response holding an empty list.
        val macroUsage = macroUsageService.getUserMacroUsageDetails().map { MacroUsageEntity(it) }
        // The wrapper goes through ResponseStreamHelper, and its result becomes the body of a 200
        // reply typed as JSON.
        return Response.ok(responseStreamHelper.write(MacroUsageResponse(macroUsage)), MediaType.APPLICATION_JSON).build()
    }

    @GET
    @Operation(
        summary = "Get macro usage by plugin key",
        description = "Return macro usage for the given plugin key, if exists",
    )
    @ApiResponses(
        value = [
            ApiResponse(
                responseCode = "200",
                description = "Macro usage retrieved",
                content = [Content(mediaType = MediaType.APPLICATION_JSON, schema = Schema(implementation = MacroUsageResponse::class))],
            ),
            ApiResponse(responseCode = "400", description = "Bad request"),
            ApiResponse(responseCode = "401", description = "Unauthorized access"),
            ApiResponse(responseCode = "403", description = "Forbidden"),
            ApiResponse(responseCode = "404", description = "App not found"),
            ApiResponse(responseCode = "500", description = "Internal server error"),
        ],
    )
    @SystemAdminOnly
    fun getMacroUsageByPluginKey(
        @QueryParam("pluginKey") pluginKey: String?,
    ): Response {
        // Validation runs before any service call, so a key the validator rejects never reaches
        // the lookup.
        pluginKeyValidator.validate(pluginKey)
        // The non-null assertion depends on the validator having rejected a missing pluginKey; if
        // it did not, this line throws NullPointerException.
        val macroUsage = macroUsageService.getMacroUsageByPluginKey(pluginKey!!).map { MacroUsageEntity(it) }
        return Response.ok(responseStreamHelper.write(MacroUsageResponse(macroUsage)), MediaType.APPLICATION_JSON).build()
    }
}
