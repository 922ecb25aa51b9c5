/*
 * Returns the REST usage summary for one plugin key.
 */
package com.atlassian.app.usage.core.features.common.usage.rest.api

import com.atlassian.app.usage.core.features.common.usage.rest.api.dto.RestUsageSummary

interface UserRestUsageService {

    fun getUsageForPlugin(pluginKey: String): RestUsageSummary
}
