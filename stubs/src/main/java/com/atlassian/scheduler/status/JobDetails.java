// Stand-in for the scheduler API's JobDetails (one scheduled job).
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Unlike the scheduler API's JobDetails, this one has no getters for the runner key or the run
 * mode.
 */
public final class JobDetails {
    private final JobId jobId;
    private final JobRunnerKey jobRunnerKey;
    private final RunMode runMode;
    private final Schedule schedule;
    private final Date nextRunTime;
    private final Map<String, Serializable> parameters;

    public JobDetails(JobId jobId, JobRunnerKey jobRunnerKey, RunMode runMode, Schedule schedule, Date nextRunTime,
            Map<String, Serializable> parameters) {
        this.jobId = jobId;
        this.jobRunnerKey = jobRunnerKey;
        this.runMode = runMode;
        this.schedule = schedule;
        this.nextRunTime = nextRunTime;
        this.parameters = parameters;
    }

    public JobId getJobId() { return jobId; }

    public Schedule getSchedule() { return schedule; }

    public Date getNextRunTime() { return nextRunTime; }

    public Map<String, Serializable> getParameters() { return parameters; }

    @Override
    public String toString() {
        return "JobDetails[jobId=" + jobId + ",jobRunnerKey=" + jobRunnerKey + ",runMode=" + runMode + ",schedule=" + schedule
                + ",nextRunTime=" + nextRunTime + ",parameters=" + parameters + "]";
    }
}
