/*
 * Runs one request by a logged-in user through AccessLogFilter while an IUMListener is active,
 * then checks that one analytics row was stored for alice and that the session tracker holds the
 * request's session. The listener is started with afterPropertiesSet before the filter runs and
 * destroyed in a finally block, so a failing filter still tears it down before the assertions.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.HOST;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.analytical.UserAnalytical;
import de.landevex.jira.addon.IUM.analytical.UserAnalyticalRepository;
import de.landevex.jira.addon.IUM.listener.IUMListener;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;

import jakarta.servlet.http.Cookie;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class AccessLogFilterTest {

	@Test
	void requestOfAUserIsStoredAsEventRowAndRecordedAsSession() throws Exception {
		HOST.reset();
		set("audit_status", "true");
		HOST.jira.setLoggedInUser(HOST.jira.addUser("alice", "Alice", "alice@example.org", true));
		UserAnalyticalRepository repository = new UserAnalyticalRepository(HOST.activeObjects);
		IUMListener listener = new IUMListener(HOST.events, HOST.jira, repository);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/secure/Dashboard.jspa");
		request.setRemoteUser("alice");
		// This JSESSIONID value is what the tracker snapshot is searched for at the end.
		request.setCookies(new Cookie("JSESSIONID", "access-log-1"));

		listener.afterPropertiesSet();
		try {
			// The chain does nothing, so any stored row or tracked session comes from the filter
			// and the listener, not from downstream code.
			new AccessLogFilter(HOST.events, HOST.jira).doFilter(request, new MockHttpServletResponse(), (req, res) -> { });
		} finally {
			listener.destroy();
		}

		// The window spans one day back to one day ahead of now, which takes in the request just
		// made.
		UserAnalytical[] rows = repository.getByPeriod(DateUtils.addDays(new Date(), -1), DateUtils.addDays(new Date(), 1));
		assertEquals(1, rows.length);
		assertEquals("alice", rows[0].getUsername());
		assertTrue(LandevexUserSessionTracker.getInstance().getLandevexSnapshot().stream()
				.anyMatch(session -> "access-log-1".equals(session.getId()) && "alice".equals(session.getUserName())));
	}
}
