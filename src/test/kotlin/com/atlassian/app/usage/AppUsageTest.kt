/*
 * These tests start one ConfluenceHost from the site file and check the app's macro-usage,
 * database-table, REST-usage, page-view, feature-flag and plugin-state results. They check them
 * over HTTP through the app's REST paths, through beans of the host's context and through the
 * app's exported OSGi services. All tests share that host and its database, so rows written by one
 * test stay for the others. For that reason, each test counts only its own plugin keys or users,
 * or compares against a count taken before. The aggregator refresh property has to be set before
 * the host is built, and a test that changes a flag or the property puts it back.
 */
package com.atlassian.app.usage

import com.atlassian.app.usage.confluence.features.macro.usage.api.MacroUsageExportService
import com.atlassian.app.usage.core.feature.flag.FeatureFlagManager
import com.atlassian.app.usage.core.features.app.details.api.AppService
import com.atlassian.app.usage.core.features.app.details.api.dto.InternalPluginState
import com.atlassian.app.usage.core.features.common.usage.database.analytics.DatabaseTablesSQLExceptionEvent
import com.atlassian.app.usage.core.features.common.usage.rest.api.UserRestUsageService
import com.atlassian.app.usage.core.features.common.usage.rest.service.RestUsageDatabaseAggregatorService
import com.atlassian.app.usage.core.features.user.interaction.servlet.model.PageViewUsageInfo
import com.atlassian.app.usage.core.features.user.interaction.servlet.model.ServletPathInfo
import com.atlassian.app.usage.core.features.user.interaction.servlet.model.ServletPathInfoForUser
import com.atlassian.app.usage.core.features.user.interaction.servlet.service.PageViewsDatabaseAggregatorService
import com.atlassian.app.usage.core.plugin.exception.UnexpectedPluginStateException
import com.atlassian.event.api.EventListener
import com.atlassian.event.api.EventPublisher
import com.atlassian.plugins.osgi.javaconfig.OsgiServices
import com.atlassian.scheduler.JobRunnerRequest
import com.atlassian.scheduler.SchedulerService
import com.atlassian.scheduler.config.JobId
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.util.Base64
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.ConfluenceHost

/**
 * System property read as the aggregator's refresh interval in seconds. `start` sets it to 1
 * before the host exists, and the scheduling test briefly sets -1.
 */
const val REFRESH_PROPERTY = "plugin.app.usage.aggregator.service.refresh.rate.seconds"
const val REST = "/rest/app-usage/latest"
const val CHARTS = "com.example.charts"

/**
 * Sends a GET and returns the response whatever its status. With a user it sends Basic credentials
 * "user:any" (alice gives "alice:any" Base64-encoded). With no user it sends no Authorization
 * header, and the REST test shows such a call counted as anonymous.
 */
