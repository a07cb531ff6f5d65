/*
 * Exposes admin-only REST endpoints under /wjob that read and change the IUM watcher job's
 * settings, schedule or unschedule it through MonitorJobRunner, and run it once on demand.
 * Settings are read from and written to static DAO methods, and every scheduler call targets
 * IUMWatcherJob. For an immediate run, /runnow starts a LocalThread held in a static field and
 * returns at once; the client then polls /jobcheck, which reads that thread's flags and results. A
 * successful run's results are saved through JobResultRepository, and /jobresults reads stored
 * results back as DTOs.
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
 * The class-level annotations apply to every endpoint below, so no method checks admin rights
 * itself.
 */
@RequiresXsrfCheck
@Path("/wjob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
@AdminOnly
public class JobWatchRestController {
    private static final Logger LOG = LoggerFactory.getLogger(JobWatchRestController.class);

    // Host component imported into the plugin container; it is used only to read the logged-in
    // user for /runnow.
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    private final MonitorJobRunner monitorJobRunner;
    private final PocketRepository pocketRepository;
    private final JobResultRepository jobResultRepository;
    private final HelperTrialProcessing helperTrialProcessing;

    @Inject
    public JobWatchRestController(
            MonitorJobRunner monitorJobRunner,
            PocketRepository pocketRepository,
            JobResultRepository jobResultRepository,
            JiraAuthenticationContext jiraAuthenticationContext,
            HelperTrialProcessing helperTrialProcessing
    ) {
        this.monitorJobRunner = monitorJobRunner;
        this.pocketRepository = pocketRepository;
        this.jobResultRepository = jobResultRepository;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    @Path("/config")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCurrentConfig() {

        // Builds a flat string-to-string map from the four stored settings, the working flag, and
        // job details only where they exist. For example, two JobDetails from
        // getJobsByJobRunnerKey add jobDetails0 and jobDetails1 beside the single jobDetails
        // entry.
        Map<String, String> map = new HashMap<String, String>();
        map.put("repeat_interval", DAO.getRepeatInterval());
        map.put("starting_from", DAO.getStartingFrom());
        map.put("enable_groups", DAO.getIUMGroups());
        map.put("disable_groups", DAO.getIUMGroupsDisabled());

        map.put("working", String.valueOf(this.monitorJobRunner.isWorking(IUMWatcherJob.class)));

        // getJobDetails is called twice, and the jobDetails key is left out entirely when it
        // returns null rather than set to an empty string.
        if (monitorJobRunner.getJobDetails(IUMWatcherJob.class) != null) {
            map.put("jobDetails", this.convert2String(monitorJobRunner.getJobDetails(IUMWatcherJob.class)));
        }
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMWatcherJob.class);
        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails" + i, details.get(i).toString());
            }
        }
        // Run times are reported only while the job counts as working, and convert2String turns a
        // null run or date into an empty string instead of failing.
        if (this.monitorJobRunner.isWorking(IUMWatcherJob.class)) {
            map.put("lastRunForJob", this.convert2String(this.monitorJobRunner.getLastRunForJob(IUMWatcherJob.class)));
            map.put("lastSuccessfulRunForJob", this.convert2String(this.monitorJobRunner.getLastSuccessfulRunForJob(IUMWatcherJob.class)));
            map.put("nextRunDate", this.convert2String(monitorJobRunner.getNextRunDate(IUMWatcherJob.class)));
        }

        return Response.ok(map).build();
    }

    @Path("/config")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response setCurrentConfig(
            @QueryParam("repeat_interval") String repeatInterval,
            @QueryParam("starting_from") String startingFrom) {
        // Both values are stored before the settings are read back, so the response shows what DAO
        // now returns; nothing here reschedules the job.
        DAO.updateRepeatInterval(repeatInterval);
        DAO.updateStartingFrom(startingFrom);
        return this.getCurrentConfig();
    }

    @Path("/start")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response startDebugJob() {
        try {
            // Unscheduling first avoids a second scheduled instance, and the job is scheduled
            // again with createFakeIUMWatcherJobData rather than the createIUMWatcherJobData that
            // JobWatchService.start uses.
            monitorJobRunner.doUnSchedule(IUMWatcherJob.class);
            String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMWatcherJobData(), IUMWatcherJob.getInstance());
            if (LOG.isDebugEnabled()) {
                LOG.debug("jobKey= " + jobKey);
            }
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            // Scheduler failures come back as 400 with the exception message as the body.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @Path("/stop")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response stopDebugJob() {
        try {
            monitorJobRunner.doUnSchedule(IUMWatcherJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    // TODO: local thread hack, to run it now

    private static JobWatchRestController.LocalThread localThread = null;

    @Path("/runnow")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public synchronized Response runNowsJob() {
        // Because the method is synchronized, two /runnow requests on this controller cannot both
        // pass this check. A run still in progress gets the same processing reply, and no second
        // thread is started.
        if (localThread != null && localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }
        try {
            Map<String, Serializable> parameters = new HashMap<>();
            // Falls back to the name IUMPlugin when no user is logged in; that name goes into the
            // parameters and into every saved result row.
            String currentUser = jiraAuthenticationContext.getLoggedInUser() != null ?
                    jiraAuthenticationContext.getLoggedInUser().getUsername() : "IUMPlugin";
            parameters.put("current_user", currentUser);
            // Services are injected here before the thread starts, and run() injects them again on
            // the worker thread.
            IUMWatcherJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
            localThread = new LocalThread(currentUser, parameters);
            localThread.start();
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        } catch (Exception e) {
            // Failures while starting the thread return 500 with a JSON message; failures inside
            // the run surface later through /jobcheck.
            Map<String, String> response = Collections.singletonMap("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }

    @Path("/jobcheck")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response runNowsCheckJob() {
        // Reports one of four states in this order: no run started, run in progress, run failed
        // (500 with its message), or the finished run's result list. The error check comes before
        // the results, so a run whose results were set but whose save failed still reports the
        // error.
        if (localThread == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.ok(response).build();
        }
        if (localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }
        try {
            if (localThread.errorMessage != null) {
                // send exception
                Map<String, String> response = Collections.singletonMap("message", localThread.errorMessage);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }
            return Response.ok(localThread.processResultList).build();
        } catch (Exception e) {
            Map<String, String> response = Collections.singletonMap("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }

    @Path("/jobresults")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLatestJobResults() {
        // The field is set once by the constructor; a null here yields a 500 carrying the same
        // not-started message that /jobcheck uses.
        if (jobResultRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
        // Passes 0 and 10 to findAll and converts each stored JobResult to a DTO for the JSON
        // body.
        final List<JobResultDTO> jobResultDTOList
                = Arrays.stream(jobResultRepository.findAll(0, 10))
                .map((jobResult) -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());

        return Response.ok(jobResultDTOList).build();
    }

    // Runs the watcher job once outside the scheduler so /runnow can answer at once; /jobcheck
    // later reads isWorking, errorMessage and processResultList. run() writes them on this
    // thread, so an earlier run never touches the one held in the static localThread.
    class LocalThread extends Thread {
        /**
         * Filled by the constructor from /runnow; run() puts current_user into this map again
         * before handing it to the job.
         */
        Map<String, Serializable> parameters;
        String currentUser;
        List<ProcessResult> processResultList = null;
        String errorMessage;
        /**
         * volatile so request threads polling /jobcheck see the false written by the worker in
         * finally.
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
            // Sets up Jira's per-thread context on a thread Jira did not start; postCall in
            // finally clears it even when the job throws.
            JiraThreadLocalUtils.preCall();
            try {
                long startTime = System.currentTimeMillis();
                // isWorking is already true from the constructor, so /jobcheck answers
                // "processing" until the run ends.
                this.isWorking = true;
                IUMWatcherJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
                parameters.put("current_user", currentUser);
                // Elapsed time covers service injection and the job itself but not the save that
                // follows; for example, start 1000 and stop 3500 give 2500 ms.
                List<ProcessResult> processResultList = IUMWatcherJob.getInstance().doProcessingJob(parameters);
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                // Results are published before saving, so if the save throws, /jobcheck still
                // reports errorMessage because it checks that first.
                this.processResultList = processResultList;

                // save
                doSaveProcessResultList(processResultList, parameters, elapsedTime);
            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    // Falls back to toString when the exception has no message, so errorMessage is
                    // non-null after any caught failure.
                    this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                } catch (Exception ex) {
                    LOG.error("Exception: " + ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                }
            } finally {
                // Cleared in finally so /jobcheck stops answering processing after success and
                // failure alike.
                this.isWorking = false;
                JiraThreadLocalUtils.postCall();
            }
        }
    }

    // Saves one row per result, each with the same user and the whole run's elapsed time; three
    // results from a 2500 ms run give three rows each stating 2500 ms. An empty list saves
    // nothing.
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
        String currentUser = (String) parameters.get("current_user");
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }

    private <T> String convert2String(T t) {
        return (t != null) ? t.toString() : "";
    }
}
