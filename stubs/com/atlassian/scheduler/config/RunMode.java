// Stand-in for Atlassian Scheduler's RunMode (the stand-in host is a single node).
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_LOCALLY
}
