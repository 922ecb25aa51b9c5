/*
 * Moves buffered REST usage counts into persistent storage on a timer. On start it reads the
 * refresh period and, unless it is the disabling value, registers a job runner and schedules it
 * under fixed ids. On stop it removes that schedule and runner again. Each run checks the REST
 * usage feature flag at run time, pops the in-memory buffer and writes one usage record per plugin
 * and user through the manager.
 */
package com.atlassian.app.usage.core.features.common.usage.rest.service

import com.atlassian.annotations.VisibleForTesting
import com.atlassian.app.usage.core.feature.flag.FeatureFlagManager
import com.atlassian.app.usage.core.features.common.usage.model.RestApiUserUsageInfo
import com.atlassian.app.usage.core.features.common.usage.rest.api.dto.RestApiUserKey
import com.atlassian.app.usage.core.features.common.usage.rest.database.manager.UserRestUsageManager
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

class RestUsageDatabaseAggregatorService(
    private val atlassianSchedulerService: SchedulerService,
    private val featureFlagManager: FeatureFlagManager,
    private val propertiesService: PropertiesService,
    private val restUsageMemoryBufferService: RestUsageMemoryBufferService,
    private val userRestUsageManager: UserRestUsageManager,
) : LifecycleAware {
    override fun onStart() {
        // The property is read in seconds and defaults to 300, which becomes an interval of 300000
        // ms below.
        val refreshInSeconds = propertiesService.getLong(REST_API_AGGREGATOR_REFRESH_PROPERTY_KEY, 300)

        // A value of -1 leaves the job neither registered nor scheduled, so the buffer is never
        // flushed by this service.
        if (refreshInSeconds == NO_REFRESH) {
            return
        }

        val schedule = Schedule.forInterval(TimeUnit.SECONDS.toMillis(refreshInSeconds), null)
        val jobConfiguration = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
            .withRunMode(RunMode.RUN_LOCALLY)
            .withSchedule(schedule)
        val jobRunner = constructJobRunner()

        // The runner is registered under the key before the job that refers to that key is
        // scheduled.
        atlassianSchedulerService.registerJobRunner(JOB_RUNNER_KEY, jobRunner)
        atlassianSchedulerService.scheduleJob(JOB_ID, jobConfiguration)
    }

    @VisibleForTesting
    fun constructJobRunner(): JobRunner =
        JobRunner {
            // The flag is checked on every run, so turning it off stops writes without
            // rescheduling; the buffer is then not popped.
            if (featureFlagManager.isFlagEnabled(featureFlagManager.restApiUsageKey())) {
                return@JobRunner try {
                    val restApiUsages = restUsageMemoryBufferService.pop()
                    updateUserUsage(restApiUsages)

                    JobRunnerResponse.success("Job Runner Successfully forced")
                } catch (exception: Exception) {
                    // Any exception from popping or writing becomes a failed response instead of
                    // leaving the runner.
                    JobRunnerResponse.failed(exception)
                }
            } else {
                return@JobRunner JobRunnerResponse.success("Nothing to do - Aggregator service is disabled by the feature flag - ${featureFlagManager.restApiUsageKey().key}")
            }
        }

    @VisibleForTesting
    fun updateUserUsage(restApiUsages: Map<String, Map<RestApiUserKey, RestApiUserUsageInfo>>) {
        // One manager call is made per plugin and user pair, for example two plugins with three
        // and one users give four calls; an empty map makes none.
        restApiUsages.forEach { (pluginKey, userKeyToUserInfo) ->
            userKeyToUserInfo.forEach { (userKey, userUsageInfo) ->
                userRestUsageManager.updateUserRestUsage(pluginKey, userUsageInfo.lastUsedApi, userUsageInfo.apiUsages, userKey)
            }
        }
    }

    override fun onStop() {
        // Uses the same job id and runner key as onStart.
        atlassianSchedulerService.unscheduleJob(JOB_ID)
        atlassianSchedulerService.unregisterJobRunner(JOB_RUNNER_KEY)
    }

    companion object {
        private const val NO_REFRESH = -1L
        private val JOB_ID = JobId.of("rest-api-usage-cluster-aggregation")
        private val JOB_RUNNER_KEY = JobRunnerKey.of("rest-api-usage-cluster-aggregator")
        private const val REST_API_AGGREGATOR_REFRESH_PROPERTY_KEY = "plugin.app.usage.aggregator.service.refresh.rate.seconds"
    }
}
