/*
 * Exported as a plugin service, it lets other code start and stop the daily IUMDailyJob schedule
 * and read its status. It also pages through stored job results. Every status call passes
 * IUMDailyJob.class to MonitorJobRunner, so all of them concern the same job.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.jira.addon.IUM.model.JobResult;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService(JobDailyService.class)
@Component
public class JobDailyService  {
    private static final Logger LOG = LoggerFactory.getLogger(JobDailyService.class);


    private final MonitorJobRunner monitorJobRunner;

    private final JobResultRepository jobResultRepository;

    private final ApplicationRoleManager applicationRoleManager;

    private static UserUtil userUtil = ComponentAccessor.getUserUtil();


    @Inject
    public JobDailyService(
            MonitorJobRunner monitorJobRunner,
            JobResultRepository jobResultRepository,
            ApplicationRoleManager applicationRoleManager
            ) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
    }

    /**
     * Removes any existing schedule and then schedules with createIUMDailyJobData, so repeated
     * calls replace the schedule. Any exception is logged and returned as false instead of being
     * thrown.
     */
    public boolean start() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobDailyService call start");
            }
            monitorJobRunner.doUnSchedule(IUMDailyJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createIUMDailyJobData(), IUMDailyJob.getInstance());

            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;

        }
    }

    /**
     * Follows the same pattern as start: it returns true once the job is unscheduled, and a
     * failure is logged and returned as false.
     */
    public boolean stop() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobDailyService doStop");
            }
            monitorJobRunner.doUnSchedule(IUMDailyJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;
        }
    }


    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMDailyJob.class);
    }

    public JobDetails getJobDetails() {
        return monitorJobRunner.getJobDetails(IUMDailyJob.class);
    }

    public Date getNextRunDate() { return monitorJobRunner.getNextRunDate(IUMDailyJob.class);}

    public RunDetails getLastSuccessfulRunForJob() {
        return monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyJob.class);
    }

    /**
     * find the latest job results
     * @param idx
     * @param count
     * @return List<JobResultDTO>
     */
    public List<JobResultDTO> findLatest(int idx, int count) {
        // idx and count are passed unchanged to findAll, and each returned entity is converted
        // with JobResultDTO.fromAO in the order findAll gives.
        JobResult[] jobResults = jobResultRepository.findAll(idx, count);
        List<JobResultDTO> jobResultDTOList = Arrays.stream(
                jobResults
        ).map(
                jobResult -> JobResultDTO.fromAO(jobResult)
        ).collect(Collectors.toList());
        return jobResultDTOList;
    }


}
