/*
 * Both methods lock the instance around one shared map; pop returns that map itself and installs
 * an empty one, so each recorded view lands in at most one popped map.
 */
package com.atlassian.app.usage.core.features.user.interaction.servlet.service

import com.atlassian.app.usage.core.features.user.interaction.servlet.model.PageViewUsageInfo
import com.atlassian.app.usage.core.features.user.interaction.servlet.model.ServletPathInfoForUser
import java.time.Instant

/**
 * Counts the views of each plugin page per user in memory until [pop] hands them over.
 */
class PageViewUsageMemoryBufferService {

    private var pageViews: MutableMap<ServletPathInfoForUser, PageViewUsageInfo> = mutableMapOf()

    @Synchronized
    fun recordPageView(servletPathInfoForUser: ServletPathInfoForUser, viewedAt: Instant) {
        // A repeat view adds to the count and keeps the later instant: views at 10:00 then 09:59
        // give 2 views, last viewed 10:00.
        pageViews.merge(servletPathInfoForUser, PageViewUsageInfo(viewedAt, 1)) { buffered, viewed ->
            PageViewUsageInfo(maxOf(buffered.lastViewed, viewed.lastViewed), buffered.pageViews + viewed.pageViews)
        }
    }

    @Synchronized
    fun pop(): Map<ServletPathInfoForUser, PageViewUsageInfo> = pageViews.also { pageViews = mutableMapOf() }
}
