// Stand-in for Atlassian Scheduler's JobId.
package com.atlassian.scheduler.config;

public record JobId(String id) {
    public static JobId of(String id) {
        return new JobId(id);
    }
}
