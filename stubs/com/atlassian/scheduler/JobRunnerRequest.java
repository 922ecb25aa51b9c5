// Stand-in for Atlassian Scheduler's JobRunnerRequest: the job that is being run.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;

public record JobRunnerRequest(JobId jobId) {
}
