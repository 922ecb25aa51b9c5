// Stand-in for Atlassian Scheduler's JobRunner.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
