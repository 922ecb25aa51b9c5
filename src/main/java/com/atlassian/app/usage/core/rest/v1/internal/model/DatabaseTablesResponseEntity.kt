/*
 * Response body listing table entities, each written flat through its wrapper.
 */
package com.atlassian.app.usage.core.rest.v1.internal.model

data class DatabaseTablesResponseEntity(
    val entities: List<DatabaseTableEntityRest>,
)
