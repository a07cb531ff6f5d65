/*
 * Serves admin-only, XSRF-checked REST endpoints under /dejob that control IUMDailyEventJob
 * through MonitorJobRunner: reading and storing its daily settings via DAO, scheduling and
 * unscheduling it, and running it on demand. Before every schedule or manual run the controller
 * pushes its repositories and helper into the IUMDailyEventJob singleton with injectService. A
 * manual run happens on a LocalThread kept in the static localThread field. /runnow starts it,
 * /jobcheck polls its isWorking, errorMessage and processResultList, /clean interrupts it, and its
 * results are saved through JobResultRepository, which /jobresults reads back.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@RequiresXsrfCheck
@Path("/dejob")
@Consumes({ MediaType.TEXT_HTML, MediaType.APPLICATION_JSON })
@Produces(MediaType.APPLICATION_JSON)
@Component
@AdminOnly
public class JobDailyEventRestController {
	private final static Logger LOG = LoggerFactory.getLogger(JobDailyEventRestController.class);

	@ComponentImport
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final MonitorJobRunner monitorJobRunner;
	private final JobResultRepository jobResultRepository;

	private final PocketRepository pocketRepository;
	private final HelperTrialProcessing helperTrialProcessing;
	private final IUMAlertRepository iumAlertRepository;

	// The services are held so they can be handed to IUMDailyEventJob.getInstance() before each
	// schedule or run, since the job is obtained as a singleton and not through this constructor.
	public JobDailyEventRestController(JiraAuthenticationContext jiraAuthenticationContext, MonitorJobRunner monitorJobRunner,
			JobResultRepository jobResultRepository, PocketRepository pocketRepository,
			HelperTrialProcessing helperTrialProcessing, IUMAlertRepository iumAlertRepository) {
		 this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.monitorJobRunner = monitorJobRunner;
		this.jobResultRepository = jobResultRepository;
		this.pocketRepository =pocketRepository;
		this.helperTrialProcessing =helperTrialProcessing;
		this.iumAlertRepository = iumAlertRepository;
	}

	@Path("/config")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCurrentConfig() {
		// Every value is a string, so the JSON body is a flat object; the three config entries
		// come straight from DAO and may be whatever was last stored by the POST below.
		Map<String, String> map = new HashMap<String, String>();
		map.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
		map.put("daily_starting_from", DAO.getDailyStartingFrom());
		map.put("dailyCronExpression", DAO.getDailyCronExpression());

		// Get job runner for current config
		map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMDailyEventJob.class)));

		// Get job runner details
		if (monitorJobRunner.getJobDetails(IUMDailyEventJob.class) != null){
			map.put("jobDetails", monitorJobRunner.getJobDetails(IUMDailyEventJob.class).toString());
		}

		// Get job runner details
		List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMDailyEventJob.class);
		if (details != null) {
			for (int i = 0; i < details.size(); i++) {
				map.put("jobDetails " + i, details.get(i).toString());
			}
		}
		// Run history and the next run date are only reported while the runner says the job is
		// working; otherwise those keys are absent from the response.
		if (monitorJobRunner.isWorking(IUMDailyEventJob.class)) {
			// Get job runner last run
			if (monitorJobRunner.getLastRunForJob(IUMDailyEventJob.class) != null) {
				map.put("lastRunForJob", monitorJobRunner.getLastRunForJob(IUMDailyEventJob.class).toString());
			}

			// Get job last successful run
			if (monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyEventJob.class) != null) {
				map.put("lastSuccessfulRunForJob",
						monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyEventJob.class).toString());
			}

			// Get next planned run date
			if (monitorJobRunner.getNextRunDate(IUMDailyEventJob.class) != null) {
				map.put("nextRunDate", monitorJobRunner.getNextRunDate(IUMDailyEventJob.class).toString());
			}
		}
		return Response.ok(map).build();
	}

	@Path("/config")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response setCurrentConfig(
			@QueryParam("repeat_interval") String repeatInterval, 
			@QueryParam("starting_from") String startingFrom) {
		// persist for future jobs
		DAO.updateDailyRepeatInterval(repeatInterval);
		// Both values are stored as received, with no validation; a missing query parameter
		// arrives as null. The stored values feed later schedules and the parameters that /runnow
		// reads from DAO, and the response is the same map the GET returns.
		DAO.updateDailyStartingFrom(startingFrom);
		return getCurrentConfig();
	}
	
	@Path("/start")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response startDebugJob() {
		try {
			// The existing schedule for the job class is removed first, then the job is
			// rescheduled with the data from createFakeIUMDailyEventJobData.
			monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
			// The services must be injected before doSchedule so the singleton has its
			// repositories when the scheduler runs it.
			IUMDailyEventJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
			IUMDailyEventJob.getInstance().injectService(iumAlertRepository);
			String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMDailyEventJobData(), IUMDailyEventJob.getInstance());
			if(LOG.isDebugEnabled()){
				LOG.debug("jobKey= " +jobKey);
			}
			return Response.ok("success").build();
		}catch (SchedulerServiceException e) {
			// Scheduler failures become a 400 whose body is the exception message.
			return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	@Path("/stop")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response stopDebugJob() {
		try {
			monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
			return Response.ok("success").build();
		}catch (SchedulerServiceException e) {
			return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}
	
	// Background thread of the last manual run, polled by /jobcheck
	 private static LocalThread localThread = null;

	@Path("/runnow")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public synchronized Response runNowsJob() {
		// While the previous manual run is still working, this reports processing and starts
		// nothing, so that run's thread and results are not replaced.
		if(localThread != null && localThread.isWorking) {
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}
		try {
			Map<String, Serializable> parameters  = new HashMap<>();
			parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
			parameters.put("daily_starting_from", DAO.getDailyStartingFrom());
			parameters.put("daily_event_from", "10");
			// Without a logged-in user the run is attributed to "IUMPlugin"; this name is written
			// onto every saved result by doSaveProcessResultList.
			String currentUser = (jiraAuthenticationContext.getLoggedInUser() != null) ? jiraAuthenticationContext.getLoggedInUser().getUsername() : "IUMPlugin";
			parameters.put("current_user", currentUser);
			IUMDailyEventJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
			IUMDailyEventJob.getInstance().injectService(iumAlertRepository);
			// The LocalThread constructor already sets isWorking to true, so a /jobcheck arriving
			// between start() and run() reports processing.
			localThread = new LocalThread(currentUser, parameters);
			localThread.start();

			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}catch (Exception e) {
			// Failures while preparing the run return 500 with a JSON object holding the exception
			// message.
			Map<String, String> response = Collections.singletonMap("message", e.getMessage());
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
	}

	@Path("/jobcheck")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response runNowCheckJob() {
		if(localThread == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.ok(response).build();
		}
		if(localThread.isWorking) {
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}
		try {
			// The error check comes first: if saving fails after processResultList was assigned,
			// the run is still reported as a failure.
			if(localThread.errorMessage != null) {
				Map<String, String> response = Collections.singletonMap("message", localThread.errorMessage);
				return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
			}
			return Response.ok(localThread.processResultList).build();
		}catch (Exception e) {
			Map<String, String> response = Collections.singletonMap("message", e.getMessage());
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
	}

	@Path("/jobresults")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLatestJobResults() {
		if(jobResultRepository == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		// findAll is called with 0 and 10, and each stored entity is turned into a JobResultDTO.
		List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResultRepository.findAll(0, 10))
				.map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());
		return Response.ok(jobResultDTOList).build();
	}
	@Path("/clean")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response doClean() {
		// Returns the last thread's errorMessage (null after a clean run), or "ok" when no thread
		// exists, and both cases use status 500. isWorking is cleared directly, so /runnow can
		// start a new thread even if the interrupted one has not stopped; interrupt only sets the
		// thread's flag.
		String retVal = "ok";
		if(localThread != null) {
			retVal = localThread.errorMessage;
			LOG.info(localThread.errorMessage);
			localThread.interrupt();
			localThread.isWorking = false;
		}
		return Response.status(Status.INTERNAL_SERVER_ERROR).entity(retVal).build();
	}

	// An inner, non-static class, so run() can use the outer controller's repositories and
	// doSaveProcessResultList.
	class LocalThread extends Thread {
		Map<String, Serializable> parameters;
		String currentUser;
		List<ProcessResult> processResultList = null;
		String errorMessage;
		volatile boolean isWorking;

		public LocalThread(String currentUser, Map<String, Serializable> parameters) {
			this.parameters = parameters;
			this.currentUser = currentUser;
			this.isWorking = true;
			this.errorMessage = null;
		}

		@Override
		public void run() {
			try {
				// preCall and postCall wrap Jira's thread-local state for this thread, which Jira
				// itself did not start; postCall sits in finally so it also runs after a failure.
				JiraThreadLocalUtils.preCall();
				long startTime = System.currentTimeMillis();
				this.isWorking = true;
				IUMDailyEventJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
				IUMDailyEventJob.getInstance().injectService(iumAlertRepository);
				List<ProcessResult> processResultList = IUMDailyEventJob.getInstance().doProcessingJob(parameters);
				long stopTime = System.currentTimeMillis();
				// The elapsed time covers only doProcessingJob, not the saving, and the same value
				// is stored on every result.
				long elapsedTime = stopTime - startTime;
				this.processResultList = processResultList;
				doSaveProcessResultList(processResultList, parameters, elapsedTime);
			} catch (Exception e) {
				LOG.error("Exception: " + e.getMessage(), e);
				try {
					// The fallback to toString keeps errorMessage non-null for exceptions without
					// a message; otherwise /jobcheck would treat the failed run as finished and
					// return processResultList.
					this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				} catch (Exception ex) {
					LOG.error("Exception: " + ex.getMessage(), ex);
					throw new RuntimeException(ex);
				}
			} finally {
				// isWorking is written last, in finally. As a volatile write, it makes the earlier
				// results and error message visible to any thread that then reads isWorking as
				// false.
				this.isWorking = false;
				JiraThreadLocalUtils.postCall();
			}
		}
	}

	// Saves one record per result, using the run's user and elapsed time; an empty list saves
	// nothing, and a null list throws inside run(), where the exception is recorded as
	// errorMessage.
	private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
		String currentUser = (String) parameters.get("current_user");
		for(ProcessResult processResult: processResultList){
			jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
		}
	}
}
