/*
 * Starts the IUM listener on the host's event bus, publishes one user action event, stops the
 * listener, and checks the analytics row the event left for the current day and hour. The user
 * belongs to the enabled Jira group and the admin group, and the role ties that group to
 * jira-software. These memberships show up in the stored flags.
 */
package de.landevex.jira.addon.IUM.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.analytical.UserActionEvent;
import de.landevex.jira.addon.IUM.analytical.UserActionEventType;
import de.landevex.jira.addon.IUM.analytical.UserAnalytical;
import de.landevex.jira.addon.IUM.analytical.UserAnalyticalRepository;
import de.landevex.jira.addon.IUM.config.DAO;

import host.Host;
import host.InMemoryJira;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

class IUMListenerTest {
	private final Host host = Host.get();

	@Test
	void publishedUserActionEventEndsAsTheUsersRowOfTheHour() {
		host.reset();
		host.pluginSettings.createGlobalSettings().put(DAO.PREFIX + "ium_groups", "ium-jira,ium-jsm");
		host.jira.addRole("jira-software", 10, "ium-jira");
		host.jira.addUser("ann", "Ann", "ann@example.org", true);
		host.jira.join("ann", "ium-jira", InMemoryJira.ADMIN_GROUP);
		UserAnalyticalRepository repository = new UserAnalyticalRepository(host.activeObjects);
		IUMListener listener = new IUMListener(host.events, host.jira, repository);

		// afterPropertiesSet turns the static enabled flag on and destroy turns it off. destroy
		// runs in finally, so a failure cannot leave the flag set.
		listener.afterPropertiesSet();
		try {
			assertTrue(IUMListener.PLUGIN_ENABLED);
			host.events.publish(new UserActionEvent(host.jira.getUserByName("ann"), "ium-jira", UserActionEventType.USER_SLOT_REVOKED));
		} finally {
			listener.destroy();
		}
		assertFalse(IUMListener.PLUGIN_ENABLED);

		Date today = DateUtils.truncate(new Date(), Calendar.DATE);
		// A period from yesterday to tomorrow around today's midnight finds the row however its
		// date is stored.
		UserAnalytical[] rows = repository.getByPeriod(DateUtils.addDays(today, -1), DateUtils.addDays(today, 1));
		assertEquals(1, rows.length);
		UserAnalytical row = rows[0];
		assertEquals("ann", row.getUsername());
		// The row is keyed to the current hour, so a run that crosses an hour boundary could see a
		// different value.
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), row.getActionHour());
		// Flags in order: Jira 1, JSM 0, IUM Jira 1, IUM JSM 0, admin 1, banned 1 after the slot
		// revoked event, and job-banned 0.
		assertEquals("1 0 1 0 1 1 0", row.getJira() + " " + row.getJsm() + " " + row.getIumJira() + " " + row.getIumJsm() + " "
				+ row.getAdmin() + " " + row.getBanned() + " " + row.getJobBanned());
	}
}
