// Stand-in for Atlassian Scheduler's JobRunnerResponse: whether a run succeeded, and its message.
package com.atlassian.scheduler;

public record JobRunnerResponse(boolean succeeded, String message) {
    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse(true, message);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(false, String.valueOf(cause));
    }
}
