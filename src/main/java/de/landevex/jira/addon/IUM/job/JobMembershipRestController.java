/*
 * Gives admins REST control over the scheduled membership job and lets them run it once on demand.
 * Status, scheduling and unscheduling all go through MonitorJobRunner, keyed by the
 * IUMMembershipJob class. Before the job is scheduled or run, the IUMMembershipJob singleton gets
 * the controller's services through injectService. An on-demand run is handed to a LocalThread
 * kept in a static field, so the request returns at once. The client polls /jobcheck for the
 * thread's outcome. The thread saves each result through jobResultRepository, and /jobresults
 * reads a page of saved rows back as DTOs.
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

import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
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
 * Each endpoint sits under /mjob, requires an XSRF token and admin rights, and answers in JSON.
 */
@RequiresXsrfCheck
@Path("/mjob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@Component
@AdminOnly
public class JobMembershipRestController {

    private static final Logger LOG = LoggerFactory.getLogger(JobMembershipRestController.class);
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    // Every scheduler query and change in this class passes IUMMembershipJob.class, so all of them
    // act on that one job.
    private final MonitorJobRunner monitorJobRunner;
    private final PocketRepository pocketRepository;
    private final JobResultRepository jobResultRepository;
    private final ApplicationRoleManager applicationRoleManager;
    private final IUMAlertRepository alertRepository;
    private final HelperTrialProcessing helperTrialProcessing;

    @Inject
    public JobMembershipRestController(MonitorJobRunner monitorJobRunner,
                                       PocketRepository pocketRepository,
                                       JobResultRepository jobResultRepository,
                                       ApplicationRoleManager applicationRoleManager,
                                       JiraAuthenticationContext jiraAuthenticationContext,
                                       IUMAlertRepository alertRepository,
                                       HelperTrialProcessing helperTrialProcessing) {
        this.monitorJobRunner = monitorJobRunner;
        this.pocketRepository = pocketRepository;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.alertRepository = alertRepository;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    @Path("/config")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentConfig() {
        // Every value is a String, so booleans and dates are turned into text before they are put
        // in the map.
        Map<String, String> map = new HashMap<>();
        map.put("membership_repeat_interval", String.valueOf(5));
        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMMembershipJob.class)));
        // The jobDetails key appears only when the scheduler returns details; otherwise it is
        // absent rather than empty.
        if (monitorJobRunner.getJobDetails(IUMMembershipJob.class) != null) {
            map.put("jobDetails", convert2String(monitorJobRunner.getJobDetails(IUMMembershipJob.class)));
        }
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMMembershipJob.class);
        if (details != null) {
            // Each JobDetails entry gets an index-suffixed key, so two registered entries produce
            // jobDetails0 and jobDetails1.
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails" + i, details.get(i).toString());
            }
        }

        // Run dates are reported only while the job is working. convert2String turns a null into
        // "", so a job that has never run shows lastRunForJob as "".
        if (monitorJobRunner.isWorking(IUMMembershipJob.class)) {
            map.put("lastRunForJob", convert2String(monitorJobRunner.getLastRunForJob(IUMMembershipJob.class)));
            map.put("lastSuccessfulRunForJob", convert2String(monitorJobRunner.getLastSuccessfulRunForJob(IUMMembershipJob.class)));
            map.put("nextRunDate", convert2String(monitorJobRunner.getNextRunDate(IUMMembershipJob.class)));
        }
        return Response.ok(map).build();
    }

    @Path("/config")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCurrentConfig(@QueryParam("membership_repeat_interval") String repeatInterval) {
        return getCurrentConfig();
    }

    @Path("/start")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response startDebugJob() {
        try {
            // Unscheduling first lets /start be called repeatedly. A SchedulerServiceException
            // from any call in this block becomes a 400 whose body is the exception's message.
            this.monitorJobRunner.doUnSchedule(IUMMembershipJob.class);
            // The instance given to doSchedule is this same singleton, so its services must be set
            // before scheduling. Two injectService overloads are called, one for three services
            // and one for the alert repository.
            IUMMembershipJob.getInstance().injectService(this.helperTrialProcessing, this.pocketRepository, this.jobResultRepository);
            IUMMembershipJob.getInstance().injectService(this.alertRepository);
            String jobKey = this.monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMMembershipJobData(), IUMMembershipJob.getInstance());
            if (LOG.isDebugEnabled()) {
                // The key returned by doSchedule is logged only at debug level; it is not part of
                // the reply.
                LOG.debug("jobKey= " + jobKey);
            }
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
            // This only removes the scheduler entry. A run started by /runnow is a separate thread
            // and keeps going.
            monitorJobRunner.doUnSchedule(IUMMembershipJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    // It is static, so it is shared by every instance of this controller. It holds the most
    // recently started run and keeps it after the run finishes, so /jobcheck can still report the
    // results. The next accepted /runnow replaces it.
    private static LocalThread localThread = null;

    // synchronized makes the isWorking check and the replacement of localThread atomic for
    // concurrent calls on the same controller instance, so two requests cannot both start a run.
    @Path("/runnow")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response runNowsJob() {
        // A new run is refused while the previous thread reports working, and the caller gets the
        // same "processing" reply. isWorking is true from the thread's creation.
        if (localThread != null && localThread.isWorking ) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }

        try {
            // This map is handed to the thread, which later passes it to doProcessingJob and to
            // doSaveProcessResultList.
            Map<String, Serializable> parameters = new HashMap<>();
            parameters.put("membership_repeat_interval", String.valueOf(5));
            // Falls back to "IUMPlugin" when no user is logged in. That name then appears as the
            // user on every saved result.
            String currentUser = jiraAuthenticationContext.getLoggedInUser() != null?
                    jiraAuthenticationContext.getLoggedInUser().getUsername() : "IUMPlugin";
            parameters.put("current_user", currentUser);
            localThread = new LocalThread(currentUser, parameters);
            // start() returns at once, so the reply only confirms that the run began, not that it
            // finished.
            localThread.start();

            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }
        catch (Exception e) {
            // If the exception has no message, the map holds a null value.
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
            // The error takes priority over results. If doProcessingJob succeeded and saving then
            // failed, processResultList is already set, but this branch still answers 500.
            if (localThread.errorMessage != null) {
                Map<String, String> response = Collections.singletonMap("message", localThread.errorMessage);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }

            // The raw ProcessResult list is returned, not the saved JobResultDTO rows.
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

    // A non-static inner class, so run() can use the controller's repositories and
    // doSaveProcessResultList. Status is written on this thread, which runNowsJob puts into the
    // static localThread before start().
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
         * also sees those values.
         */
        volatile boolean isWorking;

        public LocalThread(String currentUser, Map<String, Serializable> parameters) {
            this.parameters = parameters;
            this.currentUser = currentUser;
            this.isWorking = true;
            this.errorMessage = null;
        }

        public void run() {
            // preCall is placed before the try, so the postCall in finally always pairs with a
            // completed preCall.
            JiraThreadLocalUtils.preCall();
            try {
                long startTime = System.currentTimeMillis();
                this.isWorking = true;
                // Injected again on this thread so the singleton uses this controller's services
                // even when the job was never scheduled through /start.
                IUMMembershipJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
                IUMMembershipJob.getInstance().injectService(alertRepository);
                // The constructor's user is written again, so the job and the saved rows see the
                // same name.
                parameters.put("current_user", this.currentUser);
                List<ProcessResult> processResultList = IUMMembershipJob.getInstance().doProcessingJob(this.parameters);
                long stopTime = System.currentTimeMillis();                // Note elapsed time in milliseconds
                long elapsedTime = stopTime - startTime;
                // Stored before saving, so a failure during saving still leaves the results in
                // place alongside errorMessage.
                this.processResultList = processResultList;
                // Every saved row gets the same elapsed time, which covers the whole job rather
                // than each individual result.
                doSaveProcessResultList(processResultList, this.parameters, elapsedTime);
            }
            catch (Exception e) {
                // Only Exception is caught here. An Error still passes through finally, so
                // isWorking is cleared either way.
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    // An exception without a message is recorded by its name, so /jobcheck still
                    // answers 500.
                    this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                catch (Exception ee) {
                    LOG.error("Exception: " + ee.getMessage(), ee);
                    // Rethrowing ends the thread with an exception, but finally still runs first.
                    throw new RuntimeException(ee);
                }
            }
            finally {
                // Clearing the flag on each exit from the try is what lets the next /runnow start
                // a new run.
                this.isWorking = false;
                JiraThreadLocalUtils.postCall();
            }
        }
    }

    private void doSaveProcessResultList(List<ProcessResult> processResultList,
                                         Map<String, Serializable> parameters, long elapsedTime) {
        // runNowsJob and run() both store current_user as a String, so the cast holds.
        String currentUser = (String)parameters.get("current_user");

        // An empty list saves nothing. A null list throws here, and run() catches that and records
        // it as errorMessage.
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }

    // Turns null into "" so map values never become the text "null".
    private <T> String convert2String(T t) {
        return t != null ? t.toString() : "";
    }
}
