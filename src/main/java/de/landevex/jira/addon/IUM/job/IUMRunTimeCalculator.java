/*
 * Computes the next run time of a scheduler Schedule by delegating to the scheduler's
 * RunTimeCalculator. The calculator's configuration takes its default time zone from Jira's
 * "jira.default.timezone" application property, which is read again each time the calculator asks
 * for the zone.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.caesium.impl.RunTimeCalculator;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.core.spi.SchedulerServiceConfiguration;
import com.atlassian.scheduler.cron.CronSyntaxException;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class IUMRunTimeCalculator {

    @ComponentImport
    private final ApplicationProperties applicationProperties;

    private final SchedulerServiceConfiguration schedulerServiceConfiguration;
    private final RunTimeCalculator runTimeCalculator;

    @Inject
    public IUMRunTimeCalculator(final ApplicationProperties applicationProperties)
    {
        this.applicationProperties = applicationProperties;
        this.schedulerServiceConfiguration = new SchedulerServiceConfiguration()
        {
            @Nullable
            public TimeZone getDefaultTimeZone()
            {
                String zoneId = applicationProperties.getString("jira.default.timezone");
                // An unset property yields null, as the @Nullable contract allows. An unknown zone
                // ID makes TimeZone.getTimeZone fall back to GMT.
                return (zoneId != null ? TimeZone.getTimeZone(zoneId) : null);
            }
        };
        this.runTimeCalculator = new RunTimeCalculator(schedulerServiceConfiguration);
    }

    /**
     * prevRunTime may be null. The call passes straight through, so a CronSyntaxException from the
     * calculator reaches the caller.
     */
    public Date nextRunTime(Schedule schedule, @Nullable Date prevRunTime) throws CronSyntaxException
    {
        return runTimeCalculator.nextRunTime(schedule, prevRunTime);
    }
}