fun ConfluenceHost.get(path: String, user: String? = null): HttpResponse<String> {
    val request = HttpRequest.newBuilder(URI(baseUrl() + path))
    user?.let { request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$it:any".toByteArray())) }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
}

/**
 * Fails the test on any status other than 200, with the body as the message, and only then parses
 * the body as JSON.
 */
fun ConfluenceHost.json(path: String): JsonNode =
    get(path).also { assertEquals(200, it.statusCode(), it.body()) }.body().let(ObjectMapper()::readTree)

/**
 * `single()` fails when no service or more than one service of that type is exported, so each
 * lookup also checks that exactly one is exported.
 */
inline fun <reified T> exported(): T = OsgiServices.exportedServices(T::class.java).single()

class AppUsageTest {
    companion object {
        /**
         * Set once in `start` and shared by every test, so database rows and registered listeners
         * outlive the test that made them.
         */
        lateinit var host: ConfluenceHost

        @JvmStatic
        @BeforeAll
        fun start() {
            // This must come before the host is built so that the aggregator is scheduled every
            // second. The REST test's polling below relies on that.
            System.setProperty(REFRESH_PROPERTY, "1")
            host = ConfluenceHost("stubs/site.json", 0)
        }

        @JvmStatic
        @AfterAll
        fun stop() = host.close()
    }

    // Looks a bean up by its class in the running host's context; this fails if the context has no
    // such bean.
    private inline fun <reified T : Any> bean(): T = host.context.getBean(T::class.java)

    @Test
    fun `macro usage counts pages, recent changes and top spaces of a plugin's macros`() {
        // Keyed by macro name, so a name that appeared twice would keep only its last entry.
        val usages = host.json("$REST/macro-usage?pluginKey=$CHARTS")["macroUsages"].associateBy { it["macroName"].asText() }
        fun counts(macroName: String) = listOf("pageCount", "lastModifiedIn24Hours", "lastModifiedIn7Days", "lastModifiedIn30Days", "spaceCount")
            .map { usages.getValue(macroName)[it].asInt() }
        // For "chart": 5 pages, 1 changed in the last 24 hours, 2 in 7 days, 3 in 30 days, across
        // 4 spaces. Each window includes the shorter one, so the counts never fall from left to
        // right.
        assertEquals(listOf(5, 1, 2, 3, 4), counts("chart"))
        assertEquals(listOf(1, 0, 0, 1, 1), counts("gauge"))
        // One page, last changed more than 30 days ago, so all three windows are 0.
        assertEquals(listOf(1, 0, 0, 0, 1), counts("legacy-chart"))
        assertEquals(listOf(0, 0, 0, 0, 0), counts("unused-chart"))
        // A macro on no page has no last change at all, which comes out as JSON null rather than a
        // date.
        assertTrue(usages.getValue("unused-chart")["lastModified"].isNull)
        // "chart" is in 4 spaces but only three come back, ordered by their page counts.
        assertEquals(listOf("DEV", "HR", "MKT"), usages.getValue("chart")["topSpaces"].map { it["key"].asText() })
        // Leaving out pluginKey gives 400, while a plugin key the site does not know gives 404.
        assertEquals(400, host.get("$REST/macro-usage").statusCode())
        assertEquals(404, host.get("$REST/macro-usage?pluginKey=com.example.none").statusCode())
    }

    @Test
    fun `user macro usage`() {
        val hello = host.json("$REST/macro-usage/user-macros")["macroUsages"].single()
        // All three values are compared as text, so the page count 1 is checked as "1".
        assertEquals(listOf("hello", "1", "DEV"), listOf(hello["macroName"], hello["pageCount"], hello["topSpaces"][0]["key"]).map { it.asText() })
    }

    @Test
    fun `exported macro usage service`() {
        val service = exported<MacroUsageExportService>()
        // These are the same page counts as the REST test's (chart 5, gauge 1, legacy-chart 1,
        // unused-chart 0), in the order the service lists them.
        assertEquals(listOf(5, 1, 1, 0), service.getMacroUsageForPlugin(CHARTS).macroUsages.map { it.pageCount })
        assertEquals("hello", service.getUserMacroUsage().single().macroKey)
    }

    // Listener that records each SQL-failure event it receives. It is registered in one test and
    // never unregistered.
    class SqlFailures {
        val events = mutableListOf<DatabaseTablesSQLExceptionEvent>()

        @EventListener
        fun onSqlFailure(event: DatabaseTablesSQLExceptionEvent) = events.add(event)
    }

    @Test
    fun `database tables are counted and a missing one gives the SQL failure and its event`() {
        // Reads rowCount of the page_view_usage table from the app's own plugin entry. The test
        // calls it again after adding one row.
        fun pageViewRows() = host.json("$REST/common-usage-data/database-tables?pluginKey=com.atlassian.app.usage")["entities"]
            .single { it["tableName"].asText() == "page_view_usage" }["rowCount"].asLong()
        val before = pageViewRows()
        // Uses a plugin key and user that no other test uses, so the row is new rather than an
        // update of one already stored.
        val page = ServletPathInfo("com.example.counted", "counted", null, null, null, null, null, false)
        bean<PageViewsDatabaseAggregatorService>().updateUserUsage(mapOf(ServletPathInfoForUser(page, "dave") to PageViewUsageInfo(Instant.now(), 1)))
        assertEquals(before + 1, pageViewRows())

        // Registered before the failing request, so the event published during that request
        // reaches it.
        val sqlFailures = SqlFailures().also(bean<EventPublisher>()::register)
        val missing = host.json("$REST/common-usage-data/database-tables?pluginKey=$CHARTS")["entities"].single()
        // The charts plugin's table does not exist. Its entry still comes back, with a null
        // rowCount (the text "null") and failure reason "SQL".
        assertEquals(listOf("ao_c4a7e1_chart", "null", "SQL"), listOf("tableName", "rowCount", "failureReason").map { missing[it].asText() })
        // One failed table gives exactly one event.
        assertEquals(1, sqlFailures.events.size)
    }

    @Test
    fun `REST calls are attributed to the longest module path per user and aggregated into api usage`() {
        // Alice calls the charts module twice: /charts/1, and /charts/export/pdf, which the
        // longest matching path assigns to the export module instead. The anonymous call to
        // /charts/2 goes to the charts module. So the charts plugin should end with 2 calls.
        host.get("/rest/charts/1", "alice")
        host.get("/rest/charts/2")
        host.get("/rest/charts/export/pdf", "alice")
        var usage = host.json("$REST/common-usage-data/api-usage?pluginKey=$CHARTS")
        // Polls up to 50 times at 200 ms, about 10 seconds, because the counts show up only after
        // the aggregator's next run, which `start` set to every second.
        for (attempt in 1..50) {
            if (usage["totalUsageForInstance"].asInt() == 2) break
            Thread.sleep(200)
            usage = host.json("$REST/common-usage-data/api-usage?pluginKey=$CHARTS")
        }
        assertEquals(listOf("/charts"), usage["instanceApis"].map { it.asText() })
        // The anonymous caller's key comes out as an empty string with anonymousUser true, since
        // the key's text form is empty when there is no key.
        assertEquals(setOf("alice" to false, "" to true), usage["users"].map { it["userKey"].asText() to it["anonymousUser"].asBoolean() }.toSet())
        // The export call is counted once under the export module's own plugin key, not under the
        // charts plugin.
        assertEquals(1, exported<UserRestUsageService>().getUsageForPlugin("com.example.charts.export").totalCount)
    }

    @Test
    fun `the aggregator writes nothing while its flag is off and is not scheduled with refresh -1`() {
        val flags = bean<FeatureFlagManager>()
        // Turns the REST usage flag off. The finally block below turns it back on, so that later
        // tests still collect REST usage.
        flags.disableFlag(flags.restApiUsageKey())
        try {
            host.get("/rest/charts/export/csv", "carol")
            val aggregator = bean<RestUsageDatabaseAggregatorService>()
            // Runs the aggregator's job directly rather than waiting for the scheduler. With the
            // flag off it reports nothing to do.
            assertTrue(aggregator.constructJobRunner().runJob(JobRunnerRequest(JobId.of("now"))).message.startsWith("Nothing to do"))
            // Carol's call made while the flag was off must not appear among the stored users.
            assertFalse(exported<UserRestUsageService>().getUsageForPlugin("com.example.charts.export").userUsages.keys.any { it.toString() == "carol" })
        } finally {
            flags.enableFlag(flags.restApiUsageKey())
        }

        // Set just before this service's onStart and restored right after, because other tests
        // need the refresh of 1.
        System.setProperty(REFRESH_PROPERTY, "-1")
        // A fresh scheduler rather than the host's, so that jobs the host already scheduled cannot
        // hide the result.
        val scheduler = SchedulerService()
        RestUsageDatabaseAggregatorService(scheduler, flags, bean(), bean(), bean()).onStart()
        System.setProperty(REFRESH_PROPERTY, "1")
        assertTrue(scheduler.scheduledJobIds.isEmpty())
    }

    @Test
    fun `stored page views come out per page with translated names and web items`() {
        // Positional fields: plugin key, servlet key, name, name i18n key, description,
        // description i18n key, URL pattern, webwork. The servlet carries i18n keys and a wildcard
        // pattern; the action carries a plain description and is webwork.
        val servlet = ServletPathInfo(CHARTS, "charts-admin", "Admin", "charts.admin.name", null, "charts.admin.description", "/charts/*", false)
        val action = ServletPathInfo(CHARTS, "charts-configure", "Configure", null, "Configure charts", null, "/admin/charts/configure.action", true)
        // A fixed instant so that lastViewed can be compared as exact text.
        val lastViewed = Instant.parse("2026-12-01T10:00:00Z")
        // Servlet: alice 2 views and bob 3, so 5 in total from 2 unique users, last viewed at
        // bob's time. Action: alice 1 view.
        bean<PageViewsDatabaseAggregatorService>().updateUserUsage(
            mapOf(
                ServletPathInfoForUser(servlet, "alice") to PageViewUsageInfo(lastViewed.minusSeconds(60), 2),
                ServletPathInfoForUser(servlet, "bob") to PageViewUsageInfo(lastViewed, 3),
                ServletPathInfoForUser(action, "alice") to PageViewUsageInfo(lastViewed, 1),
            ),
        )
        val response = host.json("$REST/user-interactions/page-views?pluginKey=$CHARTS")
        val pages = response["pageViewUsages"].associateBy { it["servletKey"].asText() }
        val admin = pages.getValue("charts-admin")
        // The name and description are translated from their i18n keys. lastViewed is the later of
        // the two users' times.
        assertEquals(
            listOf("5", "2", "Chart admin servlet", "Administer charts", lastViewed.toString(), "Chart administration", "system.admin/configuration"),
            listOf(admin["totalUsage"], admin["uniqueUsers"], admin["servletNameTranslated"], admin["descriptionTranslated"], admin["lastViewed"],
                admin["webItems"][0]["name"], admin["webItems"][0]["location"]).map { it.asText() },
        )
        assertEquals(CHARTS, pages.getValue("charts-configure")["webItems"].single()["name"].asText())
        // 5 + 1 = 6. No other test stores page views for the charts plugin.
        assertEquals(6, response["totalUsageForInstance"].asInt())
        // The views were written straight through updateUserUsage and no page was requested, so
        // the job reports nothing to do.
        val runner = bean<PageViewsDatabaseAggregatorService>().constructJobRunner()
        assertTrue(runner.runJob(JobRunnerRequest(JobId.of("now"))).message.startsWith("Nothing to do"))
    }

    @Test
    fun `feature flags follow dark features for flags on and off by default`() {
        val flags = bean<FeatureFlagManager>()
        // Covers one flag that is on by default and one that is off. Each is flipped and then
        // flipped back, so both end as they began.
        for (flag in listOf(flags.commonUsageKey(), flags.appUsageMenuDisableKey())) {
            val onByDefault = flags.isFlagEnabled(flag)
            assertEquals(flag.onByDefault, onByDefault)
            if (onByDefault) flags.disableFlag(flag) else flags.enableFlag(flag)
            assertEquals(!onByDefault, flags.isFlagEnabled(flag))
            if (onByDefault) flags.enableFlag(flag) else flags.disableFlag(flag)
            assertEquals(onByDefault, flags.isFlagEnabled(flag))
        }
    }

    @Test
    fun `app state of a plugin`() {
        // Checks a plugin the site has enabled, one it has disabled, and a key it does not know,
        // which throws.
        val appService = exported<AppService>()
        assertEquals(InternalPluginState.ENABLED, appService.getPluginState(CHARTS))
        assertEquals(InternalPluginState.DISABLED, appService.getPluginState("com.example.retired"))
        assertThrows<UnexpectedPluginStateException> { appService.getPluginState("com.example.none") }
    }
}
