// Stand-in for the scheduler API's JobRunnerRequest: only the members a runner reads.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

public interface JobRunnerRequest {
    JobConfig getJobConfig();
}
