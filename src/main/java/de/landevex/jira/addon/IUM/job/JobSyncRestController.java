/*
 * Exposes admin REST endpoints under /sjob that read and write the sync schedule settings held by
 * DAO, schedule or unschedule IUMSyncJob through MonitorJobRunner, and list saved job results from
 * JobResultRepository. An immediate run is started by /runnow on a LocalThread kept in a static
 * field, and /jobcheck polls that same field for "processing", an error message or the finished
 * result list. The worker thread injects the controller's services into the IUMSyncJob singleton
 * and calls its doProcessingJob. It then stores the results in memory and saves one job-result
 * record per ProcessResult.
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
 * Every endpoint below inherits the XSRF check, the admin-only marker and JSON output from these
 * class-level annotations.
 */
@RequiresXsrfCheck
@Path("/sjob")
@Consumes({"text/html", "application/json"})
@Produces({MediaType.APPLICATION_JSON})
@Component
@AdminOnly
public class JobSyncRestController {

    private static final Logger LOG = LoggerFactory.getLogger(JobSyncRestController.class);

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    private final MonitorJobRunner monitorJobRunner;
    private final PocketRepository pocketRepository;
    private final JobResultRepository jobResultRepository;
    private final ApplicationRoleManager applicationRoleManager;
    private final HelperTrialProcessing helperTrialProcessing;

