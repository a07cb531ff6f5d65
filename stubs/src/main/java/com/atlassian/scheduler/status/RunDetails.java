// Stand-in for the scheduler API's RunDetails (one finished run).
package com.atlassian.scheduler.status;

import java.util.Date;

/**
 * This one has no getters, while the scheduler API's RunDetails exposes each of these fields.
 */
public final class RunDetails {
    private final Date startTime;
    private final RunOutcome outcome;
    private final long durationInMillis;
    private final String message;

    public RunDetails(Date startTime, RunOutcome outcome, long durationInMillis, String message) {
        this.startTime = startTime;
        this.outcome = outcome;
        this.durationInMillis = durationInMillis;
        this.message = message;
    }

    @Override
    public String toString() {
        return "RunDetails[startTime=" + startTime + ",runOutcome=" + outcome + ",durationInMillis=" + durationInMillis + ",message=" + message + "]";
    }
}
