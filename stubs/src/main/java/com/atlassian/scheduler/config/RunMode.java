// Stand-in for the scheduler API's RunMode.
package com.atlassian.scheduler.config;

public enum RunMode { RUN_ONCE_PER_CLUSTER }
