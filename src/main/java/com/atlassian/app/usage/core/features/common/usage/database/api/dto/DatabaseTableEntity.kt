/*
 * One table of a plugin, with a nullable row count and a nullable failure reason.
 */
package com.atlassian.app.usage.core.features.common.usage.database.api.dto

data class DatabaseTableEntity(
    val tableName: String,
    val rowCount: Long?,
    val failureReason: DatabaseTablesFailureReason?,
)
