/*
 * Reports, for one plugin's Active Objects tables, each table's name with either a row count or a
 * failure reason. getTables finds the plugin's configuration, derives each table name, asks the
 * JDBC metadata for the database product name and passes both to countRowsFromDatabase, which
 * picks a query by product. A failure on one table is caught for that table alone, logged,
 * reported as an analytics event through the publisher and turned into an entry with no count, so
 * the remaining tables are still processed.
 */
package com.atlassian.app.usage.core.features.common.usage.database.service

import com.atlassian.activeobjects.config.ActiveObjectsConfiguration
import com.atlassian.app.usage.core.features.common.usage.database.analytics.DatabaseTablesIllegalArgumentExceptionEvent
import com.atlassian.app.usage.core.features.common.usage.database.analytics.DatabaseTablesRuntimeExceptionEvent
import com.atlassian.app.usage.core.features.common.usage.database.analytics.DatabaseTablesSQLExceptionEvent
import com.atlassian.app.usage.core.features.common.usage.database.api.DatabaseTablesFinder
import com.atlassian.app.usage.core.features.common.usage.database.api.dto.DatabaseTableEntity
import com.atlassian.app.usage.core.features.common.usage.database.api.dto.DatabaseTablesFailureReason
import com.atlassian.app.usage.core.plugin.PluginInfo
import com.atlassian.event.api.EventPublisher
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor
import com.querydsl.core.types.dsl.Expressions
import com.querydsl.sql.SQLExpressions
import java.lang.invoke.MethodHandles
import java.sql.SQLException
import org.slf4j.LoggerFactory

class DatabaseTablesFinderImpl(
    private val activeObjectsConfigurations: List<ActiveObjectsConfiguration>,
    private val databaseAccessor: DatabaseAccessor,
    private val eventPublisher: EventPublisher,
    private val pluginInfo: PluginInfo
) : DatabaseTablesFinder {

    companion object {
        private val logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass())
    }

    override fun getTables(pluginKey: String): List<DatabaseTableEntity> {
        // Returns an empty list when no injected configuration has a plugin key equal to
        // pluginKey; when several match, the first one wins.
        val pluginConfig = activeObjectsConfigurations.firstOrNull { it.pluginKey.asString() == pluginKey } ?: return emptyList()

        return pluginConfig.entities.mapNotNull { entity ->
            val tableName = pluginConfig.nameConverters.tableNameConverter.getName(entity)

            try {
                // The product name is read in its own database access, once for every entity,
                // before the count query; its exact string selects the branch in
                // countRowsFromDatabase.
                val databaseProvider = databaseAccessor.run({ databaseConnection ->
                    databaseConnection.jdbcConnection.metaData.databaseProductName
                }, {})

                val rowCount = countRowsFromDatabase(tableName, databaseProvider)

                DatabaseTableEntity(tableName, rowCount, null)
            } catch (exception: RuntimeException) {
                logger.error("Exception when trying to find rows with tableName: $tableName", exception)
                // Only RuntimeException is caught, and it is classified by its cause rather than
                // its own type: a wrapped SQLException gives SQL, a wrapped
                // IllegalArgumentException gives ILLEGAL_ARGUMENT, and anything else, including no
                // cause at all, gives RUNTIME_DEFAULT.
                when (exception.cause) {
                    is SQLException -> {
                        publishSQLExceptionEvent()
                        DatabaseTableEntity(tableName, null, DatabaseTablesFailureReason.SQL)
                    }
                    is IllegalArgumentException -> {
                        publishIllegalArgumentExceptionEvent()
                        DatabaseTableEntity(tableName, null, DatabaseTablesFailureReason.ILLEGAL_ARGUMENT)
                    }
                    else -> {
                        publishRuntimeExceptionEvent()
                        DatabaseTableEntity(tableName, null, DatabaseTablesFailureReason.RUNTIME_DEFAULT)
                    }
                }
            }
        }
    }

    /**
     * For PostgreSQL and MySQL, this reads the row figure stored in the catalog for a table of
     * that name (reltuples in pg_class, table_rows in information_schema.tables) instead of
     * scanning the table. Any other product runs COUNT over the table itself. When a query returns
     * no row, the result is 0.
     */
    private fun countRowsFromDatabase(tableName: String, databaseProvider: String): Long =
        when (databaseProvider) {
            "PostgreSQL" -> databaseAccessor.run({ databaseConnection ->
                databaseConnection
                    .select(Expressions.numberPath(Long::class.java, "reltuples"))
                    .from(Expressions.stringPath("pg_class"))
                    .where(Expressions.stringPath("relname").eq(tableName))
                    .fetchOne() ?: 0L
            }, {})
            "MySQL" -> databaseAccessor.run({ databaseConnection ->
                databaseConnection
                    .select(Expressions.numberTemplate(Long::class.java, "table_rows"))
                    .from(Expressions.stringTemplate("information_schema.tables"))
                    .where(Expressions.stringTemplate("table_name").eq(tableName))
                    .fetchOne() ?: 0L
            }, {})
            else -> databaseAccessor.run({ databaseConnection ->
                databaseConnection
                    .select(SQLExpressions.count())
                    .from(Expressions.stringPath(tableName))
                    .fetchOne() ?: 0L
            }, {})
        }

    /**
     * Each of the three publishers sends one event built from pluginInfo; which one runs depends
     * only on the exception cause seen in getTables.
     */
    private fun publishRuntimeExceptionEvent() = eventPublisher.publish(DatabaseTablesRuntimeExceptionEvent(pluginInfo))

    private fun publishIllegalArgumentExceptionEvent() = eventPublisher.publish(
        DatabaseTablesIllegalArgumentExceptionEvent(
            pluginInfo
        )
    )

    private fun publishSQLExceptionEvent() = eventPublisher.publish(DatabaseTablesSQLExceptionEvent(pluginInfo))
}
