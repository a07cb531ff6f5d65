/*
 * Gives admins REST control over the scheduled cluster job, its settings stored through DAO, and a
 * snapshot of tracked user sessions. Scheduling and status go through MonitorJobRunner, keyed by
 * IUMClusterJob.class. /runnow builds the job parameters from DAO, injects services into the
 * IUMClusterJob singleton and starts a LocalThread kept in a static field. /jobcheck reports that
 * thread's outcome, and /jobresults returns a page of the results the thread saved.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.jira.web.session.currentusers.JiraUserSession;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;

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
 * Each endpoint sits under /job, requires an XSRF token and admin rights, and answers in JSON.
 */
@RequiresXsrfCheck
@Path("/job")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@Component
@AdminOnly
public class JobRestController {

    private static final Logger LOG = LoggerFactory.getLogger(JobRestController.class);
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final MonitorJobRunner monitorJobRunner;
    private final PocketRepository pocketRepository;
    private final JobResultRepository jobResultRepository;
    private final HelperTrialProcessing helperTrialProcessing;

    @Inject
    public JobRestController(MonitorJobRunner monitorJobRunner,
                             PocketRepository pocketRepository,
                             JobResultRepository jobResultRepository,
                             JiraAuthenticationContext jiraAuthenticationContext,
                             HelperTrialProcessing helperTrialProcessing) {
        this.monitorJobRunner = monitorJobRunner;
        this.pocketRepository = pocketRepository;
        this.jobResultRepository = jobResultRepository;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    @Path("/config")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentConfig() {
        Map<String, String> map = new HashMap<>();
        // The four settings are read from DAO's static getters on every call, so the reply shows
        // the stored values at that moment.
        map.put("repeat_interval", DAO.getRepeatInterval());
        map.put("starting_from", DAO.getStartingFrom());
        map.put("enable_groups", DAO.getIUMGroups());
        map.put("disable_groups", DAO.getIUMGroupsDisabled());
        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMClusterJob.class)));
        // The jobDetails key appears only when the scheduler returns details for the cluster job.
        if (monitorJobRunner.getJobDetails(IUMClusterJob.class) != null) {
            map.put("jobDetails", convert2String(monitorJobRunner.getJobDetails(IUMClusterJob.class)));
        }
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMClusterJob.class);
        if (details != null) {
            // Each JobDetails entry is listed under an index-suffixed key: jobDetails0,
            // jobDetails1, and so on.
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails" + i, details.get(i).toString());
            }
        }

        // Run dates are added only while the job is working; a null date becomes "".
        if (monitorJobRunner.isWorking(IUMClusterJob.class)) {
            map.put("lastRunForJob", convert2String(monitorJobRunner.getLastRunForJob(IUMClusterJob.class)));
            map.put("lastSuccessfulRunForJob", convert2String(monitorJobRunner.getLastSuccessfulRunForJob(IUMClusterJob.class)));
            map.put("nextRunDate", convert2String(monitorJobRunner.getNextRunDate(IUMClusterJob.class)));
        }
        return Response.ok(map).build();
    }

    @Path("/config")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatInterval,
                                     @QueryParam("starting_from") String startingFrom) {
        // Both values are written before anything is read back, so the reply shows the stored
        // state. A missing query parameter reaches DAO as null.
        DAO.updateRepeatInterval(repeatInterval);
        DAO.updateStartingFrom(startingFrom);
        return getCurrentConfig();
    }

    @Path("/start")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response startDebugJob() {
        try {
            // A SchedulerServiceException from either call becomes a 400 whose body is the
            // exception's message.
            this.monitorJobRunner.doUnSchedule(IUMClusterJob.class);
            this.monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMJobData(), IUMClusterJob.getInstance());
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @Path("/stop")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopDebugJob() {
        try {
            // Only the scheduler entry is removed; a thread started by /runnow keeps running.
            monitorJobRunner.doUnSchedule(IUMClusterJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    // It is static and shared by every controller instance. It points at the most recently started
    // run and keeps it after completion so /jobcheck can report the results.
    private static LocalThread localThread = null;

    @Path("/runnow")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsJob() {
        try {
            // The stored value is multiplied by 60 × 1000, so "30" becomes 1,800,000 milliseconds.
            // A non-numeric or null value throws NumberFormatException, which the catch below
            // turns into a 500.
            long duration = Long.parseLong(DAO.getRemovalInactivityDuration())* 60L * 1000L;
            Map<String, Serializable> parameters = new HashMap<>();
            // The enabled groups go in as the raw DAO string. The job receives them under
            // enable_groups.
            parameters.put("enable_groups", DAO.getIUMGroups());
            parameters.put("inactivity_interval", duration);
            String currentUser = jiraAuthenticationContext.getLoggedInUser() != null?
                    jiraAuthenticationContext.getLoggedInUser().getUsername() : "IUMPlugin";
            parameters.put("current_user", currentUser);
            // Services are injected here on the request thread, and the thread injects them again
            // before processing.
            IUMClusterJob.getInstance().injectService(this.helperTrialProcessing, this.pocketRepository, this.jobResultRepository);
            // Each call starts a new thread and repoints localThread. A run already in progress
            // continues, but /jobcheck then reports only the newest one.
            localThread = new LocalThread(currentUser, parameters);
            localThread.start();

            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }
        catch (Exception e) {
            Map<String, String> response = Collections.singletonMap("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }

    @Path("/jobcheck")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsCheckJob() {
        // Four outcomes are possible: "not stating" when no run was ever started, "processing"
        // while one runs, a 500 with the error after a failure, and the result list after a
        // success.
        if (localThread == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.ok(response).build();
        }

        if (localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }

        try {
            // The error takes priority over results: if saving failed after the job returned,
            // processResultList is set but this still answers 500.
            if (localThread.errorMessage != null) {
                Map<String, String> response = Collections.singletonMap("message", localThread.errorMessage);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }

            // The raw ProcessResult list is returned, not the saved DTO rows.
            return Response.ok(localThread.processResultList).build();
        }
        catch (Exception e) {
            Map<String, String> response = Collections.singletonMap("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }

    @Path("/jobresults")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatestJobResults() {
        if (this.jobResultRepository  == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        // Offset 0 and count 10 go to findAll, and each returned row is mapped with
        // JobResultDTO.fromAO.
        List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResultRepository.findAll(0, 10)).map(
                jobResult -> JobResultDTO.fromAO(jobResult)).collect(Collectors.toList());
        return Response.ok(jobResultDTOList).build();
    }

    @Path("/session")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserSession() {
        try {
            // The tracker is a singleton. Any exception while taking the snapshot becomes a 500
            // carrying its message.
            LandevexUserSessionTracker landevexUserSessionTracker = LandevexUserSessionTracker.getInstance();
            List<JiraUserSession> userSessionList = landevexUserSessionTracker.getLandevexSnapshot();
            return Response.ok(userSessionList).build();
        }
        catch (Exception e) {
            Map<String, String> response = Collections.singletonMap("message", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }

    // A non-static inner class, so run() reaches the controller's repositories. It records its
    // state on itself; runNowsJob points the static localThread at it before start().
    class LocalThread extends Thread {
        Map<String, Serializable> parameters;
        String currentUser;
        /**
         * Stays null until doProcessingJob returns, and for good if the job throws.
         */
        List<ProcessResult> processResultList = null;
        String errorMessage;
        /**
         * Written by this thread and read by request threads. Because errorMessage and
         * processResultList are written before isWorking is set to false, a reader that sees false
         * also sees them.
         */
        volatile boolean isWorking;

        public LocalThread(String currentUser, Map<String, Serializable> parameters) {
            this.parameters = parameters;
            this.currentUser = currentUser;
            this.isWorking = true;
            this.errorMessage = null;
        }

        public void run() {
            try {
                // preCall runs inside the try, and finally pairs it with postCall on each exit.
                JiraThreadLocalUtils.preCall();
                long startTime = System.currentTimeMillis();
                this.isWorking = true;
                IUMClusterJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
                // The constructor's user is written again, so the job and the saved rows carry the
                // same name.
                parameters.put("current_user", this.currentUser);

                List<ProcessResult> processResultList = IUMClusterJob.getInstance().doProcessingJob(this.parameters);
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                // Stored before saving, so a save failure leaves both these results and
                // errorMessage set.
                this.processResultList = processResultList;
                // Every saved row gets the same elapsed time, which covers the whole job.
                doSaveProcessResultList(processResultList, this.parameters, elapsedTime);
            }
            catch (Exception e) {
                // Only Exception is caught. An Error still passes through finally, so isWorking is
                // cleared either way.
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    // An exception without a message is recorded by its name, so /jobcheck still
                    // answers 500.
                    this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                catch (Exception ee) {
                    LOG.error("Exception: " + ee.getMessage(), ee);
                    throw new RuntimeException(ee);
                }
            }
            finally {
                // Clearing the flag here lets /jobcheck move from "processing" to the error or the
                // results.
                this.isWorking = false;
                JiraThreadLocalUtils.postCall();
            }
        }
    }

    private void doSaveProcessResultList(List<ProcessResult> processResultList,
                                         Map<String, Serializable> parameters, long elapsedTime) {
        // runNowsJob and run() both store current_user as a String, so the cast holds.
        String currentUser = (String)parameters.get("current_user");

        // An empty list saves nothing. A null list throws here, and run() records that as
        // errorMessage.
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }

    // Turns null into "" so map values never become the text "null".
    private <T> String convert2String(T t) {
        return t != null ? t.toString() : "";
    }
}
