/*
 * Looks up a plugin's state by key, in the app's own InternalPluginState form.
 */
package com.atlassian.app.usage.core.features.app.details.api

import com.atlassian.app.usage.core.features.app.details.api.dto.InternalPluginState

interface AppService {

    fun getPluginState(pluginKey: String): InternalPluginState
}
