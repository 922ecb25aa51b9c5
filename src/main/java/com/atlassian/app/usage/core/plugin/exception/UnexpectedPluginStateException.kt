/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.atlassian.app.usage.core.plugin.exception

class UnexpectedPluginStateException(message: String) : RuntimeException(message)
