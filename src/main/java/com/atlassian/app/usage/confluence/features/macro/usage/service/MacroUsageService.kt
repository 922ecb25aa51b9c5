/*
 * Builds usage summaries either for the macros a plugin declares or for user macros, by combining
 * one search-index aggregation with several CQL searches for each macro. A list of macro
 * definitions goes into getMacroUsageDetails. That method runs a single aggregate query to get
 * distinct space counts and top space keys, then resolves those keys to space names and canonical
 * URLs. For each macro it then counts pages, finds the newest modification and derives recency
 * counts. The recency step uses that newest date to skip CQL queries whose window it already rules
 * out. The exported summaries are flat copies of the resulting details.
 */
package com.atlassian.app.usage.confluence.features.macro.usage.service

import com.atlassian.annotations.VisibleForTesting
import com.atlassian.app.usage.confluence.features.macro.usage.api.MacroUsageExportService
import com.atlassian.app.usage.confluence.features.macro.usage.api.dto.MacroUsageSummary
import com.atlassian.app.usage.confluence.features.macro.usage.api.dto.PluginMacroUsageSummary
import com.atlassian.app.usage.confluence.features.macro.usage.dto.MacroUsageDetails
import com.atlassian.app.usage.confluence.features.macro.usage.dto.TopSpace
import com.atlassian.confluence.api.model.Expansion
import com.atlassian.confluence.api.model.Expansions
import com.atlassian.confluence.api.model.pagination.SimplePageRequest
import com.atlassian.confluence.api.service.search.CQLSearchService
import com.atlassian.confluence.macro.browser.UserMacroMetadataProvider
import com.atlassian.confluence.plugin.descriptor.CustomMacroModuleDescriptor
import com.atlassian.confluence.plugin.descriptor.XhtmlMacroModuleDescriptor
import com.atlassian.confluence.search.v2.InvalidSearchException
import com.atlassian.confluence.search.v2.SearchManager
import com.atlassian.confluence.search.v2.aggregator.AggregateField
import com.atlassian.confluence.search.v2.aggregator.AggregateResult
import com.atlassian.confluence.search.v2.aggregator.AggregateSubject
import com.atlassian.confluence.search.v2.query.AggregateQuery
import com.atlassian.confluence.spaces.SpaceManager
import com.atlassian.plugin.PluginAccessor
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.sal.api.UrlMode
import org.slf4j.LoggerFactory
import java.lang.invoke.MethodHandles
import java.time.Duration
import java.time.Instant

/**
 * Service for retrieving macro usage summaries.
 */
