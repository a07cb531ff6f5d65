/*
 * Calls IUMAlertResource directly as an administrator, with three saved alerts: two of type
 * ALERT_JOBSYNC and one of ALERT_MEMBERSHIP. getAdminAlert returns one message per type, and the
 * sync message it keeps is the later one. dismissAdminAlert returns the same two messages, and
 * after it getAdminAlert gives an empty map.
 */
package de.landevex.jira.addon.IUM.side;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.model.IUMAlertDTO;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import host.Host;
import host.InMemoryJira;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Called as a class: the @LicensedOnly check is the host's, in front of it. */
class IUMAlertResourceTest {

	@Test
	void alertsOneMessagePerTypeUntilDismissed() {
		Host host = Host.get();
		host.reset();
		host.jira.addUser("admin", "Admin", "admin@example.org", true);
		// Membership in the host's admin group makes the logged-in user an administrator for the
		// resource.
		host.jira.join("admin", InMemoryJira.ADMIN_GROUP);
		host.jira.setLoggedInUser(host.jira.getUserByName("admin"));
		IUMAlertRepository repository = new IUMAlertRepository(host.activeObjects);
		repository.save(new IUMAlertDTO(AlertType.ALERT_JOBSYNC, "sync 1", "admin", "g"));
		repository.save(new IUMAlertDTO(AlertType.ALERT_JOBSYNC, "sync 2", "admin", "g"));
		repository.save(new IUMAlertDTO(AlertType.ALERT_MEMBERSHIP, "membership", "admin", "g"));
		// The resource and HelperTrialProcessing share one repository, so both see the three saved
		// alerts.
		IUMAlertResource resource = new IUMAlertResource(repository, new HelperTrialProcessing(repository, host.jira));

		List<?> messages = (List<?>) ((Map<?, ?>) resource.getAdminAlert().getEntity()).get("messages");
		assertEquals(2, messages.size());
		// containsAll checks the two messages without relying on their order.
		assertTrue(messages.containsAll(List.of("sync 2", "membership")));

		assertEquals(2, ((List<?>) ((Map<?, ?>) resource.dismissAdminAlert().getEntity()).get("messages")).size());
		// After dismissal the entity is an empty map, with no "messages" key at all.
		assertEquals(Map.of(), resource.getAdminAlert().getEntity());
	}
}
