package com.atlassian.app.usage.core.features.user.interaction.servlet.service

import jakarta.servlet.http.HttpServletRequest

class ServletRequestPathHelper {

    /**
     * The request's path within the application: its URI less the context path.
     */
    fun getRealRequestPath(request: HttpServletRequest): String? =
        request.requestURI?.removePrefix(request.contextPath.orEmpty())
}
