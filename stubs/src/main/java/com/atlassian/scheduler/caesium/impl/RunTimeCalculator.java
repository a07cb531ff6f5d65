// Stand-in for the scheduler's run time calculator: works out the next run of a Schedule (cron through cron-utils, Quartz syntax).
package com.atlassian.scheduler.caesium.impl;

import com.atlassian.scheduler.config.CronScheduleInfo;
import com.atlassian.scheduler.config.IntervalScheduleInfo;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.core.spi.SchedulerServiceConfiguration;
import com.atlassian.scheduler.cron.CronSyntaxException;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

public class RunTimeCalculator {
    private static final CronParser PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    private final SchedulerServiceConfiguration config;

    public RunTimeCalculator(SchedulerServiceConfiguration config) {
        this.config = config;
    }

    /** The first run time after prevRunTime (null: the first run), or null when there is none. */
    public Date nextRunTime(Schedule schedule, Date prevRunTime) throws CronSyntaxException {
        if (schedule.getType() == Schedule.Type.INTERVAL) {
            IntervalScheduleInfo info = schedule.getIntervalScheduleInfo();
            Date first = info.getFirstRunTime();
            long every = info.getIntervalInMillis();
            if (prevRunTime == null) return first != null ? first : new Date();
            if (every <= 0) return null;
            if (first == null || prevRunTime.before(first)) return first == null ? new Date(prevRunTime.getTime() + every) : first;
            return new Date(first.getTime() + ((prevRunTime.getTime() - first.getTime()) / every + 1) * every);
        }
        CronScheduleInfo info = schedule.getCronScheduleInfo();
        ExecutionTime time;
        try {
            // Parses with cron-utils' Quartz definition here, whereas the caesium scheduler has
            // its own cron parser; any runtime failure while parsing comes back as a
            // CronSyntaxException.
            time = ExecutionTime.forCron(PARSER.parse(info.getCronExpression()));
        } catch (RuntimeException e) {
            throw new CronSyntaxException("Invalid cron expression: " + info.getCronExpression(), e);
        }
        TimeZone zone = config.getDefaultTimeZone();
        Date base = prevRunTime != null ? prevRunTime : new Date();
        ZonedDateTime from = base.toInstant().atZone((zone != null ? zone : TimeZone.getDefault()).toZoneId());
        return time.nextExecution(from).map(z -> Date.from(z.toInstant())).orElse(null);
    }
}
