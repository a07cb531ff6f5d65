// Stand-in for the scheduler API's CronScheduleInfo.
package com.atlassian.scheduler.config;

public final class CronScheduleInfo {
    /**
     * Unlike the scheduler API's class, holds no time zone.
     */
    private final String cronExpression;

    CronScheduleInfo(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getCronExpression() { return cronExpression; }
}
