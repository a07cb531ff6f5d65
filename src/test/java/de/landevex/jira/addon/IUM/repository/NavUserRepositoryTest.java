/*
 * Checks NavUserRepository on its own in-memory H2 database. Update keeps a single row per user
 * name, getOldestUsers orders the listed users by last access time within a limit, getAllByUsers
 * filters by name, and deleteBySession removes by the session pair. Each test begins from an empty
 * store because the static database outlives individual tests.
 */
package de.landevex.jira.addon.IUM.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.model.NavUser;

import host.H2ActiveObjects;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NavUserRepositoryTest {
	private static final H2ActiveObjects ao = new H2ActiveObjects("jdbc:h2:mem:navusers;DB_CLOSE_DELAY=-1;NON_KEYWORDS=DAY");
	private final NavUserRepository repository = new NavUserRepository(ao);

	@BeforeEach
	void clear() {
		ao.clear();
	}

	@Test
	void updateKeepsOneRowPerUserAndRefreshesCountAndTime() throws InterruptedException {
		NavUser created = repository.update(null, "as1", "s1", 1L, "alice");
		Date firstAccess = created.getLastAccessTime();
		// The pause gives the second update a later last-access time, so the after() check below
		// can hold.
		Thread.sleep(5);
		NavUser updated = repository.update(null, "as2", "s2", 7L, "alice");
		NavUser[] rows = repository.getByUserName("alice");
		assertEquals(1, rows.length);
		assertEquals(created.getID(), updated.getID());
		// The count is overwritten with the second call's 7, while the session id below keeps the
		// first call's "s1": updating an existing user refreshes count and time but not the
		// session.
		assertEquals(7L, rows[0].getRequestCount());
		assertEquals("s1", rows[0].getSessionId());
		assertTrue(rows[0].getLastAccessTime().after(firstAccess));
	}

	@Test
	void listedUsersAreFoundAndTheOldestComeFirstWithinTheLimit() throws InterruptedException {
		// Users are written as carol, alice, bob, with a pause after each, so carol has the oldest
		// access time.
		for (String name : new String[] {"carol", "alice", "bob"}) {
			repository.update(null, "as", "s-" + name, 1L, name);
			Thread.sleep(5);
		}
		// With a limit of 2, only the two oldest of the three listed names come back: carol, then
		// alice.
		NavUser[] oldest = repository.getOldestUsers(new String[] {"alice", "bob", "carol"}, 2);
		assertArrayEquals(new String[] {"carol", "alice"}, Arrays.stream(oldest).map(NavUser::getUserName).toArray());
		NavUser[] listed = repository.getAllByUsers(new String[] {"alice", "bob"});
		assertEquals(Set.of("alice", "bob"), Arrays.stream(listed).map(NavUser::getUserName).collect(Collectors.toSet()));
	}

	@Test
	void deleteBySessionRemovesOnlyThatSession() {
		repository.update(null, "as", "s1", 1L, "alice");
		repository.update(null, "as", "s2", 1L, "bob");
		// The pair ("as", "s1") matches only alice's row; the returned count is 1 and bob's row is
		// left.
		assertEquals(1, repository.deleteBySession("as", "s1"));
		assertEquals(1, repository.getAll().length);
	}
}
