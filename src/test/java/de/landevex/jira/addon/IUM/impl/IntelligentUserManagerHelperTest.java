/*
 * Exercises IntelligentUserManagerHelper against the in-memory host: granting seats from a pool
 * group into an enabled group up to the queue size, and listing inactive users in order. Each test
 * starts from a reset host with a pocket repository registered, the enabled and pool group names
 * stored in plugin settings, and five active users.
 */
package de.landevex.jira.addon.IUM.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.NavUser;
import de.landevex.jira.addon.IUM.repository.NavUserRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;

import host.Host;
import host.Registry;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class IntelligentUserManagerHelperTest {
	private final Host host = Host.get();

	@BeforeEach
	void seed() {
		host.reset();
		// The repository is registered for code that looks it up through Registry.
		Registry.register(new PocketRepository(host.activeObjects));
		// Keys carry DAO.PREFIX, as the plugin reads them.
		host.pluginSettings.createGlobalSettings().put(DAO.PREFIX + "ium_groups", "ium-jira");
		host.pluginSettings.createGlobalSettings().put(DAO.PREFIX + "ium_groups_disabled", "ium-jira-pool");
		for (String name : new String[] {"ann", "ben", "cid", "dan", "eve"}) {
			host.jira.addUser(name, name, name + "@example.org", true);
		}
	}

	@Test
	void enableUserFromGroupGrantsASeatUntilTheQueueIsFull() {
		// A queue size of 1 allows one seat in the enabled group.
		host.pluginSettings.createGlobalSettings().put(DAO.PREFIX + "queue_size", "1");
		// The enabled group starts empty, and both candidates are only in the pool.
		host.jira.addGroup("ium-jira");
		host.jira.join("ann", "ium-jira-pool");
		host.jira.join("ben", "ium-jira-pool");

		CurrentUser granted = IntelligentUserManagerHelper.enableUserFromGroup("ann", new MockHttpServletRequest());
		assertEquals("ann", granted.user.getUsername());
		assertTrue(host.jira.isUserInGroup("ann", "ium-jira"));

		// The only seat is taken, so the second request returns no user and reports the current
		// count of 1 instead.
		CurrentUser refused = IntelligentUserManagerHelper.enableUserFromGroup("ben", new MockHttpServletRequest());
		assertNull(refused.user);
		assertEquals(1, refused.noOfUsers);
		assertFalse(host.jira.isUserInGroup("ben", "ium-jira"));
	}

	@Test
	void inactiveUsersAreNeverSeenThenOldestAndOnlyBeforeRefTS() {
		long now = System.currentTimeMillis();
		NavUserRepository navUsers = new NavUserRepository(host.activeObjects);
		// Last access two hours ago, one hour ago and now. The user without a row counts as never
		// seen.
		seen(navUsers, "ben", now - TimeUnit.HOURS.toMillis(2));
		seen(navUsers, "cid", now - TimeUnit.HOURS.toMillis(1));
		seen(navUsers, "dan", now);
		for (String name : new String[] {"ann", "ben", "cid", "dan", "eve"}) {
			host.jira.join(name, "ium-jira");
		}
		// eve holds a seat without being in the pool, so she is never among them.
		for (String name : new String[] {"ann", "ben", "cid", "dan"}) {
			host.jira.join(name, "ium-jira-pool");
		}
		// Cut-off half an hour back: the user seen now is after it and is not inactive.
		long refTS = now - TimeUnit.MINUTES.toMillis(30);

		// The never-seen user comes first, then the rest from oldest access. The last argument
		// caps the list, so 2 keeps only the first two.
		assertEquals(List.of("ann", "ben", "cid"),
				IntelligentUserManagerHelper.getInactiveUsers4EnabledGroups("ium-jira", "ium-jira-pool", refTS, 0, 10));
		assertEquals(List.of("ann", "ben"),
				IntelligentUserManagerHelper.getInactiveUsers4EnabledGroups("ium-jira", "ium-jira-pool", refTS, 0, 2));
	}

	private static void seen(NavUserRepository navUsers, String name, long time) {
		// Creates a NavUser row with a session name unique to each user. The row's last access
		// time is then overwritten and saved, so it carries the chosen time.
		NavUser row = navUsers.update(null, "as", "s-" + name, 1L, name);
		row.setLastAccessTime(new Date(time));
		row.save();
	}
}
