/*
 * Other components can reach the scheduled membership job through this service. It delegates to
 * MonitorJobRunner with IUMMembershipJob.class and reads saved job results back as DTOs. start and
 * stop report failure as false rather than throwing, and they log the exception.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.jira.addon.IUM.model.JobResult;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ExportAsService publishes this bean as a service that other plugins can look up by its class.
 */
@ExportAsService(JobMembershipService.class)
@Component
public class JobMembershipService {

    private static final Logger LOG = LoggerFactory.getLogger(JobMembershipService.class);

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;

    public JobMembershipService(MonitorJobRunner monitorJobRunner,
                                JobResultRepository jobResultRepository) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
    }

    public boolean start() {
        try {
            if (LOG.isDebugEnabled())
                LOG.debug("JobDailyService call start");

            // Unscheduling first makes start repeatable: a second call replaces the existing entry
            // instead of adding one. This uses the regular job-data factory, not the fake one used
            // by the REST /start.
            this.monitorJobRunner.doUnSchedule(IUMMembershipJob.class);
            this.monitorJobRunner.doSchedule(JobDataUtils.createIUMMembershipJobData(), IUMMembershipJob.getInstance());

            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns false only when an exception was caught. Unscheduling a job that was not scheduled
     * does not throw here, as far as this code can show.
     */
    public boolean stop() {
        try {
            if (LOG.isDebugEnabled())
                LOG.debug("JobDailyService doStop");

            this.monitorJobRunner.doUnSchedule(IUMMembershipJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Delegates to the runner, so it reflects the scheduler's state and says nothing about any
     * on-demand thread.
     */
    public boolean isWorking() {
        return this.monitorJobRunner.isWorking(IUMMembershipJob.class);
    }

    public JobDetails getJobDetails() {
        return this.monitorJobRunner.getJobDetails(IUMMembershipJob.class);
    }

    public Date getNextRunDate() {
        return this.monitorJobRunner.getNextRunDate(IUMMembershipJob.class);
    }

    public RunDetails getLastSuccessfulRunForJob() {
        return this.monitorJobRunner.getLastSuccessfulRunForJob(IUMMembershipJob.class);
    }

    /**
     * idx and count are passed to findAll unchanged, and each returned row is converted to a DTO.
     */
    public List<JobResultDTO> findLatest(int idx, int count) {
        JobResult[] jobResults = this.jobResultRepository.findAll(idx, count);
        List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResults).map(
                jobResult -> JobResultDTO.fromAO(jobResult)).collect(Collectors.toList());
        return jobResultDTOList;
    }
}
