/*
 * Checks that FakeLogFilter hands the very same request and response objects to the chain exactly
 * once and lets a ServletException thrown downstream reach the caller.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class FakeLogFilterTest {

	@Test
	void passesTheRequestOnAndDownstreamFailuresToTheContainer() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/secure/Dashboard.jspa");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A one-element array serves as the counter because the lambda can only capture
		// effectively final locals.
		int[] calls = {0};
		assertThrows(ServletException.class, () -> new FakeLogFilter(HOST.jira).doFilter(request, response, (req, res) -> {
			assertSame(request, req);
			assertSame(response, res);
			calls[0]++;
			throw new ServletException("downstream failed");
		}));
		// Exactly one call confirms the chain was not run again after it failed.
		assertEquals(1, calls[0]);
	}
}
