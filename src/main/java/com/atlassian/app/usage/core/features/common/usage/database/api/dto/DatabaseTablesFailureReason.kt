/*
 * Failure kinds that a DatabaseTableEntity can carry.
 */
package com.atlassian.app.usage.core.features.common.usage.database.api.dto

enum class DatabaseTablesFailureReason {
    SQL,
    ILLEGAL_ARGUMENT,
    RUNTIME_DEFAULT,
}
