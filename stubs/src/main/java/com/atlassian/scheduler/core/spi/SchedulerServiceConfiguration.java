// Stand-in for the scheduler's SchedulerServiceConfiguration: only the default time zone.
package com.atlassian.scheduler.core.spi;

import java.util.TimeZone;

public interface SchedulerServiceConfiguration {
    TimeZone getDefaultTimeZone();
}
