// Stand-in for Atlassian Scheduler's SchedulerService: runs each scheduled job's registered JobRunner at the
// schedule's interval on one background thread, and logs what it answers.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerService implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(SchedulerService.class);
    private final Map<JobRunnerKey, JobRunner> jobRunners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        jobRunners.put(jobRunnerKey, jobRunner);
    }

    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        jobRunners.remove(jobRunnerKey);
    }

    public void scheduleJob(JobId jobId, JobConfig jobConfig) {
        long interval = jobConfig.schedule().intervalInMillis();
        unscheduleJob(jobId);
        // The first run comes one interval after scheduling and the run mode is ignored, whereas
        // Atlassian Scheduler starts an interval job that has no first-run time at once.
        jobs.put(jobId, executor.scheduleAtFixedRate(() -> {
            JobRunner jobRunner = jobRunners.get(jobConfig.jobRunnerKey());
            if (jobRunner != null) {
                logger.info("{}: {}", jobId.id(), jobRunner.runJob(new JobRunnerRequest(jobId)));
            }
        }, interval, interval, TimeUnit.MILLISECONDS));
    }

    public void unscheduleJob(JobId jobId) {
        ScheduledFuture<?> job = jobs.remove(jobId);
        if (job != null) {
            job.cancel(false);
        }
    }

    public Set<JobId> getScheduledJobIds() {
        return Set.copyOf(jobs.keySet());
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
