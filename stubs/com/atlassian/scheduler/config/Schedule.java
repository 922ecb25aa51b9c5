// Stand-in for Atlassian Scheduler's Schedule: a fixed interval in milliseconds.
package com.atlassian.scheduler.config;

import java.util.Date;

public record Schedule(long intervalInMillis, Date firstRunTime) {
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(intervalInMillis, firstRunTime);
    }
}
