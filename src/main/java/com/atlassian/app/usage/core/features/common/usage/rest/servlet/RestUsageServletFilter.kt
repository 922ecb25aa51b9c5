package com.atlassian.app.usage.core.features.common.usage.rest.servlet

import com.atlassian.app.usage.core.features.common.usage.rest.service.RestEventPublisherService
import jakarta.servlet.Filter
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServletRequest

/**
 * Reports every request to [RestEventPublisherService], which records it when it calls a plugin's REST module.
 */
class RestUsageServletFilter(
    private val restEventPublisherService: RestEventPublisherService,
) : Filter {

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        restEventPublisherService.tryPublishRestRequest(request as HttpServletRequest)
        chain.doFilter(request, response)
    }
}
