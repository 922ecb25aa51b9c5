package com.atlassian.app.usage.core.features.user.interaction.servlet.service

import com.atlassian.app.usage.core.features.user.interaction.servlet.model.WebItemInfo
import com.atlassian.plugin.PluginAccessor
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor

/**
 * Finds the web items (menu links) of a plugin that lead to one of its pages.
 */
class WebItemModulesService(
    private val pluginAccessor: PluginAccessor,
) {

    /**
     * @param urlPattern the servlet's URL pattern under `/plugins/servlet`, or the webwork action's path; a
     * trailing `*` matches the rest of a link
     */
    fun findWebItems(pluginKey: String, urlPattern: String?, isWebwork: Boolean): List<WebItemInfo> {
        val pagePath = urlPattern?.let { if (isWebwork) it else SERVLET_PATH_PREFIX + it } ?: return emptyList()
        return pluginAccessor
            .getEnabledModuleDescriptorsByClass(WebItemModuleDescriptor::class.java)
            .filter { it.pluginKey == pluginKey && leadsTo(it.link, pagePath) }
            .map { WebItemInfo(it.labelKey, it.section, it.pluginKey) }
    }

    private fun leadsTo(link: String, pagePath: String): Boolean =
        if (pagePath.endsWith("*")) link.startsWith(pagePath.dropLast(1)) else link == pagePath

    companion object {
        private const val SERVLET_PATH_PREFIX = "/plugins/servlet"
    }
}
