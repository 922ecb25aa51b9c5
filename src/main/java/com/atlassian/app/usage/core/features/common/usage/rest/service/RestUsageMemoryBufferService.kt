/*
 * Buffers REST usage in memory between flushes. An EventPublisher listener folds each
 * UserRestUsedEvent into a tally per plugin and per user, and pop hands over the whole tally and
 * starts a new one. Both methods lock the same instance, so each event lands in either the popped
 * map or the fresh one, never in both.
 */
package com.atlassian.app.usage.core.features.common.usage.rest.service

import com.atlassian.app.usage.core.features.common.usage.model.RestApiUserUsageInfo
import com.atlassian.app.usage.core.features.common.usage.rest.UserRestUsedEvent
import com.atlassian.app.usage.core.features.common.usage.rest.api.dto.RestApiUserKey
import com.atlassian.event.api.EventListener
import com.atlassian.event.api.EventPublisher
import com.atlassian.sal.api.lifecycle.LifecycleAware

/**
 * Counts the REST calls of each user per plugin in memory until [pop] hands them over.
 */
class RestUsageMemoryBufferService(
    private val eventPublisher: EventPublisher,
) : LifecycleAware {

    private var restApiUsages: MutableMap<String, MutableMap<RestApiUserKey, RestApiUserUsageInfo>> = mutableMapOf()

    /**
     * Events reach the buffer only after this registration, and stop reaching it once onStop
     * unregisters.
     */
    override fun onStart() = eventPublisher.register(this)

    override fun onStop() = eventPublisher.unregister(this)

    @EventListener
    @Synchronized
    fun onUserRestUsed(userRestUsedEvent: UserRestUsedEvent) {
        // For example, two events from one user at t1 and then t2 merge into a count of 2 with
        // lastUsedApi t2.
        restApiUsages
            .getOrPut(userRestUsedEvent.pluginKey, ::mutableMapOf)
            .merge(userRestUsedEvent.userKey, RestApiUserUsageInfo(userRestUsedEvent.usedAt, 1)) { buffered, used ->
                RestApiUserUsageInfo(maxOf(buffered.lastUsedApi, used.lastUsedApi), buffered.apiUsages + used.apiUsages)
            }
    }

    /**
     * Returns the live map itself and swaps in a new one, so the caller owns the returned map
     * without a copy.
     */
    @Synchronized
    fun pop(): Map<String, Map<RestApiUserKey, RestApiUserUsageInfo>> =
        restApiUsages.also { restApiUsages = mutableMapOf() }
}
