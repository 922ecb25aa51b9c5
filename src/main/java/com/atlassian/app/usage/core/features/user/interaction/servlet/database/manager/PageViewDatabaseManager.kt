/*
 * Stores page views through the DatabaseAccessor with Querydsl, one row per plugin key, servlet
 * key and user key, each row also carrying the servlet's descriptive fields. upsertPageViewUsage
 * adds a user's batch of views to that row, or creates the row. getPageViewUsagesByPluginKey reads
 * back every row of a plugin and groups them by page, so each page gets its list of per-user
 * totals.
 */
package com.atlassian.app.usage.core.features.user.interaction.servlet.database.manager

import com.atlassian.app.usage.core.features.user.interaction.servlet.database.dao.PageViewUsageByUser
import com.atlassian.app.usage.core.features.user.interaction.servlet.database.entities.querydsl.PageViewUsageDto
import com.atlassian.app.usage.core.features.user.interaction.servlet.database.entities.querydsl.UserPageViewDto
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor
import com.querydsl.sql.RelationalPathBase
import java.time.Instant

/**
 * Keeps each user's views of each plugin page in the table `page_view_usage`.
 */
class PageViewDatabaseManager(
    private val databaseAccessor: DatabaseAccessor,
) {

    /**
     * Adds the batch to the stored count and keeps the later view time. For example, a stored 5
     * views at t2 plus a batch of 2 at an earlier t1 gives 7 at t2.
     */
    fun upsertPageViewUsage(pageViewUsageByUser: PageViewUsageByUser) {
        // Supplies both the match key and the descriptive columns written on insert.
        val page = pageViewUsageByUser.servletPathInfo
        databaseAccessor.run({ databaseConnection ->
            val userPageViews = PageViewUsage.pluginKey.eq(page.pluginKey)
                .and(PageViewUsage.servletKey.eq(page.servletKey))
                .and(PageViewUsage.userKey.eq(pageViewUsageByUser.userKey))
            // fetchOne returns null when this user has no row for the page yet, which selects the
            // insert.
            val stored = databaseConnection
                .select(PageViewUsage.pageViews, PageViewUsage.lastViewed)
                .from(PageViewUsage)
                .where(userPageViews)
                .fetchOne()
            // A row is matched on plugin key, servlet key and user key only, so the name,
            // description, URL pattern and webwork flag are written here once and never updated on
            // an existing row.
            if (stored == null) {
                databaseConnection.insert(PageViewUsage)
                    .set(PageViewUsage.pluginKey, page.pluginKey)
                    .set(PageViewUsage.servletKey, page.servletKey)
                    .set(PageViewUsage.servletName, page.servletName)
                    .set(PageViewUsage.servletI18nKey, page.servletI18nKey)
                    .set(PageViewUsage.description, page.description)
                    .set(PageViewUsage.descriptionI18nKey, page.descriptionI18nKey)
                    .set(PageViewUsage.urlPattern, page.urlPattern)
                    .set(PageViewUsage.isWebwork, page.isWebwork)
                    .set(PageViewUsage.userKey, pageViewUsageByUser.userKey)
                    .set(PageViewUsage.pageViews, pageViewUsageByUser.pageViews)
                    .set(PageViewUsage.lastViewed, pageViewUsageByUser.lastViewed)
                    .execute()
            } else {
                // Touches only the count and the time; the !! calls rely on the insert branch
                // always setting both.
                databaseConnection.update(PageViewUsage)
                    .set(PageViewUsage.pageViews, stored.get(PageViewUsage.pageViews)!! + pageViewUsageByUser.pageViews)
                    .set(PageViewUsage.lastViewed, maxOf(stored.get(PageViewUsage.lastViewed)!!, pageViewUsageByUser.lastViewed))
                    .where(userPageViews)
                    .execute()
            }
        }, {})
    }

    /**
     * Rows share a group only when their PageViewUsageDto values are equal, and the dto is built
     * from all eight page columns, so rows of one servlet whose stored descriptions differ can
     * form separate groups. A plugin with no rows gives an empty map.
     */
    fun getPageViewUsagesByPluginKey(pluginKey: String): Map<PageViewUsageDto, List<UserPageViewDto>> =
        databaseAccessor.run({ databaseConnection ->
            databaseConnection
                .select(
                    PageViewUsage.pluginKey,
                    PageViewUsage.servletKey,
                    PageViewUsage.servletName,
                    PageViewUsage.servletI18nKey,
                    PageViewUsage.description,
                    PageViewUsage.descriptionI18nKey,
                    PageViewUsage.urlPattern,
                    PageViewUsage.isWebwork,
                    PageViewUsage.userKey,
                    PageViewUsage.pageViews,
                    PageViewUsage.lastViewed,
                )
                .from(PageViewUsage)
                .where(PageViewUsage.pluginKey.eq(pluginKey))
                .fetch()
                .groupBy({ row ->
                    PageViewUsageDto(
                        row.get(PageViewUsage.pluginKey)!!,
                        row.get(PageViewUsage.servletKey)!!,
                        row.get(PageViewUsage.servletName),
                        row.get(PageViewUsage.servletI18nKey),
                        row.get(PageViewUsage.description),
                        row.get(PageViewUsage.descriptionI18nKey),
                        row.get(PageViewUsage.urlPattern),
                        row.get(PageViewUsage.isWebwork)!!,
                    )
                }, { row ->
                    UserPageViewDto(
                        row.get(PageViewUsage.userKey)!!,
                        row.get(PageViewUsage.pageViews)!!,
                        row.get(PageViewUsage.lastViewed)!!,
                    )
                })
        }, {})

    /**
     * Querydsl table path built by hand for page_view_usage, with entity type Any and no schema.
     */
    private object PageViewUsage : RelationalPathBase<Any>(Any::class.java, "page_view_usage", null, "page_view_usage") {
        val pluginKey = createString("plugin_key")
        val servletKey = createString("servlet_key")
        val servletName = createString("servlet_name")
        val servletI18nKey = createString("servlet_i18n_key")
        val description = createString("description")
        val descriptionI18nKey = createString("description_i18n_key")
        val urlPattern = createString("url_pattern")
        // Read back with !!, so it must never be null; the insert always writes page.isWebwork.
        val isWebwork = createBoolean("is_webwork")
        val userKey = createString("user_key")
        // The boxed java.lang.Long type, so values read from a row are nullable and need !!.
        val pageViews = createNumber("page_views", Long::class.javaObjectType)
        val lastViewed = createDateTime("last_viewed", Instant::class.java)
    }
}
