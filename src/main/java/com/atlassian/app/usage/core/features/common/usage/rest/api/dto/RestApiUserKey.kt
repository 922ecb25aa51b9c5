package com.atlassian.app.usage.core.features.common.usage.rest.api.dto

import com.atlassian.sal.api.user.UserKey

/**
 * The user of a REST call: a signed-in user's key, or no key for an anonymous call.
 */
data class RestApiUserKey(
    private val userKey: String?,
) {
    val isAnonymous: Boolean
        get() = userKey == null

    override fun toString(): String = userKey.orEmpty()

    companion object {
        fun anonymousUser(): RestApiUserKey = RestApiUserKey(null)

        fun authenticatedUser(userKey: UserKey): RestApiUserKey = RestApiUserKey(userKey.stringValue)
    }
}
