// Stand-in for the scheduler API's CronSyntaxException.
package com.atlassian.scheduler.cron;

import com.atlassian.scheduler.SchedulerServiceException;

public class CronSyntaxException extends SchedulerServiceException {
    public CronSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
