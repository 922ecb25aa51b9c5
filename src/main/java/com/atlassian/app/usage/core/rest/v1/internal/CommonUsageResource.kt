/*
 * Serves two JSON GET endpoints, both restricted to system admins and requiring websudo, that
 * report on a plugin: its database tables and its REST API usage per user. Both methods follow the
 * same path. They validate the pluginKey query parameter, fetch data from a finder or usage
 * service, reshape it into REST model objects, and pass the model to ResponseStreamHelper to
 * produce the 200 response body. Only the table endpoint publishes an analytics event, and it does
 * so after the fetch returns and before the response is built.
 */
package com.atlassian.app.usage.core.rest.v1.internal

import com.atlassian.app.usage.core.features.common.usage.database.analytics.DatabaseTablesFetchAnalyticEvent
import com.atlassian.app.usage.core.features.common.usage.database.api.DatabaseTablesFinder
import com.atlassian.app.usage.core.features.common.usage.rest.api.UserRestUsageService
import com.atlassian.app.usage.core.features.common.usage.rest.api.dto.RestUsageSummary
import com.atlassian.app.usage.core.plugin.PluginInfo
import com.atlassian.app.usage.core.rest.v1.internal.model.DatabaseTableEntityRest
import com.atlassian.app.usage.core.rest.v1.internal.model.DatabaseTablesResponseEntity
import com.atlassian.app.usage.core.rest.v1.internal.model.RestUsageInfoResponse
import com.atlassian.app.usage.core.rest.v1.internal.model.UserRestUsageResponse
import com.atlassian.app.usage.core.rest.v1.internal.stream.ResponseStreamHelper
import com.atlassian.app.usage.core.rest.v1.internal.validation.PluginKeyValidator
import com.atlassian.event.api.EventPublisher
import com.atlassian.plugins.rest.api.security.annotation.SystemAdminOnly
import com.atlassian.sal.api.websudo.WebSudoRequired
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
 * Abstract, so these endpoints are served only through a concrete subclass; all six collaborators
 * are injected and held read-only, and neither method keeps state between requests.
 */
abstract class CommonUsageResource @Inject constructor(
    private val databaseTables: DatabaseTablesFinder,
    private val eventPublisher: EventPublisher,
    private val pluginInfo: PluginInfo,
    private val pluginKeyValidator: PluginKeyValidator,
    private val responseStreamHelper: ResponseStreamHelper,
    private val userRestUsageService: UserRestUsageService
) {

    @GET
    @Operation(
        summary = "Get database tables",
        description = "Get database tables information for specific plugin, including how many tables and rows"
    )
    @ApiResponses(
        value = [
            ApiResponse(
                description = "A JSON response with entities attributes detailing entities with tableName and rowCount",
                responseCode = "200",
                content = [
                    Content(
                        mediaType = "application/json",
                        array = ArraySchema(
                            schema = Schema(
                                implementation = DatabaseTablesResponseEntity::class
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
    @Path("/database-tables")
    @SystemAdminOnly
    @WebSudoRequired
    fun getTables(@QueryParam("pluginKey") pluginKey: String?): Response {
        pluginKeyValidator.validate(pluginKey)

        // The non-null assertion relies on validate having thrown for a null key. Each table from
        // the finder becomes one DatabaseTableEntityRest in the same order, so a plugin with three
        // tables yields a three-element list and an empty result yields an empty list.
        val databaseTablesEntities: List<DatabaseTableEntityRest> =
            databaseTables
                .getTables(pluginKey!!)
                .map { DatabaseTableEntityRest(it) }

        // The event carries the number of tables found (3 in the example above, 0 for a plugin
        // without tables) together with the injected PluginInfo, which is not derived from
        // pluginKey.
        eventPublisher.publish(
            DatabaseTablesFetchAnalyticEvent(
                tablesAmount = databaseTablesEntities.size,
                pluginInfo = pluginInfo
            )
        )

        // The list is wrapped in a DatabaseTablesResponseEntity, and the body is whatever
        // ResponseStreamHelper.write returns for it, sent as JSON.
        return Response
            .ok(responseStreamHelper.write(DatabaseTablesResponseEntity(databaseTablesEntities)), MediaType.APPLICATION_JSON)
            .build()
    }

    @GET
    @Operation(
        summary = "Get REST API usage info",
        description = "Get REST API usage information for a specific plugin"
    )
    @ApiResponses(
        value = [
            ApiResponse(
                description = "A JSON response with entities attributes detailing REST API usage entities with their path, user count and total usage count",
                responseCode = "200",
                content = [
                    Content(
                        mediaType = "application/json",
                        array = ArraySchema(
                            schema = Schema(
                                implementation = RestUsageInfoResponse::class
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
    @Path("/api-usage")
    @SystemAdminOnly
    @WebSudoRequired
    fun getRestUsageInfo(@QueryParam("pluginKey") pluginKey: String?): Response {
        pluginKeyValidator.validate(pluginKey)

        // The non-null assertion relies on validate having thrown for a null key.
        val restUsageSummary: RestUsageSummary =
            userRestUsageService
                .getUsageForPlugin(pluginKey!!)
        // A slash is prepended to every prefix without checking its content, so "rest/api" becomes
        // "/rest/api".
        val pathPrefixesWithSlash: List<String> = restUsageSummary.pathPrefixes.map { "/$it" }
        // Builds one response entry per element of userUsages. Only non-anonymous users get
        // user.toString() as their key; anonymous users get an empty key, and clients tell them
        // apart by isAnonymousUser rather than by the key.
        val userRestUsageResponses = restUsageSummary.userUsages.map { (user, usage) ->
            UserRestUsageResponse(
                userUsageCount = usage.totalUsage,
                userKey = if (user.isAnonymous) "" else user.toString(),
                lastUsed = usage.lastUsed,
                isAnonymousUser = user.isAnonymous
            )
        }
        // userCount is the number of entries built above, with each anonymous entry counted as
        // one. totalUsageForInstance is taken directly from the summary's totalCount and is not
        // summed from the per-user counts here.
        val restUsageInfoResponse = RestUsageInfoResponse(
            users = userRestUsageResponses,
            totalUsageForInstance = restUsageSummary.totalCount,
            userCount = userRestUsageResponses.size,
            instanceApis = pathPrefixesWithSlash,
        )

        return Response
            .ok(responseStreamHelper.write(restUsageInfoResponse), MediaType.APPLICATION_JSON)
            .build()
    }
}
