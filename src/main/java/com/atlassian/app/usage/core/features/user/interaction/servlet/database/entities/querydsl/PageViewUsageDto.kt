package com.atlassian.app.usage.core.features.user.interaction.servlet.database.entities.querydsl

import com.atlassian.app.usage.core.features.user.interaction.servlet.model.ServletPathInfo

/**
 * A plugin page as stored with its views.
 */
typealias PageViewUsageDto = ServletPathInfo
