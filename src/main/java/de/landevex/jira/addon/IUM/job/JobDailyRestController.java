/*
 * Exposes admin-only REST endpoints under /djob for the daily IUMDailyJob: reading and updating
 * its stored interval and start settings, scheduling or unscheduling it through MonitorJobRunner,
 * running it at once on a background thread, and listing stored job results. The run-now path
 * keeps one LocalThread in a static field shared across requests. runNowsJob starts that thread,
 * and runNowsCheckJob polls its isWorking flag and then returns either its error message or its
 * result list. Before the job is scheduled or run, the controller passes its repositories and
 * services into the IUMDailyJob singleton through injectService. Results of a run-now are saved
 * through JobResultRepository, which /jobresults reads back.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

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

/**
 * This class provides the rest enpoints for the daily job
 * so that one can check the settings for the job, start the job
 * or run the job immediately.
 * When running the job immediately, it runs in separate thread
 * because it might be very long running.
 */


@RequiresXsrfCheck
@Path("/djob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@Component
@AdminOnly
public class JobDailyRestController {
    private static final Logger LOG = LoggerFactory.getLogger(JobDailyRestController.class);

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final MonitorJobRunner monitorJobRunner;
    private final PocketRepository pocketRepository;
    private final JobResultRepository jobResultRepository;
    private final ApplicationRoleManager applicationRoleManager;
    private final HelperTrialProcessing helperTrialProcessing;

    @Inject
    public JobDailyRestController(
            MonitorJobRunner monitorJobRunner,
            PocketRepository pocketRepository,
            JobResultRepository jobResultRepository,
            ApplicationRoleManager applicationRoleManager,
            JiraAuthenticationContext jiraAuthenticationContext,
            HelperTrialProcessing helperTrialProcessing
    ) {
        this.monitorJobRunner = monitorJobRunner;
        this.pocketRepository = pocketRepository;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.helperTrialProcessing = helperTrialProcessing;
    }


    // Builds a flat string map with both stored settings, the working flag and job details as
    // text. The single getJobDetails result goes under "jobDetails", and each job registered for
    // the runner key gets its own entry numbered from zero, so two jobs give "jobDetails0" and
    // "jobDetails1".
    @Path("/config")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentConfig() {

        Map<String, String> map = new HashMap<>();

        map.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
        map.put("daily_starting_from", DAO.getDailyStartingFrom());
        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMDailyJob.class)));
        // The "jobDetails" key is left out entirely when no details exist, rather than being sent
        // as an empty string.
        if (monitorJobRunner.getJobDetails(IUMDailyJob.class) != null) {
            map.put("jobDetails", convert2String(monitorJobRunner.getJobDetails(IUMDailyJob.class)));
        }
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMDailyJob.class);

        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails" + i, details.get(i).toString());
            }
        }

        // The run dates are added only while the job is working, and convert2String turns any null
        // date into an empty string.
        if (monitorJobRunner.isWorking(IUMDailyJob.class)) {
            map.put("lastRunForJob", convert2String(monitorJobRunner.getLastRunForJob(IUMDailyJob.class)));
            map.put("lastSuccessfulRunForJob", convert2String(monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyJob.class)));
            map.put("nextRunDate", convert2String(monitorJobRunner.getNextRunDate(IUMDailyJob.class)));
        }

        return Response.ok(map).build();
    }

    // Both query values are stored as given, and the reply is the same map that GET /config
    // builds, so the caller sees the stored state.
    @Path("/config")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatInterval,
                                     @QueryParam("starting_from") String startingFrom) {
        // Update settings
        DAO.updateDailyRepeatInterval(repeatInterval);
        DAO.updateDailyStartingFrom(startingFrom);

        return getCurrentConfig();
    }

    @Path("/start")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response startDebugJob() {
        try {
            // Any existing schedule is removed first, so the job is scheduled again from a cleared
            // state.
            monitorJobRunner.doUnSchedule(IUMDailyJob.class);

            // The services are set on the singleton before scheduling because the scheduled job is
            // that same instance.
            IUMDailyJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
            IUMDailyJob.getInstance().injectService(applicationRoleManager);
            // This endpoint uses the data from createFakeIUMDailyJobData, whereas
            // JobDailyService.start uses createIUMDailyJobData.
            String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMDailyJobData(), IUMDailyJob.getInstance());
            if (LOG.isDebugEnabled()) {
                LOG.debug("jobKey= " + jobKey);
            }
        } catch (SchedulerServiceException e) {
            // Scheduler failures become a 400 response whose body is the exception message.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
        return Response.ok("success").build();
    }

    @Path("/stop")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopDebugJob() {
        try {
            monitorJobRunner.doUnSchedule(IUMDailyJob.class);
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
        return Response.ok("success").build();
    }


    // Static, so every request and controller instance sees the last run-now thread, and /jobcheck
    // can report on it after runNowsJob has returned. It stays null until the first run.
    private static LocalThread localThread = null;

    @Path("/runnow")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response runNowsJob() {
        if (localThread != null && localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }
        try {

            Map<String, Serializable> parameters = new HashMap<>();
            parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
            parameters.put("daily_starting_from", DAO.getDailyStartingFrom());

            // Falls back to "IUMPlugin" when no user is logged in, so the saved results always
            // carry a user name.
            String currentUser = ("IUMPlugin");
            if (jiraAuthenticationContext.getLoggedInUser() != null) {
                currentUser = jiraAuthenticationContext.getLoggedInUser().getUsername();
            }
            parameters.put("current_user", currentUser);

            // The new thread replaces the finished one, whose results or error can then no longer
            // be reached through /jobcheck.
            localThread = new LocalThread(currentUser, parameters);
            localThread.start();

            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        } catch (Exception e) {
            // If setting up or starting the run fails, the reply is a 500 with the exception
            // message as JSON.
            Map<String, String> response = Collections.singletonMap("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

    }

    @Path("/jobcheck")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsCheckJob() {
        // Four states are possible: no run yet, still processing, finished with an error (500), or
        // finished with its result list (200).
        if (localThread == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.ok(response).build();
        }
        // Reading the volatile flag as false makes the worker's earlier writes to errorMessage and
        // processResultList visible here, because the worker sets the flag in finally after those
        // writes.
        if (localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }
        try {
            if (localThread.errorMessage != null) {
                Map<String, String> response = Collections.singletonMap("message", localThread.errorMessage);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            } else {
                return Response.ok(localThread.processResultList).build();
            }
        } catch (Exception e) {
            Map<String, String> response = Collections.singletonMap("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }

    /**
     * This method returns the latest results of the job runs.
     *
     * @return Response with a list of JobResultDTO
     */
    @Path("/jobresults")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatestJobResults() {
        if (jobResultRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        // Each stored entity returned by findAll(0, 10) is converted with JobResultDTO.fromAO.
        List<JobResultDTO> jobResultDTOList = Arrays.stream(
                jobResultRepository.findAll(0,10)
                ).map(
                        jobResult -> JobResultDTO.fromAO(jobResult)
                ).collect(Collectors.toList());

        return Response.ok(jobResultDTOList).build();
    }

    /***
     * this class handles the running of the job in a separate thread
     * since it might be a very long running task
     */
    class LocalThread extends Thread {
        Map<String, Serializable> parameters;
        String currentUser;
        List<ProcessResult> processResultList = null;
        String errorMessage;
        /**
         * Set to true in the constructor, so a poll between start() and run() already reports
         * "processing" instead of a finished state.
         */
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
                // preCall and postCall (the latter in finally) set up and clear Jira's
                // thread-local state around work done off the request thread.
                JiraThreadLocalUtils.preCall();
                // The elapsed time covers the service injection and doProcessingJob, but not the
                // saving of results.
                long startTime = System.currentTimeMillis();
                this.isWorking = true;
                IUMDailyJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
                IUMDailyJob.getInstance().injectService(applicationRoleManager);
                parameters.put("current_user", currentUser);
                List<ProcessResult> processResultList = IUMDailyJob.getInstance().doProcessingJob(parameters);
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                // The list is stored before saving. If saving then throws, errorMessage is also
                // set, and /jobcheck reports the error rather than the list.
                this.processResultList = processResultList;
                doSaveProcessResultList(processResultList, parameters, elapsedTime);
            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    // Uses toString when the message is null, so any exception leaves a non-null
                    // errorMessage, which /jobcheck needs in order to choose the error reply.
                    this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                } catch (Exception e1) {
                    LOG.error("Exception: " + e1.getMessage(), e1);
                    throw new RuntimeException(e1);
                }
            } finally {
                this.isWorking = false;
                JiraThreadLocalUtils.postCall();
            }
        }
    }


    /**
     * This method saves the job result status
     * @param processResultList
     * @param parameters
     * @param elapsedTime
     */
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
        // Saves one record per ProcessResult, each with the same user and the same total elapsed
        // time. An empty list saves nothing.
        String currentUser = (String) parameters.get("current_user");
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }

    // Returns an empty string for null, so map values are never null.
    private <T> String convert2String(T t) {
        return t != null ? t.toString() : "";
    }
}
