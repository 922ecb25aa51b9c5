/*
 * Periodically drains page views buffered in memory into the database through a scheduled job tied
 * to the plugin lifecycle. onStart reads a refresh rate in seconds (300 by default, -1 disables
 * the job), registers the job runner and then schedules the job to run on this node only. On each
 * run, if the page view feature flag is on, the buffered map is popped and one PageViewUsageByUser
 * per user and servlet entry is upserted. Errors are returned as a failed job response rather than
 * thrown, and onStop removes the schedule and the runner.
 */
package com.atlassian.app.usage.core.features.user.interaction.servlet.service

import com.atlassian.annotations.VisibleForTesting
import com.atlassian.app.usage.core.feature.flag.FeatureFlagManager
import com.atlassian.app.usage.core.features.user.interaction.servlet.database.dao.PageViewUsageByUser
import com.atlassian.app.usage.core.features.user.interaction.servlet.database.manager.PageViewDatabaseManager
import com.atlassian.app.usage.core.features.user.interaction.servlet.model.PageViewUsageInfo
import com.atlassian.app.usage.core.features.user.interaction.servlet.model.ServletPathInfoForUser
import com.atlassian.app.usage.core.service.PropertiesService
import com.atlassian.sal.api.lifecycle.LifecycleAware
import com.atlassian.scheduler.JobRunner
import com.atlassian.scheduler.JobRunnerResponse
import com.atlassian.scheduler.SchedulerService
import com.atlassian.scheduler.config.JobConfig
import com.atlassian.scheduler.config.JobId
import com.atlassian.scheduler.config.JobRunnerKey
import com.atlassian.scheduler.config.RunMode
import com.atlassian.scheduler.config.Schedule
import java.util.concurrent.TimeUnit

class PageViewsDatabaseAggregatorService(
    private val atlassianSchedulerService: SchedulerService,
    private val featureFlagManager: FeatureFlagManager,
    private val propertiesService: PropertiesService,
    private val pageViewDatabaseManager: PageViewDatabaseManager,
    private val pageViewUsageMemoryBufferService: PageViewUsageMemoryBufferService
) : LifecycleAware {

    companion object {
        /**
         * A configured value of exactly -1 skips scheduling, so no job runs on this node.
         */
        private const val NO_REFRESH = -1L
        private val JOB_ID: JobId = JobId.of("page-view-usage-cluster-aggregation")
        private val JOB_RUNNER_KEY = JobRunnerKey.of("page-view-usage-cluster-aggregator")
        /**
         * 5 minutes expressed in seconds, giving 300.
         */
        private val DEFAULT_REFRESH_RATE = TimeUnit.MINUTES.toSeconds(5L)
        private const val PAGE_VIEW_AGGREGATOR_REFRESH_PROPERTY_KEY =
            "plugin.app.usage.page.view.aggregator.service.refresh.rate.seconds"
    }

    override fun onStart() {
        // The property is in seconds and is converted to milliseconds below: 60 becomes 60000 ms.
        val refreshRate = propertiesService.getLong(PAGE_VIEW_AGGREGATOR_REFRESH_PROPERTY_KEY, DEFAULT_REFRESH_RATE)
        if (refreshRate == NO_REFRESH) {
            return
        }
        val schedule = Schedule.forInterval(TimeUnit.SECONDS.toMillis(refreshRate), null)
        val jobConfig: JobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
            .withRunMode(RunMode.RUN_LOCALLY)
            .withSchedule(schedule)
        val jobRunner = constructJobRunner()
        // The runner is registered under the key before the job that references that key is
        // scheduled.
        atlassianSchedulerService.registerJobRunner(JOB_RUNNER_KEY, jobRunner)
        atlassianSchedulerService.scheduleJob(JOB_ID, jobConfig)
    }

    @VisibleForTesting
    fun constructJobRunner(): JobRunner {
        return JobRunner {
            // The flag is checked on every run, so toggling it takes effect without rescheduling,
            // and while it is off the buffer is not popped.
            if (featureFlagManager.isFlagEnabled(featureFlagManager.pageViewUsageKey())) {
                try {
                    // The views are removed from the buffer before any write; an exception during
                    // the upserts is caught below and reported as a failed run.
                    val pageViews = pageViewUsageMemoryBufferService.pop()
                    updateUserUsage(pageViews)
                    JobRunnerResponse.success("Job Runner Successfully forced")
                } catch (exception: Exception) {
                    JobRunnerResponse.failed(exception)
                }
            } else {
                JobRunnerResponse.success(
                    "Nothing to do - Page views Aggregator service is disabled by the feature flag - ${featureFlagManager.pageViewUsageKey().key}"
                )
            }
        }
    }

    @VisibleForTesting
    fun updateUserUsage(userToPageViewAggregatedUsages: Map<ServletPathInfoForUser, PageViewUsageInfo>) {
        // Each entry becomes its own upsert call, keyed by servlet path and user, carrying that
        // entry's last view time and view count.
        userToPageViewAggregatedUsages.forEach { (userPageViewUsage, aggregatedUsageByUser) ->
            pageViewDatabaseManager.upsertPageViewUsage(
                PageViewUsageByUser(
                    aggregatedUsageByUser.lastViewed,
                    userPageViewUsage.servletPathInfo,
                    aggregatedUsageByUser.pageViews,
                    userPageViewUsage.userKey
                )
            )
        }
    }

    override fun onStop() {
        // Teardown reverses onStart: the schedule is removed first, then the runner it points to.
        atlassianSchedulerService.unscheduleJob(JOB_ID)
        atlassianSchedulerService.unregisterJobRunner(JOB_RUNNER_KEY)
    }
}
