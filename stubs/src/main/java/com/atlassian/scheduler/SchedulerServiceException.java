// Stand-in for the scheduler API's SchedulerServiceException.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
