/*
 * Calls IUMRest methods directly as a logged-in administrator on a reset host with a
 * PocketRepository in the Registry. The tests cover the side licence details when no valid licence
 * is held, the per-group and per-user NavUser text views, the interval settings and the
 * notify-activity setting. Requests are built as dynamic proxies that answer only one getParameter
 * name.
 */
package de.landevex.jira.addon.IUM.side;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.NavUser;
import de.landevex.jira.addon.IUM.repository.NavUserRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;

import host.Host;
import host.InMemoryJira;
import host.Registry;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Called as a class: the @LicensedOnly check is the host's, in front of it. */
class IUMRestTest {
	private final Host host = Host.get();
	/**
	 * Rebuilt in seed for each test after the host is reset.
	 */
	private IUMRest rest;

	@BeforeEach
	void seed() {
		host.reset();
		Registry.register(new PocketRepository(host.activeObjects));
		host.jira.addUser("admin", "Admin", "admin@example.org", true);
		host.jira.join("admin", InMemoryJira.ADMIN_GROUP);
		host.jira.setLoggedInUser(host.jira.getUserByName("admin"));
		rest = new IUMRest(host.jira, host.jira, host.jira, host.jira);
	}

	private static HttpServletRequest request(String name, String value) {
		// The proxy returns the value only for getParameter with the given name and null for every
		// other call, so a call to a method with a primitive return type would throw when
		// unboxing.
		return (HttpServletRequest) Proxy.newProxyInstance(IUMRestTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> method.getName().equals("getParameter") && name.equals(args[0]) ? value : null);
	}

	@Test
	void sideLicenseWithoutLicenceGivesStatusOnly() {
		// A licence text that does not verify as a licence leaves the status at LICENSE_NONE.
		host.pluginSettings.createGlobalSettings().put(DAO.PREFIX + "side_license", "some-licence-text");
		LicenseDetails details = (LicenseDetails) rest.getSideLicenseDetails(null).getEntity();
		assertEquals(VerifyMessage.License_Result.LICENSE_NONE, details.getStatus());
		assertEquals(null, details.getDueDate());
		// Without a valid licence, the licence text comes back empty and the due date null.
		assertEquals("", details.getLicense());
	}

	@Test
	void viewListsNeverSeenMembersFirstAndUsernameListsTheRow() {
		host.jira.addUser("alice", "Alice", "alice@example.org", true);
		host.jira.addUser("bob", "Bob", "bob@example.org", true);
		host.jira.join("alice", "ium-jira");
		host.jira.join("bob", "ium-jira");
		// Only bob gets a NavUser row; alice is a member who has never been seen.
		NavUser bob = new NavUserRepository(host.activeObjects).update(null, "as", "s", 3L, "bob");

		List<?> view = (List<?>) rest.getUserAction4Group(request("group", "ium-jira")).getEntity();
		assertEquals(2, view.size());
		// alice has no row, so she is shown with date N/A and listed first; the double space
		// before "date" is part of the format.
		assertEquals("User alice - Group ium-jira,  date N/A", view.get(0));
		// The date is only checked to start with 20, so the test does not depend on the exact time
		// of the update.
		assertTrue(((String) view.get(1)).startsWith("User bob - Group ium-jira,  date 20"));

		List<?> rows = (List<?>) rest.getNavUserForUser(request("username", "bob")).getEntity();
		assertEquals(1, rows.size());
		// The per-user line carries the NavUser ID returned by the update above.
		assertTrue(((String) rows.get(0)).startsWith("User bob - ID " + bob.getID() + ",  date 20"));
	}

	@Test
	void intervalGivesDurationAndSync() {
		host.pluginSettings.createGlobalSettings().put(DAO.PREFIX + "duration", "45");
		// Only duration is set, as 45; the sync value of 60 comes from the resource itself.
		assertEquals(Map.of("duration", 45, "sync", 60), rest.getDefaultInterval().getEntity());
	}

	@Test
	void notifyActivityConfigGivesActiveReader() {
		host.pluginSettings.createGlobalSettings().put(DAO.PREFIX + "active_reader", "true");
		// The stored string "true" comes back as the boolean true.
		assertEquals(Map.of("activeReader", true), rest.getNotifyActivityConfig().getEntity());
	}
}
