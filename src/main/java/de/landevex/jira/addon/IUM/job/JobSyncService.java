/*
 * Provides an exported service through which other components schedule, reschedule or stop
 * IUMSyncJob via MonitorJobRunner, read its scheduler state, and page through saved "SyncJob"
 * results. Each scheduling method first removes any existing IUMSyncJob schedule and then
 * schedules the singleton again. All exceptions are caught and logged, so callers learn about a
 * failure only from a false return value.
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

/**
 * Start the job
 * Stop the job
 *
 */
@ExportAsService(JobSyncService.class)
@Component
public class JobSyncService {

	private static final Logger LOG = LoggerFactory.getLogger(JobSyncService.class);

	private final MonitorJobRunner monitorJobRunner;
	private final JobResultRepository jobResultRepository;
	private final ApplicationRoleManager applicationRoleManager;

	private static UserUtil userUtil = ComponentAccessor.getUserUtil();

	@Inject
	public JobSyncService(
			MonitorJobRunner monitorJobRunner,
			JobResultRepository jobResultRepository,
			ApplicationRoleManager applicationRoleManager) {
		this.monitorJobRunner = monitorJobRunner;
		this.jobResultRepository = jobResultRepository;
		this.applicationRoleManager = applicationRoleManager;
	}

	public boolean start() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobSyncService call start");
			}

			// Unscheduling first avoids stacking a second schedule for the same job class.
			monitorJobRunner.doUnSchedule(IUMSyncJob.class);
			// Unlike the REST debug start, the real job data from createIUMSyncJobData is used
			// here.
			monitorJobRunner.doSchedule(JobDataUtils.createIUMSyncJobData(), IUMSyncJob.getInstance());

			return true;

		} catch (Exception e) {
			// Any exception, including one from unscheduling, is logged and turned into false.
			LOG.error("Exception" + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Refresh IUM sync job.
	 */
	public boolean restart() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobSyncService call restart");
			}

			monitorJobRunner.doUnSchedule(IUMSyncJob.class);

			JobData jobData = JobDataUtils.createIUMSyncJobData();
			// The "restart" flag in the parameters is the only difference from start().
			jobData.getParameters().put("restart", Boolean.TRUE);
			monitorJobRunner.doSchedule(jobData, IUMSyncJob.getInstance());

			return true;

		} catch (Exception e) {
			LOG.error("Exception" + e.getMessage(), e);
			return false;
		}
	}


	public boolean stop() {

		try {

			if (LOG.isDebugEnabled()) {
				LOG.debug("JobSyncService doStop");
			}

			// Only the schedule is removed, and a run started directly on a LocalThread by the
			// REST controller is not affected.
			monitorJobRunner.doUnSchedule(IUMSyncJob.class);
			return true;

		} catch (Exception e) {
			LOG.error("Exception" + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Every query method delegates to MonitorJobRunner with IUMSyncJob as the key.
	 */
	public boolean isWorking() {

		return monitorJobRunner.isWorking(IUMSyncJob.class);
	}

	public JobDetails getJobDetails() {

		return monitorJobRunner.getJobDetails(IUMSyncJob.class);
	}

	public Date getNextRunDate() {

		return monitorJobRunner.getNextRunDate(IUMSyncJob.class);
	}

	public RunDetails getLastSuccessfulRunForJob() {

		return monitorJobRunner.getLastSuccessfulRunForJob(IUMSyncJob.class);
	}

	/**
	 * List of the Latest Job Results
	 */
	public List<JobResultDTO> findLatest(int idx, int count) {
		// Only results of the "SyncJob" process. idx and count are passed unchanged to the
		// repository as its paging arguments.
		JobResult[] jobResults = jobResultRepository.findAll(new String[]{"SyncJob"}, idx, count);

		// Each entity is converted with JobResultDTO.fromAO in repository order.
		List<JobResultDTO> jobResultDTOList = Arrays.stream(
						jobResults
				)
				.map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());

		return jobResultDTOList;
	}

}
