// Stand-in for the scheduler API's Schedule: an interval or a cron expression.
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {
    public enum Type { INTERVAL, CRON_EXPRESSION }

    private final IntervalScheduleInfo interval;
    private final CronScheduleInfo cron;

    private Schedule(IntervalScheduleInfo interval, CronScheduleInfo cron) {
        this.interval = interval;
        this.cron = cron;
    }

    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(new IntervalScheduleInfo(firstRunTime, intervalInMillis), null);
    }

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(null, new CronScheduleInfo(cronExpression));
    }

    public Type getType() { return cron != null ? Type.CRON_EXPRESSION : Type.INTERVAL; }

    public IntervalScheduleInfo getIntervalScheduleInfo() { return interval; }

    public CronScheduleInfo getCronScheduleInfo() { return cron; }

    @Override
    public String toString() {
        return cron != null ? "Schedule[cron=" + cron.getCronExpression() + "]"
                : "Schedule[intervalInMillis=" + interval.getIntervalInMillis() + ",firstRunTime=" + interval.getFirstRunTime() + "]";
    }
}
