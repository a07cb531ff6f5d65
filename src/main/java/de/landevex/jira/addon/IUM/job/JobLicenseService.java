/*
 * Exported service that controls the scheduled IUMLicenseJob through MonitorJobRunner and reads
 * stored job results. start replaces any existing schedule with one built from
 * createIUMLicenseJobData and stop removes it; both log failures and return false instead of
 * throwing. The status methods pass the job class to the runner and return its answer, and
 * findLatest turns JobResult rows into DTOs.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@ExportAsService({JobLicenseService.class})
@Component
public class JobLicenseService {

    private static final Log LOG = LogFactory.getLog(JobLicenseService.class);

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;
    private final ApplicationRoleManager applicationRoleManager;

    // Looked up once through ComponentAccessor when the class is loaded and shared by all
    // instances.
    private static UserUtil userUtil = ComponentAccessor.getUserUtil();

    @Inject
    public JobLicenseService(final MonitorJobRunner monitorJobRunner,
                             final JobResultRepository jobResultRepository,
                             final ApplicationRoleManager applicationRoleManager) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
    }

    public boolean start() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobLicenseService call start");
            }
            // Unscheduling first lets start be called again to reschedule; unlike the controller's
            // /start, no services are injected into the job singleton here.
            this.monitorJobRunner.doUnSchedule(IUMLicenseJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createIUMLicenseJobData(), IUMLicenseJob.getInstance());
            return true;
        } catch (final Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    public boolean stop() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobLicenseService doStop");
            }
            this.monitorJobRunner.doUnSchedule(IUMLicenseJob.class);
            return true;
        } catch (final Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    public boolean isWorking() {
        // The same check the controller's /config uses to decide whether to report run dates.
        return this.monitorJobRunner.isWorking(IUMLicenseJob.class);
    }

    public JobDetails getJobDetails() {
        return this.monitorJobRunner.getJobDetails(IUMLicenseJob.class);
    }

    public Date getNextRunDate() {
        return this.monitorJobRunner.getNextRunDate(IUMLicenseJob.class);
    }

    public RunDetails getLastSuccessfulRunForJob() {
        return this.monitorJobRunner.getLastSuccessfulRunForJob(IUMLicenseJob.class);
    }

    // idx and count are passed unchanged to findAll; each row maps to one DTO.
    public List<JobResultDTO> findLatest(final int idx, final int count) {
        final JobResult[] jobResults = this.jobResultRepository.findAll(idx, count);
        final List<JobResultDTO> jobResultDTOList =
                Arrays.stream(jobResults)
                        .map(jobResult -> JobResultDTO.fromAO(jobResult))
                        .collect(Collectors.toList());
        return jobResultDTOList;
    }


}
