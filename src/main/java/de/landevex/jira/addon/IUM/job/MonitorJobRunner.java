package de.landevex.jira.addon.IUM.job;

import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import java.util.Date;
import java.util.List;

/**
 * Every method identifies the job by its Class; callers here always pass IUMWatcherJob.class.
 * doSchedule returns the job key of the new schedule, and doUnSchedule removes all scheduled
 * instances of that class.
 */
public interface MonitorJobRunner {
    /*
     * Schedule the specified Job to run using schedule information from the provided JobData.
     */
    String doSchedule(JobData jobData, IJob job) throws SchedulerServiceException;

    /*
     * Unschedule all currently scheduled instances of the specified Job.
     */
    void doUnSchedule(Class clazz) throws SchedulerServiceException;

    /*
     * Returns the JobDetails object for the specified Job, which includes the schedule, next run and last run information.
     */
    JobDetails getJobDetails(Class clazz);

    /*
     * Returns the list of JobDetails associated with the specified Job.
     */
    List<JobDetails> getJobsByJobRunnerKey(Class clazz);

    /*
     * Returns the next time that the specified Job is scheduled to run or null if it is not scheduled.
     */
    Date getNextRunDate(Class clazz);

    /*
     * Returns the calculate next run time according to the job trigger
     */
    Date calculateNextRunTime(Class clazz, long currentTime);

    /*
     * Returns the RunDetails for the last scheduled run of the specified Job.
     */
    RunDetails getLastRunForJob(Class clazz);

    /*
     * Returns the status of the last scheduled successful run of the specified Job or null if it has no "last successful run".
     */
    RunDetails getLastSuccessfulRunForJob(Class clazz);

    /*
     * Returns the isWorking flag of the specified Job.
     */
    boolean isWorking(Class clazz);

    /*
     * Update last run time of the specified Job.
     */
    void updateLastRunTime(Class clazz, long lastRunTime);
}
