/*
 * Builds per-page usage summaries for one plugin from page view rows that PageViewDatabaseManager
 * returns already grouped by page. Each page's per-user rows are folded into a single
 * PageViewUsageByPlugin: latest view time, summed views, distinct user count, translated page and
 * servlet names, and the web items that link to that URL pattern. After the list is built, one
 * PageViewUsageBackendGetEvent is published with the page count and total views. Names that have
 * no translation come back as null, while web item names fall back to a raw value instead.
 */
package com.atlassian.app.usage.core.features.user.interaction.servlet.service

import com.atlassian.app.usage.core.features.user.interaction.servlet.analytics.PageViewUsageBackendGetEvent
import com.atlassian.app.usage.core.features.user.interaction.servlet.api.PageViewUsageService
import com.atlassian.app.usage.core.features.user.interaction.servlet.api.dto.PageViewUsageByPlugin
import com.atlassian.app.usage.core.features.user.interaction.servlet.api.dto.WebItemResponse
import com.atlassian.app.usage.core.features.user.interaction.servlet.database.entities.querydsl.PageViewUsageDto
import com.atlassian.app.usage.core.features.user.interaction.servlet.database.entities.querydsl.UserPageViewDto
import com.atlassian.app.usage.core.features.user.interaction.servlet.database.manager.PageViewDatabaseManager
import com.atlassian.app.usage.core.features.user.interaction.servlet.model.WebItemInfo
import com.atlassian.app.usage.core.plugin.PluginInfo
import com.atlassian.event.api.EventPublisher
import com.atlassian.sal.api.message.I18nResolver

class PageViewUsageServiceImpl(
    private val eventPublisher: EventPublisher,
    private val i18nResolver: I18nResolver,
    private val pluginInfo: PluginInfo,
    private val pageViewDatabaseManager: PageViewDatabaseManager,
    private val webItemModulesService: WebItemModulesService
) : PageViewUsageService {
    override fun getUsageForPlugin(pluginKey: String): List<PageViewUsageByPlugin> {
        val userPageViewsByPageDto: Map<PageViewUsageDto, List<UserPageViewDto>> = pageViewDatabaseManager.getPageViewUsagesByPluginKey(pluginKey)
        val pageViewUsagesEntities = userPageViewsByPageDto.map { (pageViewUsageDto, userPageViewDtoList) ->
            val translatedName = pageViewUsageDto.descriptionI18nKey?.let { getTranslatedName(it) }
            PageViewUsageByPlugin(
                pageViewUsageDto.description,
                pageViewUsageDto.descriptionI18nKey,
                translatedName,
                userPageViewDtoList.maxOf { it.lastViewed },
                pageViewUsageDto.pluginKey,
                pageViewUsageDto.servletI18nKey,
                pageViewUsageDto.servletKey,
                pageViewUsageDto.servletName,
                pageViewUsageDto.servletI18nKey?.let { getTranslatedName(it) },
                userPageViewDtoList.sumOf { it.totalUsage },
                userPageViewDtoList.map { userPageViewDto -> userPageViewDto.userKey }.distinct().size,
                pageViewUsageDto.urlPattern,
                findWebItems(pluginKey, pageViewUsageDto.urlPattern, pageViewUsageDto.isWebwork)
            )
        }
        // Sums the per-page totals already computed, so the event's count matches the views
        // returned to the caller.
        val totalUsage = pageViewUsagesEntities.sumOf { it.totalUsage }
        eventPublisher.publish(
            PageViewUsageBackendGetEvent(
                pluginInfo,
                pageViewUsagesEntities.size,
                totalUsage
            )
        )
        return pageViewUsagesEntities
    }

    private fun getTranslatedName(key: String): String? {
        val translatedText = i18nResolver.getText(key)
        // A result equal to the key is treated as a missing translation, so callers get null
        // instead of showing the raw key as a name.
        return if (translatedText == key) {
            null
        } else {
            translatedText
        }
    }

    /**
     * Web item lookup is delegated per page, and each result is turned into a name and location
     * pair.
     */
    private fun findWebItems(pluginKey: String, urlPattern: String?, isWebwork: Boolean): List<WebItemResponse> {
        val webItems = webItemModulesService.findWebItems(pluginKey, urlPattern, isWebwork)
        return webItems.map(::mapWebItemInfoToWebItemResponse)
    }

    private fun mapWebItemInfoToWebItemResponse(webItemInfo: WebItemInfo): WebItemResponse {
        val name = getWebItemName(webItemInfo)
        return WebItemResponse(name, webItemInfo.location)
    }

    private fun getWebItemName(webItemInfo: WebItemInfo): String {
        val labelKey = webItemInfo.labelKey
        val pluginKey = webItemInfo.pluginKey
        // Blank or null label keys skip the resolver call entirely.
        val labelKeyTranslated = labelKey?.takeIf(String::isNotBlank)?.let(i18nResolver::getText)

        // Falls back from translation to raw key to plugin key: a key "x.label" that translates to
        // a blank string yields "x.label", and a null key yields the plugin key.
        return labelKeyTranslated?.takeIf(String::isNotBlank) ?: labelKey?.takeIf(String::isNotBlank) ?: pluginKey
    }
}
