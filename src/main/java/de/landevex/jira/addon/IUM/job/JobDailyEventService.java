/*
 * Exposes the scheduling of IUMDailyEventJob as an exported service: start and stop wrap
 * MonitorJobRunner, and the status getters pass its answers through for the job class. findLatest
 * pages stored job results into DTOs. start and stop catch any exception, log it and return false
 * instead of throwing, so callers learn about failure only from the boolean.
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

@ExportAsService(JobDailyEventService.class)
@Component
public class JobDailyEventService {
	private Logger LOG = LoggerFactory.getLogger(JobDailyEventService.class);
	private final MonitorJobRunner monitorJobRunner;
	private final JobResultRepository jobResultRepository;
	private final ApplicationRoleManager applicationRoleManager;

    private static UserUtil userUtil = ComponentAccessor.getUserUtil();

	@Inject
	public JobDailyEventService( final MonitorJobRunner monitorJobRunner, final JobResultRepository jobResultRepository, final ApplicationRoleManager applicationRoleManager) {
		this.monitorJobRunner = monitorJobRunner;
		this.jobResultRepository = jobResultRepository;
		this.applicationRoleManager = applicationRoleManager;
	}

	/**
	 * Unschedules and then schedules with createIUMDailyEventJobData and returns true only if both
	 * succeed; unlike the controller's /start, it does not inject repositories into the job
	 * singleton first.
	 */
	public boolean start() {
		try {
			if(LOG.isDebugEnabled()){
				LOG.debug("JobDailyEventService call start");
			}
			monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
			monitorJobRunner.doSchedule(JobDataUtils.createIUMDailyEventJobData(), IUMDailyEventJob.getInstance());
			return true;
		}
		catch (Exception e){
			LOG.error("Exception" + e.getMessage(), e);
		}
		return false;
	}


	/**
	 * Returns false, after logging, if unscheduling throws.
	 */
	public boolean stop() {
		try{
			if(LOG.isDebugEnabled()){
				LOG.debug("JobDailyEventService doStop");
			}
			monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
			return true;
		}
		catch (Exception e){
			LOG.error("Exception" + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * These getters return the runner's result unchanged, including null, so callers must
	 * null-check as the controller does.
	 */
	public boolean isWorking(){
		return monitorJobRunner.isWorking(IUMDailyEventJob.class);
	}

	public JobDetails getJobDetails() {
		return monitorJobRunner.getJobDetails(IUMDailyEventJob.class);
	}

	public Date getNextRunDate() {
		return monitorJobRunner.getNextRunDate(IUMDailyEventJob.class);
	}

	public RunDetails getLastSuccessfulRunForJob() {
		return monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyEventJob.class);
	}

	/**
	 * Passes idx and count to the repository unchanged; an empty array gives an empty list.
	 */
	public List<JobResultDTO> findLatest(int idx, int count) {
		final JobResult[] jobResults = jobResultRepository.findAll(idx, count);
		List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResults)
				.map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());
		return jobResultDTOList;
	}

}
