/*
 * Drives each job controller's run-now path end to end: start a run, poll its check endpoint until
 * a result list appears, then assert the counts in that result and the change it made to the
 * in-memory Jira or the repositories. JobTestBase resets the shared host before each test, so
 * every test seeds its own groups, users and settings. Stored results are read back through the
 * latest-results endpoints to check each run's process name and user.
 */
package de.landevex.jira.addon.IUM.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.web.session.currentusers.JiraUserSession;

import de.landevex.jira.addon.IUM.analytical.LicenseTier;
import de.landevex.jira.addon.IUM.analytical.LicenseTierDTO;
import de.landevex.jira.addon.IUM.analytical.UserAnalytical;
import de.landevex.jira.addon.IUM.impl.IUMHelperCacheService;
import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.model.JobMessageDTO;
import de.landevex.jira.addon.IUM.repository.NavUserRepository;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;

import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Each controller's /runnow, /jobcheck and /jobresults, with the run's effect on Jira or the database. */
class JobRunNowTest extends JobTestBase {
	/**
	 * Today at midnight, the day under which tier rows are stored and read.
	 */
	private static final Date TODAY = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);

	/**
	 * Sets the enabled group, its pool and the queue sizes, which are given as one comma-separated
	 * value.
	 */
	private static void pairs(String queueSizes) {
		set("ium_groups", "jira-ium");
		set("ium_groups_disabled", "jira-pool");
		set("queue_size", queueSizes);
	}

	private static long alerts(AlertType type) {
		// Compares the stored int type with the enum's value and counts the matches among active
		// admin alerts.
		return Arrays.stream(ALERTS.getAdminActiveAlerts()).filter(a -> a.getType() == type.getValue()).count();
	}

	@Test
	void syncCopiesActiveSourceUsersAndRemovesOthers() throws Exception {
		// Two active users and one inactive user in the source group. The target starts with one
		// user who is not in the source.
		users(true, "src", "a", "b");
		users(false, "src", "c");
		users(true, "tgt", "d");
		set("sync_software_src_groups", "src");
		set("sync_software_target_groups", "tgt");
		JobSyncRestController controller = new JobSyncRestController(RUNNER, POCKET, RESULTS, JIRA, JIRA, TRIAL);

		controller.runNowsJob();
		// The run counts from its start: jobcheck waits for it, and a second run-now starts nothing.
		assertEquals("{\"message\":\"processing\"}", controller.runNowsCheckJob().getEntity());
		// This call comes while the first run is still processing, so it starts nothing.
		controller.runNowsJob();
		List<ProcessResult> results = done(controller::runNowsCheckJob);
		// Every result of the run was also stored as a row for the latest-results endpoint.
		assertEquals(results.size(), rows(controller.getLatestJobResults()).size());
		ProcessResult result = results.get(0);
		// Only the two active source users are copied, and the target's own user is removed.
		assertEquals(2, result.getUserCopied());
		assertEquals(1, result.getUserRemoved());
		assertEquals(Set.of("a", "b"), Set.copyOf(JIRA.getUserNamesInGroup("tgt")));
		assertEquals("SyncJob", rows(controller.getLatestJobResults()).get(0).getProcess());
		// The stored row names the admin that JobTestBase logs in.
		assertEquals("admin", rows(controller.getLatestJobResults()).get(0).getUserName());
		assertEquals("SyncJob", rows(controller.getTestJobResults("SyncJob")).get(0).getProcess());
		// Filtering by another process name gives an empty list, not null.
		assertEquals(List.of(), rows(controller.getTestJobResults("LevelJob")));
		// The service reads the same stored rows that the controller does.
		assertEquals("SyncJob", new JobSyncService(RUNNER, RESULTS, JIRA).findLatest(0, 10).get(0).getProcess());
	}

	@Test
	void watcherTrimsTheGroupOverItsThreshold() throws Exception {
		users(true, "jira-ium", "u1", "u2", "u3");
		users(true, "jira-pool", "u1", "u2", "u3");
		// u3 gets a NavUser row, while u1 and u2 have none.
		new NavUserRepository(HOST.activeObjects).update(null, "a", "s", 1L, "u3");
		pairs("2");
		// A second enabled group with no pool paired to it is passed over.
		set("ium_groups", "jira-ium,jsm-ium");
		set("watcher_jira_removal_count", "2");
		JobWatchRestController controller = new JobWatchRestController(RUNNER, POCKET, RESULTS, JIRA, TRIAL);

		controller.runNowsJob();
		// Queue size 2 with three seated users and a removal count of 2: the two users without a
		// NavUser row are removed and u3 keeps its seat.
		assertEquals(2, done(controller::runNowsCheckJob).get(0).getUserRemoved());
		assertEquals(List.of("u3"), List.copyOf(JIRA.getUserNamesInGroup("jira-ium")));
		// A removed user is placed in the helper cache's removal cache.
		assertNotNull(IUMHelperCacheService.getInstance().takeUserFromRemovalCache("u1"));
		assertEquals("LevelJob", rows(controller.getLatestJobResults()).get(0).getProcess());
	}

	@Test
	void clusterJobTakesTheSeatsOfInactivePoolUsers() throws Exception {
		// The first user is in the pool and never seen. The second has a NavUser row. The third
		// holds a seat without being in the pool.
		users(true, "jira-ium", "old", "seen", "nopool");
		users(true, "jira-pool", "old", "seen");
		new NavUserRepository(HOST.activeObjects).update(null, "a", "s", 1L, "seen");
		pairs("10");
		JobRestController controller = new JobRestController(RUNNER, POCKET, RESULTS, JIRA, TRIAL);

		controller.runNowsJob();
		// Only the never-seen pool user loses a seat: the second has activity and the third is not
		// in the pool.
		assertEquals(1, done(controller::runNowsCheckJob).get(0).getUserRemoved());
		assertEquals(Set.of("seen", "nopool"), Set.copyOf(JIRA.getUserNamesInGroup("jira-ium")));
		assertEquals("ClusterJob", rows(controller.getLatestJobResults()).get(0).getProcess());

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteUser("seen");
		// getSession() creates the session before the interaction is recorded, so the tracker has
		// a session id to report.
		request.getSession();
		LandevexUserSessionTracker.recordInteraction(request);
		@SuppressWarnings("unchecked")
		List<JiraUserSession> sessions = (List<JiraUserSession>) controller.getUserSession().getEntity();
		// The controller's session list must include the tracked session under that user.
		assertTrue(sessions.stream().anyMatch(s -> s.getId().equals(request.getSession().getId()) && "seen".equals(s.getUserName())));
	}

	@Test
	void dailyJobStoresTodaysLicenceTiers() throws Exception {
		// Licence tiers come from the roles' seat counts (50 and 20) and the queue sizes (40 and
		// 5), and are read back in that order from today's row.
		JIRA.addRole("jira-software", 50, "jira-software-users");
		JIRA.addRole("jira-servicedesk", 20, "jsm-users");
		set("queue_size", "40,5");
		JobDailyRestController controller = new JobDailyRestController(RUNNER, POCKET, RESULTS, JIRA, JIRA, TRIAL);

		controller.runNowsJob();
		done(controller::runNowsCheckJob);
		LicenseTier tier = TIERS.getByDay(TODAY);
		assertEquals(List.of(50, 20, 40, 5), List.of(tier.getJiraLicenseTier(), tier.getJsmLicenseTier(), tier.getIumJiraLicenseTier(), tier.getIumJsmLicenseTier()));
		assertEquals("DailyJob", rows(controller.getLatestJobResults()).get(0).getProcess());
	}

	@Test
	void dailyEventJobStoresTodaysUserTiersAndAlertsOnce() throws Exception {
		// u1 is active in JIRA and IUM_JIRA, u2 in JIRA, and u3 in JSM. A licence tier of 1 is
		// saved for today before the job runs.
		ACTIVITY.upsert("u1", new Date(), Set.of(UserAnalytical.JIRA, UserAnalytical.IUM_JIRA));
		ACTIVITY.upsert("u2", new Date(), Set.of(UserAnalytical.JIRA));
		ACTIVITY.upsert("u3", new Date(), Set.of(UserAnalytical.JSM));
		LicenseTierDTO licence = new LicenseTierDTO(TODAY);
		licence.setJiraLicenseTier(1);
		TIERS.saveOrUpdate(licence);
		JobDailyEventRestController controller = new JobDailyEventRestController(JIRA, RUNNER, RESULTS, POCKET, TRIAL, ALERTS);

		// The two runs show that running again on the same day leaves the tiers as they were and
		// raises the alert only once.
		for (int run = 0; run < 2; run++) {
			controller.runNowsJob();
			done(controller::runNowCheckJob);
			// /clean after a finished run: always 500, with the run's error message (none here)
			Response clean = controller.doClean();
			assertEquals(500, clean.getStatus());
			assertNull(clean.getEntity());
		}
		LicenseTier tier = TIERS.getByDay(TODAY);
		// u1 and u2 give JIRA 2, u3 gives JSM 1, u1 gives IUM_JIRA 1, and IUM_JSM stays 0. The
		// licence tier of 1 saved earlier survives the job's writes.
		assertEquals(List.of(2, 1, 1, 0, 1), List.of(tier.getJiraUserTier(), tier.getJsmUserTier(), tier.getIumJiraUserTier(), tier.getIumJsmUserTier(), tier.getJiraLicenseTier()));
		assertEquals(1, alerts(AlertType.ALERT_LICENSE_TIER));
		// Each run stored one row.
		assertEquals(2, rows(controller.getLatestJobResults()).size());
	}

	@Test
	void membershipJobCompletesThePoolAndAlertsOverTheQueueSize() throws Exception {
		// a and b are active in the enabled group and c is inactive. Only a is in the pool, and
		// the queue size is 1.
		users(true, "jira-ium", "a", "b");
		users(false, "jira-ium", "c");
		users(true, "jira-pool", "a");
		pairs("1");
		JobMembershipRestController controller = new JobMembershipRestController(RUNNER, POCKET, RESULTS, JIRA, JIRA, ALERTS, TRIAL);

		controller.runNowsJob();
		// b is copied into the pool. c is inactive and is not copied.
		assertEquals(1, done(controller::runNowsCheckJob).get(0).getUserCopied());
		assertEquals(Set.of("a", "b"), Set.copyOf(JIRA.getUserNamesInGroup("jira-pool")));
		// Two pool members against a queue size of 1 raise one membership alert.
		assertEquals(1, alerts(AlertType.ALERT_MEMBERSHIP));
		assertEquals("MembershipJob", rows(controller.getLatestJobResults()).get(0).getProcess());
	}

	@Test
	void licenceJobStoresItsMessageAsNotification() throws Exception {
		// 50 licensed seats, one user and a queue size of 40 give 50 - 40 = 10 seats to adjust.
		JIRA.addRole("jira-software", 50, "jira-software-users");
		users(true, "jira-software-users", "u1");
		JIRA.setLicenceLimit("jira-software", 50);
		set("queue_size", "40");
		JobLicenseController controller = new JobLicenseController(JIRA, JIRA, JIRA, POCKET, RUNNER, MESSAGES, RESULTS, TRIAL);

		controller.runNowsJob();
		ProcessResult result = done(controller::runNowsCheckJob).get(0);
		assertEquals(10, result.getAdjustSeats());
		assertEquals("jira-software: licence user limit 50, users 1, queue size 40", result.getMessage());
		// The run's result is stored in the results repository, while this controller's
		// latest-results endpoint returns job messages.
		assertEquals("LicenseJob", RESULTS.findAll(0, 10)[0].getProcess());
		@SuppressWarnings("unchecked")
		JobMessageDTO message = ((List<JobMessageDTO>) controller.getLatestJobResults().getEntity()).get(0);
		assertEquals(MessageType.MESSAGE_TYPE_LICENSE_FREE.name(), message.getMessageType());
		JobMessageDTO notification = (JobMessageDTO) controller.getLatestNotification().getEntity();
		assertEquals(result.getMessage(), notification.getMessage());

		// After this call with the notification's ID, the endpoint returns no notification.
		controller.getLatestNotification(notification.getID());
		assertNull(controller.getLatestNotification().getEntity());
	}
}
