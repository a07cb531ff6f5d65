/*
 * Holds one host and one set of repositories over its database, built once as statics and shared
 * by all job tests, and wires them into the runner the controllers receive. Before each test the
 * host is reset, the repositories looked up through Registry are registered again, and an active
 * admin is created and logged in. The helpers write plugin settings, add users to groups, poll a
 * job check endpoint until its result list appears, and cast latest-results entities.
 */
package de.landevex.jira.addon.IUM.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.landevex.jira.addon.IUM.analytical.LicenseTierRepository;
import de.landevex.jira.addon.IUM.analytical.UserAnalyticalRepository;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.repository.JobMessageRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import host.Host;
import host.InMemoryJira;
import host.Registry;

import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;

/** The host services and the repositories over its database, as the controllers get them. */
abstract class JobTestBase {
	static final Host HOST = Host.get();
	static final InMemoryJira JIRA = HOST.jira;
	static final JobResultRepository RESULTS = new JobResultRepository(HOST.activeObjects);
	static final PocketRepository POCKET = new PocketRepository(HOST.activeObjects);
	static final IUMAlertRepository ALERTS = new IUMAlertRepository(HOST.activeObjects);
	static final LicenseTierRepository TIERS = new LicenseTierRepository(HOST.activeObjects);
	static final UserAnalyticalRepository ACTIVITY = new UserAnalyticalRepository(HOST.activeObjects);
	static final JobMessageRepository MESSAGES = new JobMessageRepository(HOST.activeObjects);
	static final HelperTrialProcessing TRIAL = new HelperTrialProcessing(ALERTS, JIRA);
	/**
	 * The scheduler fills both scheduler arguments, and run times come from the calculator over
	 * the host properties.
	 */
	static final MonitorJobRunner RUNNER = new MonitorJobRunnerImpl(HOST.scheduler, HOST.scheduler, RESULTS, new IUMRunTimeCalculator(HOST.properties));

	@BeforeEach
	void resetHost() {
		HOST.reset();
		// Registered again after each reset.
		List.of(POCKET, ALERTS, TIERS, ACTIVITY).forEach(Registry::register);
		// Run-now result rows name this logged-in user.
		JIRA.setLoggedInUser(JIRA.addUser("admin", "Admin", "admin@example.org", true));
	}

	static void set(String key, String value) {
		// Keys carry DAO.PREFIX, as the plugin reads them.
		HOST.pluginSettings.createGlobalSettings().put(DAO.PREFIX + key, value);
	}

	static void users(boolean active, String group, String... names) {
		for (String name : names) {
			// Each name serves as both user name and display name and joins the given group.
			JIRA.addUser(name, name, name + "@example.org", active);
			JIRA.join(name, group);
		}
	}

	/** Polls /jobcheck until the run's result list is there. */
	@SuppressWarnings("unchecked")
	static List<ProcessResult> done(Supplier<Response> jobcheck) throws InterruptedException {
		// Up to 500 polls of 20 ms, about ten seconds, before the run counts as unfinished.
		for (int i = 0; i < 500; i++) {
			Response response = jobcheck.get();
			// Any status other than 200 fails at once, with the entity as the message.
			assertEquals(200, response.getStatus(), String.valueOf(response.getEntity()));
			// While the run is going, the entity is a message such as processing. A list means the
			// run finished.
			if (response.getEntity() instanceof List) {
				return (List<ProcessResult>) response.getEntity();
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the run did not finish");
	}

	@SuppressWarnings("unchecked")
	static List<JobResultDTO> rows(Response jobresults) {
		return (List<JobResultDTO>) jobresults.getEntity();
	}
}
