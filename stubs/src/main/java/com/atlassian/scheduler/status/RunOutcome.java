// Stand-in for the scheduler API's RunOutcome.
package com.atlassian.scheduler.status;

public enum RunOutcome { SUCCESS, UNAVAILABLE, FAILED }