class MacroUsageService(
    private val applicationProperties: ApplicationProperties,
    private val cqlSearchService: CQLSearchService,
    private val pluginAccessor: PluginAccessor,
    private val searchManager: SearchManager,
    private val spaceManager: SpaceManager,
) : MacroUsageExportService {
    /**
     * A null count means the window's CQL query failed or no last-modified date was found. A zero
     * means no page is in the window, or the query was skipped because the newest date already
     * proves that.
     */
    data class PageModifiedRecencyCounts(
        val lastModifiedIn24Hours: Int? = 0,
        val lastModifiedIn7Days: Int? = 0,
        val lastModifiedIn30Days: Int? = 0,
    )

    /**
     * Summaries follow the order of the plugin's module descriptors, with any later descriptor
     * that repeats a macro name dropped.
     */
    override fun getMacroUsageForPlugin(pluginKey: String): PluginMacroUsageSummary =
        PluginMacroUsageSummary(
            pluginKey,
            getMacroUsageByPluginKey(pluginKey).map { it.toMacroUsageSummary() },
        )

    override fun getUserMacroUsage(): List<MacroUsageSummary> =
        getUserMacroUsageDetails().map { it.toMacroUsageSummary() }

    /**
     * Copies the scalar fields one to one, so the top spaces and the full search URL of the
     * details are not exported.
     */
    private fun MacroUsageDetails.toMacroUsageSummary(): MacroUsageSummary =
        MacroUsageSummary(
            macroKey,
            macroName,
            pageCount,
            lastModifiedIn24Hours,
            lastModifiedIn7Days,
            lastModifiedIn30Days,
            lastModified,
            spaceCount,
        )

    /**
     * Return macro usage, filtered by macro names that are present in the plugin module descriptors.
     *
     * @param pluginKey The plugin key
     * @return List of [MacroUsageDetails]
     */
    fun getMacroUsageByPluginKey(pluginKey: String): List<MacroUsageDetails> {
        // Shared by both local extension functions, so a macro name declared by two descriptors,
        // even of different descriptor types, yields only the first definition.
        val seen: MutableSet<String> = mutableSetOf<String>()

        fun XhtmlMacroModuleDescriptor.macroDefinition(): MacroDefinition? {
            val macroName = macroMetadata.macroName!!
            // add returns false for a name already seen, and the resulting null is removed by
            // mapNotNull below.
            return if (seen.add(macroName)) MacroDefinition(key!!, macroName) else null
        }

        fun CustomMacroModuleDescriptor.macroDefinition(): MacroDefinition? {
            val macroName = macroMetadata.macroName!!
            return if (seen.add(macroName)) MacroDefinition(key!!, macroName) else null
        }

        return pluginAccessor
            .getPlugin(pluginKey)
            .moduleDescriptors
            .mapNotNull {
                // Descriptors of any other type map to null and contribute no macro.
                when (it) {
                    is XhtmlMacroModuleDescriptor -> it.macroDefinition()
                    is CustomMacroModuleDescriptor -> it.macroDefinition()
                    else -> null
                }
            }.let(::getMacroUsageDetails)
    }

    /**
     *  Get all user macro usage
     *
     * @return List of [MacroUsageDetails]
     */
    fun getUserMacroUsageDetails(): List<MacroUsageDetails> {
        // Only the first enabled UserMacroMetadataProvider is read. User macros have no descriptor
        // key, so the macro name serves as both key and name. With no provider the list is empty,
        // and getMacroUsageDetails returns an empty list without searching.
        val headlessMacros =
            pluginAccessor
                .getEnabledModulesByClass(UserMacroMetadataProvider::class.java)
                .firstOrNull()
                ?.summaries?.map { macroMetadata ->
                    MacroDefinition(macroMetadata.macroName, macroMetadata.macroName)
                }.orEmpty()

        return getMacroUsageDetails(headlessMacros)
    }

    /**
     * Retrieve the last modified date for the latest page version revisions that use the given macro, or null
     * if no pages use the given macro.
     *
     * The most recently updated page is fetched with only its history expansion, and the final version's
     * lastUpdatedRef is read to obtain the date.
     *
     * @param macroName name of the macro as invoked in a page
     * @param pageCount number of page revisions that currently use the macro
     * @return the last modified date if pages exist, or null if not
     */
    @VisibleForTesting
    fun getLastModifiedDate(
        macroName: String,
        pageCount: Int,
    ): Instant? {
        // A zero count means no page uses the macro, so the search is skipped.
        if (pageCount == 0) {
            return null
        }

        // Sorting newest first while requesting a single result (SimplePageRequest.ONE) fetches
        // only the most recently modified page.
        val cql = latestVersionMacroCql(macroName) + " order by lastModified desc"

        // Expands only history and its lastUpdated reference, which is the one chain read below.
        val content =
            cqlSearchService
                .searchContent(
                    cql,
                    SimplePageRequest.ONE,
                    Expansion(
                        "history",
                        Expansions().prepend("lastUpdated"),
                    ),
                ).results

        if (content.isNotEmpty()) {
            val history = content[0].historyRef

            // A missing or unexpanded reference at either level falls through to the final null.
            if (history.existsAndExpanded()) {
                val lastUpdate = history.get().lastUpdatedRef

                if (lastUpdate.existsAndExpanded()) {
                    return lastUpdate.get().whenAt.toInstant()
                }
            }
        }

        return null
    }

    /**
     * Get the number of latest page versions that use the given macro name.
     *
     * @return page count, or zero if no pages use the macro
     */
    @VisibleForTesting
    fun getPageCountByMacroName(macroName: String): Int {
        val cql = latestVersionMacroCql(macroName)
        // Counts the content that matches the same base CQL used by the date and recency searches.
        return cqlSearchService.countContent(cql)
    }

    /**
     * Count macro usage in recency windows.
     *
     * The count reflects latest page versions whose lastModified timestamp is within the window, not the lifetime
     * macro usage population.
     */
    @VisibleForTesting
    fun getRecencyPageModifiedCounts(
        macroName: String,
        pageCount: Int,
        lastModified: Instant?,
        now: Instant = Instant.now(),
    ): PageModifiedRecencyCounts {
        // Zero pages gives definite zeros. Pages without a known date give nulls, meaning unknown
        // rather than none.
        if (pageCount == 0) {
            return PageModifiedRecencyCounts(0, 0, 0)
        }
        if (lastModified == null) {
            return PageModifiedRecencyCounts(null, null, null)
        }

        fun nowAt(offset: Duration): Instant = now.minus(offset)

        // The window boundary is inclusive: a lastModified exactly at now minus the offset counts
        // as inside the window.
        fun isInWindow(offset: Duration): Boolean = !lastModified.isBefore(nowAt(offset))

        fun countsInWindow(offset: Duration): Int = if (isInWindow(offset)) 1 else 0

        // A failure is logged and turns only that window's count into null, while the other
        // windows are still computed.
        fun countLatestVersionsUpdatedSince(nowOffset: String): Int? =
            try {
                cqlSearchService.countContent(latestVersionMacroUpdatedSinceCql(macroName, nowOffset))
            } catch (e: Exception) {
                logger.error("Last-modified recency CQL failed for macro $macroName and window $nowOffset", e)
                null
            }

        // lastModified is the newest page's date, so if even that is older than 30 days no page
        // falls in any window. For example, a date 40 days ago returns all zeros with no queries.
        if (!isInWindow(WINDOW_30_DAYS)) {
            return PageModifiedRecencyCounts(0, 0, 0)
        }

        // With a single page, its own date decides each window directly. A page modified 3 days
        // ago gives 0, 1 and 1 for the 24-hour, 7-day and 30-day windows.
        if (pageCount == 1) {
            return PageModifiedRecencyCounts(
                lastModifiedIn24Hours = countsInWindow(WINDOW_24_HOURS),
                lastModifiedIn7Days = countsInWindow(WINDOW_7_DAYS),
                lastModifiedIn30Days = countsInWindow(WINDOW_30_DAYS),
            )
        }

        // Always queried here, because the 30-day check above has already passed.
        val lastModifiedIn30Days = countLatestVersionsUpdatedSince(CQL_LAST_30_DAYS)

        // If the newest page is older than 7 days, no page can be newer, so the query is replaced
        // by zero. The 24-hour window below works the same way.
        val lastModifiedIn7Days =
            if (isInWindow(WINDOW_7_DAYS)) {
                countLatestVersionsUpdatedSince(CQL_LAST_7_DAYS)
            } else {
                0
            }

        val lastModifiedIn24Hours =
            if (isInWindow(WINDOW_24_HOURS)) {
                countLatestVersionsUpdatedSince(CQL_LAST_24_HOURS)
            } else {
                0
            }

        return PageModifiedRecencyCounts(
            lastModifiedIn24Hours = lastModifiedIn24Hours,
            lastModifiedIn7Days = lastModifiedIn7Days,
            lastModifiedIn30Days = lastModifiedIn30Days,
        )
    }

    /**
     * Runs a single aggregation for all macros in the batch, returning the number of distinct
     * spaces each macro appears in and the top-N spaces for each macro.
     */
    @VisibleForTesting
    fun computeAggregateResults(macroNames: List<String>): Map<String, AggregateResult.Bucket> {
        // An empty batch returns at once instead of building a query with no group values.
        if (macroNames.isEmpty()) return emptyMap()

        // For each group, counts distinct space keys and keeps the TOP_N_SPACES leading space keys
        // as sub-buckets.
        val spaceSubject =
            AggregateSubject
                .of(AggregateField.SPACE_KEY)
                .countDistinct()
                .topN(TOP_N_SPACES)
                .build()

        // Groups by macro name, restricted to the batch's names. LinkedHashSet removes duplicate
        // names while keeping their order.
        val query =
            AggregateQuery
                .builder(spaceSubject, AggregateField.MACRO_NAME)
                .groupByValues(LinkedHashSet(macroNames))
                .build()

        return try {
            // Buckets are keyed by macro name for lookup by definition. A rejected query yields an
            // empty map, so every macro then gets no top spaces and a spaceCount of 0 instead of
            // the whole call failing.
            searchManager.aggregate(query).buckets.associateBy { it.key }
        } catch (e: InvalidSearchException) {
            logger.error("Aggregate query for the top spaces of macros $macroNames was rejected by the search index", e)
            emptyMap()
        }
    }

    private data class MacroDefinition(
        val macroKey: String,
        val macroName: String,
    )

    private fun getMacroUsageDetails(macroDefinitions: List<MacroDefinition>): List<MacroUsageDetails> {
        if (macroDefinitions.isEmpty()) {
            return emptyList()
        }

        val macroNames = macroDefinitions.map { definition -> definition.macroName }
        val aggregateResults = computeAggregateResults(macroNames)

        /**
         * Stays index-aligned with macroDefinitions, which the mapIndexed below relies on.
         */
        val macroSpaces =
            macroDefinitions.map { definition ->
                val bucket = aggregateResults[definition.macroName]

                bucket?.subBuckets?.map { subBucket -> subBucket.key }.orEmpty()
            }
        /**
         * Merges the keys of all macros so each space is looked up only once, even when several
         * macros share it.
         */
        val spaceKeys = macroSpaces.flatten().toSet()
        val spacesByKey = resolveTopSpaces(spaceKeys)

        return macroDefinitions.mapIndexed { index, definition ->
            val refs = macroSpaces[index].mapNotNull(spacesByKey::get)
            val bucket = aggregateResults[definition.macroName]

            createMacroUsageDetails(
                macroKey = definition.macroKey,
                macroName = definition.macroName,
                topSpaces = refs,
                spaceCount = bucket?.distinctCount ?: 0,
            )
        }
    }

    /**
     * Spaces that getSpace does not return are left out of the map, so callers must treat a
     * missing key as unresolved.
     */
    private fun resolveTopSpaces(spaceKeys: Set<String>): Map<String, TopSpace> {
        // Each space URL is the canonical base URL followed by the space's urlPath.
        val baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL)

        return spaceKeys
            .mapNotNull { key ->
                spaceManager
                    .getSpace(key)
                    ?.let { space -> key to TopSpace(key, space.name, baseUrl + space.urlPath) }
            }.toMap()
    }

    /**
     * Create a [MacroUsageDetails] from the given input, looking up auxiliary data and building URLs as required.
     *
     * @param macroKey key of the macro's module descriptor
     * @param macroName name of the macro
     * @param topSpaces sampled space references for this macro
     * @param spaceCount exact number of distinct spaces that contain the given macro
     * @return the macro usage
     */
    private fun createMacroUsageDetails(
        macroKey: String,
        macroName: String,
        topSpaces: List<TopSpace>,
        spaceCount: Long,
    ): MacroUsageDetails {
        val baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL)

        // The order is required: the page count feeds both later calls, and lastModified feeds the
        // recency counts.
        val pageCount: Int = getPageCountByMacroName(macroName)
        val lastModified: Instant? = getLastModifiedDate(macroName, pageCount)
        val recencyPageModifiedCounts = getRecencyPageModifiedCounts(macroName, pageCount, lastModified)

        return MacroUsageDetails(
            lastModified = lastModified,
            macroKey = macroKey,
            macroName = macroName,
            pageCount = pageCount,
            lastModifiedIn24Hours = recencyPageModifiedCounts.lastModifiedIn24Hours,
            lastModifiedIn7Days = recencyPageModifiedCounts.lastModifiedIn7Days,
            lastModifiedIn30Days = recencyPageModifiedCounts.lastModifiedIn30Days,
            macroFullSearchUrl = "$baseUrl/dosearchsite.action?cql=macro%3D%22$macroName%22",
            topSpaces = topSpaces,
            spaceCount = spaceCount,
        )
    }

    companion object {
        /**
         * Maximum number of space sub-buckets kept per macro in the aggregation.
         */
        const val TOP_N_SPACES = 3

        /**
         * These CQL now() offsets pair with the durations below. Both must change together so the
         * local window checks agree with what the queries count.
         */
        const val CQL_LAST_24_HOURS = "-1d"
        const val CQL_LAST_7_DAYS = "-7d"
        const val CQL_LAST_30_DAYS = "-30d"
        val WINDOW_24_HOURS: Duration = Duration.ofDays(1)
        val WINDOW_7_DAYS: Duration = Duration.ofDays(7)
        val WINDOW_30_DAYS: Duration = Duration.ofDays(30)

        private val logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass())

        /**
         * Base CQL shared by the page count, the newest-date search and every recency query.
         */
        fun latestVersionMacroCql(macroName: String): String = "macro = '$macroName'"

        /**
         * For example, macro toc with offset -7d gives: macro = 'toc' AND lastModified >=
         * now("-7d").
         */
        fun latestVersionMacroUpdatedSinceCql(
            macroName: String,
            nowOffset: String,
        ): String = "${latestVersionMacroCql(macroName)} AND lastModified >= now(\"$nowOffset\")"
    }
}