    @Inject
    public JobSyncRestController(
            MonitorJobRunner monitorJobRunner,
            PocketRepository pocketRepository,
            JobResultRepository jobResultRepository,
            ApplicationRoleManager applicationRoleManager,
            JiraAuthenticationContext jiraAuthenticationContext,
            HelperTrialProcessing helperTrialProcessing) {
        this.monitorJobRunner = monitorJobRunner;
        this.pocketRepository = pocketRepository;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    @Path("/config")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCurrentConfig() {

        Map<String, String> map = new HashMap<>();

        // All settings are returned as strings, so the client gets one flat string-to-string JSON
        // object.
        map.put("repeat_interval", DAO.getRepeatInterval());
        map.put("starting_from", DAO.getStartingFrom());

        // get groups
        map.put("enable_groups", DAO.getIUMGroups());
        map.put("disable_groups", DAO.getIUMGroupsDisabled());

        // check job
        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMSyncJob.class)));
        // The details are fetched a second time for the put, and convert2String would turn a null
        // into an empty string.
        if (monitorJobRunner.getJobDetails(IUMSyncJob.class) != null)
            map.put("jobDetails", convert2String(monitorJobRunner.getJobDetails(IUMSyncJob.class)));

        // Each JobDetails registered under the IUMSyncJob runner key gets its own numbered entry;
        // for example, two jobs yield "jobDetails0" and "jobDetails1".
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMSyncJob.class);
        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails" + i, details.get(i).toString());
            }
        }
        // Run dates are added only while the job is reported as working; a null date becomes ""
        // through convert2String.
        if (monitorJobRunner.isWorking(IUMSyncJob.class)) {
            map.put("lastRunForJob", convert2String(monitorJobRunner.getLastRunForJob(IUMSyncJob.class)));
            map.put("lastSuccessfulRunForJob", convert2String(monitorJobRunner.getLastSuccessfulRunForJob(IUMSyncJob.class)));
            map.put("nextRunDate", convert2String(monitorJobRunner.getNextRunDate(IUMSyncJob.class)));
        }

        return Response.ok(map).build();
    }

    @Path("/config")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatInterval, @QueryParam("starting_from") String startingFrom) {

        // Both query parameters are handed to DAO as received, and a parameter missing from the
        // request arrives here as null.
        DAO.updateRepeatInterval(repeatInterval);
        DAO.updateStartingFrom(startingFrom);
        // The response is the same map that GET /config builds, read back after the update.
        return getCurrentConfig();
    }

    @Path("/start")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response startDebugJob() {

        try {
            // Any existing schedule for IUMSyncJob is removed first, and a failure here skips the
            // rescheduling below.
            monitorJobRunner.doUnSchedule(IUMSyncJob.class);

            // The singleton must hold the repositories and role manager before the scheduler can
            // run it.
            IUMSyncJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
            IUMSyncJob.getInstance().injectService(this.applicationRoleManager);

            // The job is scheduled with the fake job data, unlike JobSyncService.start, which uses
            // createIUMSyncJobData.
            String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMSyncJobData(), IUMSyncJob.getInstance());
            if (LOG.isDebugEnabled()) {
                LOG.debug("jobKey= " + jobKey);
            }
            return Response.ok("success").build();

        } catch (SchedulerServiceException e) {
            // A scheduler failure is reported as 400 with the exception message as the body.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @Path("/stop")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response stopDebugJob() {

        try {
            monitorJobRunner.doUnSchedule(IUMSyncJob.class);
            return Response.ok("success").build();

        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }

    }

    // class variable for keeps running thread works
    private static LocalThread localThread = null;

    // Because the method is synchronized, the "already working" check and the start of a new
    // thread happen together for calls on this instance.
    @Path("/runnow")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public synchronized Response runNowsJob() {

        // While a previous run is still working, no second thread is started and the caller gets
        // the same "processing" reply.
        if (localThread != null && localThread.isWorking == true) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }

        // The inactivity setting is converted from minutes to milliseconds, so "30" gives 30 * 60
        // * 1000 = 1,800,000; a non-numeric value makes Long.parseLong throw, which lands in the
        // 500 branch below.
        try {
            // inactivity duration is configured in minutes
            long duration = Long.parseLong(DAO.getInactivityDuration()) * 60 * 1000;
            Map<String, Serializable> parameters = new HashMap<>();
            parameters.put("source_software_groups", DAO.getSyncSoftwareSrcGoups());
            parameters.put("target_software_group", DAO.getSyncSoftwareTargetGoups());
            parameters.put("source_sdesk_groups", DAO.getSyncSDeskSrcGoups());
            parameters.put("target_sdesk_group", DAO.getSyncSDeskTargetGoups());
            parameters.put("inactivity_interval", duration);
            // When no user is logged in, "IUMPlugin" is recorded as the user who ran the job.
            String currentUser = (jiraAuthenticationContext.getLoggedInUser() != null) ? jiraAuthenticationContext.getLoggedInUser().getUsername() : "IUMPlugin";
            parameters.put("current_user", currentUser);

            // The new thread replaces the static reference, so the results and error of the
            // previous run are no longer reachable through /jobcheck.
            localThread = new LocalThread(currentUser, parameters);
            localThread.start();

            // The reply comes back before processing finishes, and the client learns the outcome
            // by polling /jobcheck.
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();

        } catch (Exception e) {
            Map<String, String> response = Collections.singletonMap("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(response)
                    .build();

        }
    }

    @Path("/jobcheck")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response runNowsCheckJob() {

        // No run has been started since the class was loaded.
        if (localThread == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.ok(response).build();
        }

        if (localThread != null && localThread.isWorking == true) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }

        try {
            // An error message means the run failed, even if processResultList was already set
            // before saving failed.
            if (localThread.errorMessage != null) {
                Map<String, String> response = Collections.singletonMap("message", localThread.errorMessage);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(response)
                        .build();

            }
            // The list is the one doProcessingJob returned, serialized as the response body.
            return Response.ok(localThread.processResultList).build();

        } catch (Exception e) {
            Map<String, String> response = Collections.singletonMap("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(response)
                    .build();

        }
    }

    @Path("/jobresults")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLatestJobResults() {

        // The same "not stating" text is used here, but with status 500.
        if (jobResultRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        // The paging arguments 0 and 10 go to the repository unchanged, and each stored entity is
        // converted with JobResultDTO.fromAO.
        List<JobResultDTO> jobResultDTOList = Arrays.stream(
                        jobResultRepository.findAll(0, 10)
                )
                .map(jobResult -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());

        return Response.ok(jobResultDTOList).build();
    }

    @Path("/jobtest")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestJobResults(@QueryParam("PROCESS") String process) {

        if (jobResultRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        // The PROCESS value is wrapped in a one-element filter array, and a request without it
        // passes an array holding null.
        List<JobResultDTO> jobResultDTOList = Arrays.stream(
                        jobResultRepository.findAll(new String[]{process},0, 10)
                )
                .map(jobResult -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());

        return Response.ok(jobResultDTOList).build();
    }

    // inner class

    class LocalThread extends Thread {
        /**
         * This map is shared with runNowsJob, and run() adds to it.
         */
        Map<String, Serializable> parameters;
        String currentUser;
        /**
         * The list stays null until doProcessingJob returns.
         */
        List<ProcessResult> processResultList = null;
        String errorMessage;
        /**
         * The field is volatile so that request threads polling /runnow and /jobcheck see the
         * worker's final false.
         */
        volatile boolean isWorking;

        public LocalThread(String currentUser, Map<String, Serializable> parameters) {
            this.parameters = parameters;
            this.currentUser = currentUser;
            // Setting the flag to true before start() means a /jobcheck right after /runnow
            // reports "processing" instead of a finished run.
            this.isWorking = true;
            this.errorMessage = null;
        }

        public void run() {

            try {
                // This sets up the Jira thread-local context for a thread outside any request, and
                // the finally block clears it with postCall.
                JiraThreadLocalUtils.preCall();

                long startTime = System.currentTimeMillis();

                this.isWorking = true;

                // prepare IUMSyncJob
                IUMSyncJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
                // The same injection as in startDebugJob, so the singleton has its services
                // whether it was scheduled or run directly.
                IUMSyncJob.getInstance().injectService(applicationRoleManager);

                parameters.put("current_user", this.currentUser);

                // The whole sync runs synchronously on this worker thread with the prepared
                // parameters.
                List<ProcessResult> processResultList = IUMSyncJob.getInstance().doProcessingJob(parameters);

                long stopTime = System.currentTimeMillis();
                // The elapsed time covers processing only, not saving, and each saved record gets
                // this same value.
                long elapsedTime = stopTime - startTime;

                // The results are published before saving, so they are still stored in memory if a
                // save fails.
                this.processResultList = processResultList;

                // saving
                doSaveProcessResultList(processResultList, parameters, elapsedTime);

            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    // The fallback to toString() keeps errorMessage non-null for any caught
                    // exception, which /jobcheck relies on to report the failure.
                    this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                } catch (Exception ex) {
                    LOG.error("Exception: " + ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                }
            } finally {
                // The flag is cleared on both success and failure, which lets /runnow start a new
                // thread and /jobcheck report the outcome.
                this.isWorking = false;
                JiraThreadLocalUtils.postCall();

            }
        }
    }

    // One record is saved per ProcessResult, each with the same user and elapsed time, and an
    // empty list saves nothing.
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {

        String currentUser = (String) parameters.get("current_user");
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }

    // A null value gives "" rather than "null", so optional scheduler values come out as empty
    // strings.
    private <T> String convert2String(T t) {
        return t != null ? t.toString() : "";
    }

}
