/*
 * Rejects a null, empty or blank key with a JAX-RS BadRequestException (400) before asking the
 * plugin accessor, then throws NotFoundException (404) when no plugin has that key.
 */
package com.atlassian.app.usage.core.rest.v1.internal.validation

import com.atlassian.plugin.PluginAccessor
import jakarta.ws.rs.BadRequestException
import jakarta.ws.rs.NotFoundException

class PluginKeyValidator(
    private val pluginAccessor: PluginAccessor,
) {

    fun validate(pluginKey: String?) {
        if (pluginKey.isNullOrBlank()) {
            throw BadRequestException("Missing plugin key")
        }
        if (pluginAccessor.getPlugin(pluginKey) == null) {
            throw NotFoundException("No plugin matching the key ")
        }
    }
}
