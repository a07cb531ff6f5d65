/*
 * Exposes admin-only JSON endpoints under /ljob that manage the license job class IUMLicenseJob
 * through MonitorJobRunner: reading and updating its repeat interval and start setting, scheduling
 * and unscheduling it, and reporting scheduler details. The /runnow endpoint runs the job at once
 * on a background LocalThread held in a static field, and /jobcheck polls that same thread for its
 * state, error message or result list. When a background run finishes, doSaveProcessResultList
 * stores one job result per process result and, for LicenseJob results, one combined job message.
 * The /jobresults and /notification endpoints read those stored messages and mark them read.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.JobMessage;
import de.landevex.jira.addon.IUM.model.JobMessageDTO;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobMessageRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Every endpoint here requires an admin caller and passes an XSRF check before it runs.
 */
@RequiresXsrfCheck
@Path("/ljob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})

@Produces({MediaType.APPLICATION_JSON})
@Component
@AdminOnly
public class JobLicenseController {

    private static final Logger LOG = LoggerFactory.getLogger(JobLicenseController.class);

    // Set in the constructor but handed to the job singleton only by /runnow runs, never by
    // /start.
    @ComponentImport
    private JiraLicenseManager jiraLicenseManager;

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    @ComponentImport
    private final ApplicationRoleManager applicationRoleManager;
    private final MonitorJobRunner monitorJobRunner;
    private final JobMessageRepository jobMessageRepository;

    private final JobResultRepository jobResultRepository;
    private final HelperTrialProcessing helperTrialProcessing;
    private final PocketRepository pocketRepository;

    @Inject
    public JobLicenseController(final JiraAuthenticationContext jiraAuthenticationContext,
                                final JiraLicenseManager jiraLicenseManager,
                                final ApplicationRoleManager applicationRoleManager,
                                final PocketRepository pocketRepository,
                                final MonitorJobRunner monitorJobRunner,
                                final JobMessageRepository jobMessageRepository,
                                final JobResultRepository jobResultRepository,
                                final HelperTrialProcessing helperTrialProcessing) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.applicationRoleManager = applicationRoleManager;
        this.monitorJobRunner = monitorJobRunner;
        this.jobMessageRepository = jobMessageRepository;
        this.jiraLicenseManager = jiraLicenseManager;
        this.jobResultRepository = jobResultRepository;
        this.helperTrialProcessing = helperTrialProcessing;
        this.pocketRepository = pocketRepository;
    }

    @Path("/config")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCurrentConfig() {
        // Values from DAO go in as returned, so the response is a flat JSON object of string keys
        // and values.
        Map<String, String> map = new HashMap<>();
        map.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
        map.put("daily_starting_from", DAO.getDailyStartingFrom());
        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMLicenseJob.class)));
        // The details entry is added only when the runner has details for the job class; the
        // lookup is made a second time to read them.
        if (this.monitorJobRunner.getJobDetails(IUMLicenseJob.class) != null) {
            map.put("jobDetails", this.monitorJobRunner.getJobDetails(IUMLicenseJob.class).toString());
        }
        final List<JobDetails> details = this.monitorJobRunner.getJobsByJobRunnerKey(IUMLicenseJob.class);
        if (details != null) {
            // Each entry for the job's runner key gets its own indexed key, e.g. two entries give
            // jobDetails0 and jobDetails1.
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails" + i, details.get(i).toString());
            }
        }
        // Run dates are added only while isWorking reports true for the job; before its first run
        // the scheduler has no run details, which give "".
        if (this.monitorJobRunner.isWorking(IUMLicenseJob.class)) {
            map.put("lastRunForJob", Objects.toString(this.monitorJobRunner.getLastRunForJob(IUMLicenseJob.class), ""));
            map.put("lastSuccessfulRunForJob", Objects.toString(this.monitorJobRunner.getLastSuccessfulRunForJob(IUMLicenseJob.class), ""));
            map.put("nextRunDate", Objects.toString(this.monitorJobRunner.getNextRunDate(IUMLicenseJob.class), ""));
        }
        return Response.ok(map).build();
    }

    @Path("/config")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response setCurrentConfig(@QueryParam("repeat_interval") final String repeatInterval,
                                     @QueryParam("starting_from") final String startingFrom) {
        // Both values are written before the config is read back, so the response shows what was
        // stored; an omitted query parameter arrives as null and is passed on as is.
        DAO.updateDailyRepeatInterval(repeatInterval);
        DAO.updateDailyStartingFrom(startingFrom);
        return getCurrentConfig();
    }


    @Path("/start")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response startDebugJob() {
        try {
            // Any existing schedule for the job class is removed before the new one is made, so
            // /start can be called again to restart it.
            monitorJobRunner.doUnSchedule(IUMLicenseJob.class);
            // The singleton gets these three services before the scheduler can run it; the license
            // and role managers are not injected on this path.
            IUMLicenseJob.getInstance().injectService(this.helperTrialProcessing, this.pocketRepository, this.jobResultRepository);
            // Scheduled with data from createFakeIUMLicenseJobData, whereas
            // JobLicenseService.start uses createIUMLicenseJobData.
            final String jobKey = monitorJobRunner.doSchedule(
                    JobDataUtils.createFakeIUMLicenseJobData()
                    , IUMLicenseJob.getInstance());
            if (LOG.isDebugEnabled()) {
                LOG.debug("jobKey= " + jobKey);
            }
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            // A scheduler failure becomes a 400 whose body is the exception message.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @Path("/stop")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response stopDebugJob() {
        try {
            monitorJobRunner.doUnSchedule(IUMLicenseJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    // Shared by all requests to this class: /runnow replaces it and /jobcheck reads it, so the
    // last finished run's results or error stay readable until the next /runnow.
    private static LocalThread localThread = null;

    @Path("/runnow")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public synchronized Response runNowsJob() {
        // A run already in progress gets the same processing reply as a fresh start, so the caller
        // polls /jobcheck in both cases.
        if ((localThread != null) && (localThread.isWorking)) {
            final String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        } else {
            try {
                final Map<String, Serializable> parameters = new HashMap<>();
                parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
                parameters.put("daily_starting_from", DAO.getDailyStartingFrom());
                // Without a logged-in user the name IUMPlugin is recorded as the user of the run
                // and its saved results.
                final String currentUser = (jiraAuthenticationContext.getLoggedInUser() != null) ? jiraAuthenticationContext.getLoggedInUser().getUsername() : "IUMPlugin";
                parameters.put("current_user", currentUser);
                // The new thread replaces the previous one, dropping that run's results and error.
                localThread = new LocalThread(currentUser, parameters);
                localThread.start();
                final String response = "{\"message\":\"processing\"}";
                return Response.ok(response).build();
            } catch (Exception e) {
                final Map<String, String> response = Collections.singletonMap("message", e.getMessage());
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }
        }
    }

    @Path("/jobcheck")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response runNowsCheckJob() {
        // States are checked in order: never started, still running, finished with an error,
        // finished with results.
        if (localThread == null) {
            final String response = "{\"message\":\"not stating\"}";
            return Response.ok(response).build();
        } else if (localThread.isWorking) {
            final String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        } else {
            try {
                // An error takes precedence: if saving fails after the job returned,
                // processResultList is already set but the error is what gets reported.
                if (localThread.errorMessage != null) {
                    final Map<String, String> response = Collections.singletonMap("message", localThread.errorMessage);
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
                } else {
                    return Response.ok(localThread.processResultList).build();
                }
            } catch (Exception e) {
                final Map<String, String> response = Collections.singletonMap("message", e.getMessage());
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }
        }
    }

    @Path("/jobresults")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLatestJobResults() {
        if (jobMessageRepository == null) {
            final String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        } else {
            // Reads with idx 0 and count 10, the same arguments findAll takes in
            // JobLicenseService.findLatest, and maps each row to a DTO.
            final List<JobMessageDTO> jobMessageDTOList =
                    Arrays.stream(this.jobMessageRepository.findAll(0, 10))
                            .map(jobMessage -> JobMessageDTO.fromAO(jobMessage))
                            .collect(Collectors.toList());
            return Response.ok(jobMessageDTOList).build();
        }
    }


    @Path("/notification")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLatestNotification() {
        if (jobMessageRepository == null) {
            final String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        } else {
            // The cutoff is the current time minus 24 hours, e.g. a request at 10:00 passes 10:00
            // of the previous day to getLatestMessage.
            final Date date = DateUtils.addHours(new Date(), -24);
            final Optional<JobMessage> jobMessage =
                    Arrays.stream(this.jobMessageRepository.getLatestMessage(date)).findFirst();
            if (jobMessage.isPresent()) {
                return Response.ok(JobMessageDTO.fromAO(jobMessage.get())).build();
            }
            // With no matching message the reply is a 200 with an empty body, not an error.
            return Response.ok().build();
        }
    }


    @Path("/notification/{id}")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLatestNotification(@PathParam("id") final long id) {
        if (jobMessageRepository == null) {
            final String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        } else {
            jobMessageRepository.markReadMessage(id);
            return Response.ok().build();
        }
    }


    // A non-static inner class, so run() can reach the controller's services and
    // doSaveProcessResultList. Request threads read processResultList and errorMessage only after
    // seeing isWorking false; both are written before the volatile write of false in finally, so
    // that read makes them visible.
    class LocalThread extends Thread {
        Map<String, Serializable> parameters;
        String currentUser;
        List<ProcessResult> processResultList = null;
        String errorMessage;
        volatile boolean isWorking;

        public LocalThread(final String currentUser, final Map<String,
                Serializable> parameters) {
            this.parameters = parameters;
            this.currentUser = currentUser;
            this.isWorking = true;
            this.errorMessage = null;
        }

        @Override
        public void run() {
            try {
                // preCall here and postCall in finally bracket the work so Jira's thread-local
                // state is set up for this non-request thread and cleared afterwards.
                JiraThreadLocalUtils.preCall();
                final long startTime = System.currentTimeMillis();
                // Already set by the constructor, so /runnow and /jobcheck see the run before it
                // gets here.
                this.isWorking = true;

                // All injections repeat on each run because the job is a shared singleton; this
                // run also supplies the license and role managers that /start does not.
                IUMLicenseJob.getInstance().injectService(helperTrialProcessing, pocketRepository, jobResultRepository);
                IUMLicenseJob.getInstance().injectService(jiraLicenseManager);
                IUMLicenseJob.getInstance().injectService(applicationRoleManager);
                final List<ProcessResult> processResultList = IUMLicenseJob.getInstance().doProcessingJob(parameters);

                final long stopTime = System.currentTimeMillis();
                // elapsedTime spans the injections and doProcessingJob but not the saving that
                // follows.
                final long elapsedTime = stopTime - startTime;

                // Assigned before saving, so the results stay in the thread even if saving throws.
                this.processResultList = processResultList;
                doSaveProcessResultList(processResultList, parameters, elapsedTime);
            } catch (final Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    // An exception may have a null message; toString then gives at least its class
                    // name, so a failed run leaves errorMessage set.
                    this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                } catch (final Exception ex) {
                    LOG.error("Exception: " + ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                }
            } finally {
                // Cleared in finally so a failed run also stops reporting processing.
                this.isWorking = false;
                JiraThreadLocalUtils.postCall();
            }
        }
    }

    // Stores one job result per process result, then, if any result's process is LicenseJob
    // (ignoring case), one job message whose text joins those results' messages with semicolons,
    // e.g. messages A and B give A;B.
    private void doSaveProcessResultList(final List<ProcessResult> processResultList, final Map<String, Serializable> parameters, final long elapsedTime) {

        final String currentUser = (String) parameters.get("current_user");
        for (final ProcessResult processResult : processResultList) {
            this.jobResultRepository.save(
                    JobResultDTO.createJobResult(processResult, currentUser, elapsedTime)
            );
        }
        final List<String> bodies = new ArrayList<>();
        for (final ProcessResult processResult : processResultList) {
            if (!"LicenseJob".equalsIgnoreCase(processResult.getProcess())) {
                continue;
            }
            bodies.add(processResult.getMessage());
        }
        if (bodies.size() > 0) {
            // The message type depends on whether the free version is active.
            final MessageType messageType = ConditionEvaluatorImpl.isFreeVersion() ? MessageType.MESSAGE_TYPE_LICENSE_FREE :
                    MessageType.MESSAGE_TYPE_LICENSE;
            // The message's other fields come from the first result of the whole list, which need
            // not be a LicenseJob result; its text is then replaced by the joined bodies.
            final JobMessageDTO jobMessageDTO = JobMessageDTO.createJobMessage(processResultList.get(0),
                    messageType, currentUser, elapsedTime);
            jobMessageDTO.setMessage(String.join(";", bodies));
            this.jobMessageRepository.save(jobMessageDTO);
        }

    }

}
