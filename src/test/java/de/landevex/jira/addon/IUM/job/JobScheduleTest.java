/*
 * Checks scheduling through the shared MonitorJobRunner. The licence job is configured, started
 * and stopped, and each other job's debug start runs it before its stop leaves it not working. The
 * sync service's restart passes a restart parameter, and the sync job over its free limit alerts
 * instead of copying users. Waits are bounded polls of the runner's last successful run, up to 250
 * tries of 20 ms, about five seconds.
 */
package de.landevex.jira.addon.IUM.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.model.IUMAlert;
import de.landevex.jira.addon.IUM.model.JobResult;

import java.io.Serializable;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/** Scheduling through MonitorJobRunnerImpl, and the sync job's free-version limit. */
class JobScheduleTest extends JobTestBase {

	@SuppressWarnings("unchecked")
	private static Map<String, String> config(jakarta.ws.rs.core.Response response) {
		// Controllers return their configuration as an untyped entity, which this casts to the
		// string map.
		return (Map<String, String>) response.getEntity();
	}

	@Test
	void licenceJobConfigStartScheduledRunAndStop() throws Exception {
		JIRA.addRole("jira-software", 50, "jira-software-users");
		JIRA.setLicenceLimit("jira-software", 50);
		set("queue_size", "40");
		JobLicenseController controller = new JobLicenseController(JIRA, JIRA, JIRA, POCKET, RUNNER, MESSAGES, RESULTS, TRIAL);
		// A start time one hour in the past, formatted as hour and minutes. Today's slot has
		// passed, so the next run is about 23 hours ahead.
		String anHourAgo = LocalTime.now().minusHours(1).format(DateTimeFormatter.ofPattern("H:mm"));
		controller.setCurrentConfig("24", anHourAgo);
		assertEquals(anHourAgo, config(controller.getCurrentConfig()).get("daily_starting_from"));

		// The service schedules the first run at the next starting time: nothing has run yet.
		assertTrue(new JobLicenseService(RUNNER, RESULTS, JIRA).start());
		Map<String, String> scheduled = config(controller.getCurrentConfig());
		assertEquals("true", scheduled.get("working"));
		// An empty string, not null, when nothing has run.
		assertEquals("", scheduled.get("lastRunForJob"));
		// More than 21 hours away means the run was put at tomorrow's start time, with margin to
		// spare.
		assertTrue(RUNNER.getNextRunDate(IUMLicenseJob.class).getTime() > System.currentTimeMillis() + 21 * 3600_000L);

		// /start runs it now, then every 24 hours.
		assertEquals("success", controller.startDebugJob().getEntity());
		for (int i = 0; i < 250 && RUNNER.getLastSuccessfulRunForJob(IUMLicenseJob.class) == null; i++) {
			Thread.sleep(20);
		}
		JobResult saved = RESULTS.findAll(0, 10)[0];
		assertEquals("LicenseJob", saved.getProcess());
		// Scheduled runs are stored under the plugin's user name, while run-now rows name the
		// logged-in admin.
		assertEquals("IUMPlugin", saved.getUserName());
		// After the run, the next one is scheduled in the future.
		assertTrue(RUNNER.getNextRunDate(IUMLicenseJob.class).after(new Date()));

		controller.stopDebugJob();
		assertEquals("false", config(controller.getCurrentConfig()).get("working"));
	}

	@Test
	void everyOtherJobRunsOnItsScheduleAfterStartUntilStop() throws Exception {
		JobSyncRestController sync = new JobSyncRestController(RUNNER, POCKET, RESULTS, JIRA, JIRA, TRIAL);
		JobWatchRestController watch = new JobWatchRestController(RUNNER, POCKET, RESULTS, JIRA, TRIAL);
		JobRestController cluster = new JobRestController(RUNNER, POCKET, RESULTS, JIRA, TRIAL);
		JobDailyRestController daily = new JobDailyRestController(RUNNER, POCKET, RESULTS, JIRA, JIRA, TRIAL);
		JobDailyEventRestController event = new JobDailyEventRestController(JIRA, RUNNER, RESULTS, POCKET, TRIAL, ALERTS);
		JobMembershipRestController membership = new JobMembershipRestController(RUNNER, POCKET, RESULTS, JIRA, JIRA, ALERTS, TRIAL);
		scheduled(IUMSyncJob.class, sync::startDebugJob, sync::stopDebugJob);
		scheduled(IUMWatcherJob.class, watch::startDebugJob, watch::stopDebugJob);
		scheduled(IUMClusterJob.class, cluster::startDebugJob, cluster::stopDebugJob);
		scheduled(IUMDailyJob.class, daily::startDebugJob, daily::stopDebugJob);
		scheduled(IUMDailyEventJob.class, event::startDebugJob, event::stopDebugJob);
		scheduled(IUMMembershipJob.class, membership::startDebugJob, membership::stopDebugJob);
	}

	/**
	 * Starts the job through its debug start and waits until the runner records a successful run,
	 * naming the job if it fails. It then stops the job and checks the runner no longer reports it
	 * working.
	 */
	private static void scheduled(Class<?> job, Supplier<jakarta.ws.rs.core.Response> start, Supplier<jakarta.ws.rs.core.Response> stop) throws InterruptedException {
		assertEquals("success", start.get().getEntity());
		for (int i = 0; i < 250 && RUNNER.getLastSuccessfulRunForJob(job) == null; i++) {
			Thread.sleep(20);
		}
		assertNotNull(RUNNER.getLastSuccessfulRunForJob(job), job.getSimpleName());
		assertEquals("success", stop.get().getEntity());
		assertFalse(RUNNER.isWorking(job));
	}

	@Test
	void syncServiceRestartReschedulesWithTheRestartFlag() {
		set("starting_from", LocalTime.now().minusHours(1).format(DateTimeFormatter.ofPattern("H:mm")));
		JobSyncService service = new JobSyncService(RUNNER, RESULTS, JIRA);

		assertTrue(service.restart());
		assertTrue(service.isWorking());
		// The restart flag reaches the job as a Boolean parameter.
		assertEquals(Boolean.TRUE, service.getJobDetails().getParameters().get("restart"));
		assertTrue(service.getNextRunDate().getTime() > System.currentTimeMillis() + 21 * 3600_000L);
	}

	@Test
	void syncJobOverTheFreeLimitRaisesAnAlertInsteadOfAddingUsers() throws Exception {
		// Eleven active users in the source group put the job over the free limit.
		for (int i = 0; i < 11; i++) {
			users(true, "src", "u" + i);
		}
		JIRA.addGroup("tgt");
		// Calls the job directly, without the runner, passing the source, target and current user
		// as parameters.
		Map<String, Serializable> parameters = new HashMap<>();
		parameters.put("source_software_groups", "src");
		parameters.put("target_software_group", "tgt");
		parameters.put("current_user", "admin");
		IUMSyncJob job = IUMSyncJob.getInstance();
		// The job is a singleton and needs its services injected before processing.
		job.injectService(TRIAL, POCKET, RESULTS);

		ProcessResult result = job.doProcessingJob(parameters).get(0);
		assertEquals(0, result.getUserCopied());
		assertEquals(0, JIRA.getUsersInGroupCount("tgt"));
		IUMAlert alert = ALERTS.getAdminActiveAlerts()[0];
		assertEquals(AlertType.ALERT_JOBSYNC.getValue(), alert.getType());
		// The result's error carries the same message as the alert.
		assertEquals(alert.getMessage(), result.getError());
	}
}
