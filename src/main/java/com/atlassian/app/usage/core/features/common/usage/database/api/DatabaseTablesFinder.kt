/*
 * Lists a plugin's database tables, each with its row count or the reason for failure.
 */
package com.atlassian.app.usage.core.features.common.usage.database.api

import com.atlassian.app.usage.core.features.common.usage.database.api.dto.DatabaseTableEntity

interface DatabaseTablesFinder {

    fun getTables(pluginKey: String): List<DatabaseTableEntity>
}
