/*
 * This test starts a ConfluenceHost on a local PostgreSQL database, chosen through system
 * properties that apply only while the host is being built. After writing one REST-usage row and
 * running ANALYZE, it checks that the app's reported row count for that table matches an exact
 * count. It then closes the host and checks that every scheduled job and every exported
 * LifecycleAware service is gone.
 */
package com.atlassian.app.usage

import com.atlassian.app.usage.core.features.common.usage.rest.api.dto.RestApiUserKey
import com.atlassian.app.usage.core.features.common.usage.rest.database.manager.UserRestUsageManager
import com.atlassian.sal.api.lifecycle.LifecycleAware
import com.atlassian.plugins.osgi.javaconfig.OsgiServices
import com.atlassian.scheduler.SchedulerService
import java.sql.DriverManager
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.ConfluenceHost

/**
 * Runs against the local PostgreSQL that `.ci/run` starts: database `app_usage`, user and password `app_usage`.
 */
class PostgresTest {

    @Test
    fun `on PostgreSQL rows are estimated from pg_class, and stopping the host stops the services`() {
        val url = "jdbc:postgresql://localhost:5432/app_usage"
        // Read only while the host is built, and cleared in the finally block even if building
        // fails, so that no later test in the same JVM picks up PostgreSQL.
        mapOf("host.db.url" to url, "host.db.user" to "app_usage", "host.db.password" to "app_usage").forEach(System::setProperty)
        val host = try {
            ConfluenceHost("stubs/site.json", 0)
        } finally {
            listOf("host.db.url", "host.db.user", "host.db.password").forEach(System::clearProperty)
        }
        // Taken before closing so that its jobs can still be checked after close.
        val scheduler = host.context.getBean(SchedulerService::class.java)
        try {
            host.context.getBean(UserRestUsageManager::class.java)
                .updateUserRestUsage("com.example.postgres", Instant.now(), 1, RestApiUserKey.anonymousUser())
            val rows = DriverManager.getConnection(url, "app_usage", "app_usage").use { connection ->
                connection.createStatement().execute("analyze user_rest_usage")
                connection.createStatement().executeQuery("select count(*) from user_rest_usage").also { it.next() }.getLong(1)
            }
            val tables = host.json("$REST/common-usage-data/database-tables?pluginKey=com.atlassian.app.usage")["entities"]
            assertEquals(rows, tables.single { it["tableName"].asText() == "user_rest_usage" }["rowCount"].asLong())
            assertTrue(scheduler.scheduledJobIds.isNotEmpty())
        } finally {
            host.close()
        }
        // Closing the host has to remove every job and unexport every LifecycleAware service.
        assertTrue(scheduler.scheduledJobIds.isEmpty())
        assertTrue(OsgiServices.exportedServices(LifecycleAware::class.java).isEmpty())
    }
}
