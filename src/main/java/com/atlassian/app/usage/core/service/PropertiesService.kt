/*
 * Reads a system property as a Long, falling back to the default when it is absent or not a valid
 * number.
 */
package com.atlassian.app.usage.core.service

class PropertiesService {

    fun getLong(key: String, defaultValue: Long): Long =
        System.getProperty(key)?.toLongOrNull() ?: defaultValue
}
