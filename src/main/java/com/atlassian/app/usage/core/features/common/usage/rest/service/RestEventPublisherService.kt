package com.atlassian.app.usage.core.features.common.usage.rest.service

import com.atlassian.app.usage.core.features.common.usage.model.RestApiModuleId
import com.atlassian.app.usage.core.features.common.usage.rest.UserRestUsedEvent
import com.atlassian.app.usage.core.features.common.usage.rest.api.dto.RestApiUserKey
import com.atlassian.app.usage.core.features.common.usage.rest.service.modules.RestApiModulesService
import com.atlassian.app.usage.core.features.user.interaction.servlet.service.ServletRequestPathHelper
import com.atlassian.event.api.EventPublisher
import com.atlassian.sal.api.user.UserKey
import jakarta.servlet.http.HttpServletRequest
import java.time.Instant

/**
 * This is to process the servlet interceptor events and try to find a pattern in the URL paths to identify if we can
 * distinguish between rest api usages or not.
 * Important! Need to know what "Plugin Key" we are dealing with. Which can not be constructed/extracted from the
 * ServletRequest.
 * This is why we need to know beforehand what are the "identifiers" for the ServletRequest that need to be matched
 * against. These are provided by [RestApiModulesService].
 * Then:
 * Rest API Event Pattern : Plugin Key
 *  "/rest/api/workflowdefinition" : "com.atlassan.jira"
 * Hence when a servlet request comes calling "localhost:8080/rest/api/workflowdefinition/idforworkflow/search" we could
 * send an event for jira.
 */
class RestEventPublisherService(
    val eventPublisher: EventPublisher,
    private val restApiModulesService: RestApiModulesService,
    private val servletRequestPathHelper: ServletRequestPathHelper,
) {
    /**
     * Tries to publish an event containing information about the rest request
     */
    fun tryPublishRestRequest(
        request: HttpServletRequest,
    ) {
        // A null request path publishes nothing. Normalising must come before the prefix removal:
        // "//rest//api/x/" becomes "rest/api/x" and then "api/x", whereas a leading slash would
        // stop "rest/" from being stripped. A path without the "rest/" prefix is still matched
        // unchanged.
        servletRequestPathHelper.getRealRequestPath(request)
            ?.let(::normaliseRestApiPath)
            ?.removePrefix(REST_PATH_PREFIX)
            ?.let(::findLongestMatchingRestApiPath)
            ?.let { (_, pluginKey) ->
                val userKey = when (val requestUsername = request.remoteUser) {
                    // A request without a remote user is still counted, as anonymous, rather than
                    // dropped.
                    null -> RestApiUserKey.anonymousUser()
                    else -> RestApiUserKey.authenticatedUser(UserKey(requestUsername))
                }

                // The timestamp is taken when the event is built, after path matching, not when
                // the request arrived.
                val apiUsageEvent = UserRestUsedEvent(pluginKey, userKey, Instant.now())
                eventPublisher.publish(apiUsageEvent)
            }
    }

    /**
     * Matches the rest api path with the ones from [RestApiModulesService] and returns the longest one
     *
     * Example:
     *  rest modules list:
     *  - api/workflowdefinition -> XXX
     *  - api/workflow -> YYY
     *  - api/workflowdefinition/myworkflow/search -> ZZZ
     *
     *  rest api path:
     *  - "api/workflowdefinition/myworkflow/search/p" has 3 matches in the rest modules list:
     *      'api/workflowdefinition' (and so plugin XXX),
     *      'api/workflow' (and so plugin YYY) and
     *      'api/workflowdefinition/myworkflow/search' (and so plugin ZZZ)
     *     ZZZ is being used because the longest match == more specific
     *
     * @param cleanedPath clean rest api path. In other words path without the rest sub domain. See [tryPublishRestRequest]
     */
    private fun findLongestMatchingRestApiPath(cleanedPath: String): Map.Entry<RestApiModuleId, String>? {
        // The module map is read again on every request.
        val restPathToPluginKeyMap = restApiModulesService.getRestPathToPluginKeyMap()
        // This is a plain string prefix test, so "api/workflow" also matches
        // "api/workflowdefinition/x", which is why the longest path wins. No match, or an empty
        // map, returns null and nothing is published. On equal lengths the first entry in the
        // map's iteration order wins.
        return restPathToPluginKeyMap.filterKeys { restModuleId ->
            cleanedPath.startsWith(restModuleId.path)
        }.maxByOrNull { (restModuleId, _) -> restModuleId.path.length }
    }

    companion object {
        private const val REST_PATH_PREFIX = "rest/"

        /**
         * Collapses repeated slashes and strips leading and trailing slashes
         */
        private fun normaliseRestApiPath(restPath: String): String {
            // For example, "/rest//api//x/" becomes "rest/api/x".
            return restPath
                .replace(Regex("//+"), "/")
                .removePrefix("/").removeSuffix("/")
        }
    }
}
