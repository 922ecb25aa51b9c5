// Stand-in for Atlassian Scheduler's JobConfig: which runner a job calls, how and when.
package com.atlassian.scheduler.config;

public record JobConfig(JobRunnerKey jobRunnerKey, RunMode runMode, Schedule schedule) {
    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, RunMode.RUN_LOCALLY, null);
    }

    public JobConfig withRunMode(RunMode runMode) {
        return new JobConfig(jobRunnerKey, runMode, schedule);
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, runMode, schedule);
    }
}
