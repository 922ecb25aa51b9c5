/*
 * Reads and writes per-user REST usage rows through the pocketknife DatabaseAccessor with
 * Querydsl, one row per plugin key and user key. updateUserRestUsage adds a batch of calls to a
 * row and creates the row on first use; getUserRestUsageByPluginKey reads every row of one plugin
 * back as a map keyed by RestApiUserKey. Anonymous callers share one row per plugin, because
 * RestApiUserKey.toString writes them as an empty string and the reader turns an empty key back
 * into anonymousUser.
 */
package com.atlassian.app.usage.core.features.common.usage.rest.database.manager

import com.atlassian.app.usage.core.features.common.usage.rest.api.dto.RestApiUserKey
import com.atlassian.app.usage.core.features.common.usage.rest.api.dto.UserRestUsageSummary
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor
import com.atlassian.sal.api.user.UserKey
import com.querydsl.sql.RelationalPathBase
import java.time.Instant

/**
 * Keeps each user's REST usage of each plugin in the table `user_rest_usage`; an anonymous user has an empty key.
 */
class UserRestUsageManager(
    private val databaseAccessor: DatabaseAccessor,
) {

    /**
     * Adds usages to the stored total and keeps the later of the two last-used times. For example,
     * a stored 10 at time t2 plus a batch of 3 at an earlier t1 becomes 13 at t2, so an older
     * batch never moves lastUsed back.
     */
    fun updateUserRestUsage(pluginKey: String, lastUsed: Instant, usages: Long, userKey: RestApiUserKey) {
        databaseAccessor.run({ databaseConnection ->
            val userUsage = UserRestUsage.pluginKey.eq(pluginKey).and(UserRestUsage.userKey.eq(userKey.toString()))
            // fetchOne returns null when no row matches, which sends the call to the insert
            // branch.
            val stored = databaseConnection
                .select(UserRestUsage.totalUsage, UserRestUsage.lastUsed)
                .from(UserRestUsage)
                .where(userUsage)
                .fetchOne()
            if (stored == null) {
                // First batch for this user and plugin: the row starts with exactly this batch's
                // count and time.
                databaseConnection.insert(UserRestUsage)
                    .set(UserRestUsage.pluginKey, pluginKey)
                    .set(UserRestUsage.userKey, userKey.toString())
                    .set(UserRestUsage.totalUsage, usages)
                    .set(UserRestUsage.lastUsed, lastUsed)
                    .execute()
            } else {
                // The !! calls rely on both columns being set, and the insert branch always sets
                // them.
                databaseConnection.update(UserRestUsage)
                    .set(UserRestUsage.totalUsage, stored.get(UserRestUsage.totalUsage)!! + usages)
                    .set(UserRestUsage.lastUsed, maxOf(stored.get(UserRestUsage.lastUsed)!!, lastUsed))
                    .where(userUsage)
                    .execute()
            }
        }, {})
    }

    /**
     * Each row becomes one map entry; if two rows shared a user key, associate would keep the
     * later one. A plugin with no rows gives an empty map.
     */
    fun getUserRestUsageByPluginKey(pluginKey: String): Map<RestApiUserKey, UserRestUsageSummary> =
        databaseAccessor.run({ databaseConnection ->
            databaseConnection
                .select(UserRestUsage.userKey, UserRestUsage.totalUsage, UserRestUsage.lastUsed)
                .from(UserRestUsage)
                .where(UserRestUsage.pluginKey.eq(pluginKey))
                .fetch()
                .associate { row ->
                    val userKey = row.get(UserRestUsage.userKey)!!
                    // Reverses the write-side encoding: RestApiUserKey(null) is stored as an empty
                    // string and comes back as RestApiUserKey(null), so the map key equals the one
                    // the writer used.
                    val restApiUserKey = if (userKey.isEmpty()) {
                        RestApiUserKey.anonymousUser()
                    } else {
                        RestApiUserKey.authenticatedUser(UserKey(userKey))
                    }
                    // The !! calls here assume non-null totals and times, which every insert in
                    // this class writes.
                    restApiUserKey to UserRestUsageSummary(row.get(UserRestUsage.totalUsage)!!, row.get(UserRestUsage.lastUsed)!!)
                }
        }, {})

    /**
     * Querydsl table path built by hand, with entity type Any, no schema, and user_rest_usage as
     * both table and variable name; the four columns below are the only ones this class reads or
     * writes.
     */
    private object UserRestUsage : RelationalPathBase<Any>(Any::class.java, "user_rest_usage", null, "user_rest_usage") {
        val pluginKey = createString("plugin_key")
        val userKey = createString("user_key")
        // Long::class.javaObjectType is the boxed java.lang.Long that a Querydsl number path
        // needs, which is why values read from a row are nullable and need !!.
        val totalUsage = createNumber("total_usage", Long::class.javaObjectType)
        val lastUsed = createDateTime("last_used", Instant::class.java)
    }
}
