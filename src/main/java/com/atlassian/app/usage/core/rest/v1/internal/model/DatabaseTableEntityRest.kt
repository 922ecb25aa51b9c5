/*
 * Wraps a database table entity; @JsonUnwrapped makes Jackson write its properties inline, not
 * nested under a field.
 */
package com.atlassian.app.usage.core.rest.v1.internal.model

import com.atlassian.app.usage.core.features.common.usage.database.api.dto.DatabaseTableEntity
import com.fasterxml.jackson.annotation.JsonUnwrapped

data class DatabaseTableEntityRest(
    @get:JsonUnwrapped
    val databaseTableEntity: DatabaseTableEntity,
)
