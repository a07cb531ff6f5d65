/*
 * Connects job classes to SchedulerService and SchedulerHistoryService, with the key and id both
 * taken from the class name so every lookup needs only the class. doSchedule registers a runner
 * closure and then schedules the job once per cluster. Each run goes through runJob, which copies
 * the request parameters, calls the job and saves each result with the run's elapsed time.
 * lastRunTimes is written by runJob and updateLastRunTime, and calculateNextRunTime reads it when
 * given no current time.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerHistoryService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.cron.CronSyntaxException;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;

import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Schedules the jobs with the host scheduler: one JobRunnerKey and one JobId per job class (its
 * name). Each scheduled run calls the job with the parameters of its JobData and saves every
 * ProcessResult as a job result.
 */
@Component
public class MonitorJobRunnerImpl implements MonitorJobRunner {
	private static final Logger LOG = LoggerFactory.getLogger(MonitorJobRunnerImpl.class);

	@ComponentImport
	private final SchedulerService schedulerService;
	@ComponentImport
	private final SchedulerHistoryService schedulerHistoryService;

	private final JobResultRepository jobResultRepository;
	private final IUMRunTimeCalculator iumRunTimeCalculator;
	/**
	 * Last start time in milliseconds per job class, held in memory only; written from scheduler
	 * runs and from updateLastRunTime.
	 */
	private final Map<Class, Long> lastRunTimes = new ConcurrentHashMap<>();

	@Inject
	public MonitorJobRunnerImpl(SchedulerService schedulerService, SchedulerHistoryService schedulerHistoryService,
			JobResultRepository jobResultRepository, IUMRunTimeCalculator iumRunTimeCalculator) {
		this.schedulerService = schedulerService;
		this.schedulerHistoryService = schedulerHistoryService;
		this.jobResultRepository = jobResultRepository;
		this.iumRunTimeCalculator = iumRunTimeCalculator;
	}

	/**
	 * Same name as jobId, so doUnSchedule's runner-key lookup also finds the job scheduled under
	 * that id.
	 */
	private static JobRunnerKey runnerKey(Class clazz) {
		return JobRunnerKey.of(clazz.getName());
	}

	private static JobId jobId(Class clazz) {
		return JobId.of(clazz.getName());
	}

	@Override
	public String doSchedule(JobData jobData, IJob job) throws SchedulerServiceException {
		Class clazz = job.getClass();
		// The closure captures this job instance and its class, which runJob uses for the last run
		// time and the log.
		schedulerService.registerJobRunner(runnerKey(clazz), request -> runJob(clazz, job, request));
		schedulerService.scheduleJob(jobId(clazz), JobConfig.forJobRunnerKey(runnerKey(clazz))
				.withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
				.withSchedule(jobData.getSchedule())
				.withParameters(jobData.getParameters()));
		if (LOG.isDebugEnabled()) {
			LOG.debug("scheduled {} with {}", clazz.getSimpleName(), jobData.getSchedule());
		}
		return jobId(clazz).toString();
	}

	private JobRunnerResponse runJob(Class clazz, IJob job, JobRunnerRequest request) {
		long startTime = System.currentTimeMillis();
		// Stored before the job runs, so a failed run still counts as the last run time.
		updateLastRunTime(clazz, startTime);
		try {
			// A mutable copy lets the job read and change parameters without touching the
			// scheduler's stored config.
			Map<String, Serializable> parameters = new HashMap<>(request.getJobConfig().getParameters());
			List<ProcessResult> processResults = job.doProcessingJob(parameters);
			// One elapsed time for the whole run, shared by every result it saved.
			long elapsedTime = System.currentTimeMillis() - startTime;
			String currentUser = parameters.get("current_user") != null ? parameters.get("current_user").toString() : "IUMPlugin";
			for (ProcessResult processResult : processResults) {
				jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
			}
			return JobRunnerResponse.success(processResults.size() + " results");
		} catch (Exception e) {
			// Any exception makes the run fail; results saved before the failure stay saved.
			LOG.error("Scheduled run of " + clazz.getSimpleName() + " failed: " + e.getMessage(), e);
			return JobRunnerResponse.failed(e);
		}
	}

	@Override
	public void doUnSchedule(Class clazz) throws SchedulerServiceException {
		// Removes every job under the runner key; the runner itself stays registered.
		for (JobDetails jobDetails : schedulerService.getJobsByJobRunnerKey(runnerKey(clazz))) {
			schedulerService.unscheduleJob(jobDetails.getJobId());
		}
	}

	@Override
	public JobDetails getJobDetails(Class clazz) {
		return schedulerService.getJobDetails(jobId(clazz));
	}

	@Override
	public List<JobDetails> getJobsByJobRunnerKey(Class clazz) {
		return schedulerService.getJobsByJobRunnerKey(runnerKey(clazz));
	}

	@Override
	public Date getNextRunDate(Class clazz) {
		JobDetails jobDetails = getJobDetails(clazz);
		return jobDetails != null ? jobDetails.getNextRunTime() : null;
	}

	/**
	 * The run after currentTime, or with currentTime 0 the run after the last run time kept for the
	 * job (the first run when none is kept); null when the job is not scheduled.
	 */
	@Override
	public Date calculateNextRunTime(Class clazz, long currentTime) {
		JobDetails jobDetails = getJobDetails(clazz);
		if (jobDetails == null) {
			return null;
		}
		// currentTime 0 falls back to the stored start of the last run. If none is stored,
		// previous stays null and the calculator gets null.
		Long previous = currentTime > 0 ? Long.valueOf(currentTime) : lastRunTimes.get(clazz);
		try {
			return iumRunTimeCalculator.nextRunTime(jobDetails.getSchedule(), previous != null ? new Date(previous) : null);
		} catch (CronSyntaxException e) {
			LOG.error("CronSyntaxException " + e.getMessage(), e);
			return null;
		}
	}

	@Override
	public RunDetails getLastRunForJob(Class clazz) {
		return schedulerHistoryService.getLastRunForJob(jobId(clazz));
	}

	@Override
	public RunDetails getLastSuccessfulRunForJob(Class clazz) {
		return schedulerHistoryService.getLastSuccessfulRunForJob(jobId(clazz));
	}

	@Override
	public boolean isWorking(Class clazz) {
		// True whenever the job is scheduled, whether or not a run is going on.
		return getJobDetails(clazz) != null;
	}

	@Override
	public void updateLastRunTime(Class clazz, long lastRunTime) {
		// Replaces any earlier value for the class.
		lastRunTimes.put(clazz, lastRunTime);
	}
}
