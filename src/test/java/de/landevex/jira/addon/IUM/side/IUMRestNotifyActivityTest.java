/*
 * Calls IUMRest.notifyActivity twice for one user and session, with a NavUserRepository registered
 * in the Registry beforehand. The session tracker counts both calls, but the NavUser row is
 * written only once in that span, so it shows request count 1 and both cookie ids. Both calls
 * return the entity 0.
 */
package de.landevex.jira.addon.IUM.side;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.landevex.jira.addon.IUM.model.NavUser;
import de.landevex.jira.addon.IUM.repository.NavUserRepository;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;

import host.Host;
import host.Registry;

import jakarta.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Called as a class: the @LicensedOnly check is the host's, in front of it. */
class IUMRestNotifyActivityTest {
	private final Host host = Host.get();

	@Test
	void notifyActivityRecordsTheSessionAndWritesTheNavUserOncePerMinute() {
		host.reset();
		NavUserRepository navUsers = new NavUserRepository(host.activeObjects);
		// Registering the repository before the calls lets the rows written during notifyActivity
		// be read back through it.
		Registry.register(navUsers);
		host.jira.addUser("nora", "Nora", "nora@example.org", true);
		IUMRest rest = new IUMRest(host.jira, host.jira, host.jira, host.jira);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/rest/ium/1.0/apps/notifyActivity");
		request.setRemoteUser("nora");
		// JSESSIONID ends up as the row's session id and ASESSIONID as its asession id, as the
		// checks below confirm.
		request.setCookies(new Cookie("JSESSIONID", "s-nora"), new Cookie("ASESSIONID", "as-nora"));

		assertEquals(0, rest.notifyActivity(request, new MockHttpServletResponse()).getEntity());
		// The second call comes within the same minute, so it must not write the NavUser row
		// again.
		assertEquals(0, rest.notifyActivity(request, new MockHttpServletResponse()).getEntity());

		NavUser[] rows = navUsers.getByUserName("nora");
		assertEquals(1, rows.length);
		assertEquals("s-nora", rows[0].getSessionId());
		assertEquals("as-nora", rows[0].getAsessionId());
		// The row keeps the count from the single write, 1, while the tracker below has counted
		// both calls, 2.
		assertEquals(1L, rows[0].getRequestCount());
		assertEquals(2L, LandevexUserSessionTracker.getInstance().getLandevexSnapshot().stream()
				.filter(s -> "s-nora".equals(s.getId())).findFirst().orElseThrow().getRequestCount());
	}
}
