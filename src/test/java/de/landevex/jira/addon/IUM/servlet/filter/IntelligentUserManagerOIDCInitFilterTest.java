/*
 * Runs IntelligentUserManagerOIDCInitFilter on an initiate-login request whose chain redirects to
 * an authorize URL. It checks that the redirect's state parameter was stored in the session and
 * that the redirect reached the response unchanged.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.licensedHostWithPool;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class IntelligentUserManagerOIDCInitFilterTest {

	@Test
	void stateOfTheChainsRedirectIsStoredInTheSession() throws Exception {
		licensedHostWithPool();
		set("idp_config", "7");
		// The state is percent-encoded: st%2B1 decodes to st+1, the value the session must hold,
		// so the filter stores the decoded parameter rather than the raw text.
		String authorize = "https://idp.example.org/authorize?client_id=jira&state=st%2B1";
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/plugins/servlet/oidc/initiate-login");
		MockHttpServletResponse response = new MockHttpServletResponse();

		new IntelligentUserManagerOIDCInitFilter().doFilter(request, response,
				(req, res) -> ((HttpServletResponse) res).sendRedirect(authorize));

		assertEquals("st+1", request.getSession().getAttribute(IntelligentUserManagerOIDCInitFilter.SESSION_ATTR_PENDING_STATE));
		assertEquals(authorize, response.getRedirectedUrl());
	}
}
