/*
 * Drives IUMImageServletFilter with GET requests under its image URI: an anonymous caller gets
 * 403, a logged-in user gets the PNG with status 200, and an unknown image name gets 404. The
 * chain throws if it is ever invoked, so the filter must answer each of these requests itself.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.servlet.ImageServletUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class IUMImageServletFilterTest {
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own response to
	 * inspect.
	 */
	private final IUMImageServletFilter filter = new IUMImageServletFilter(HOST.jira, new ImageServletUtil());
	private final MockHttpServletResponse response = new MockHttpServletResponse();

	@BeforeEach
	void user() {
		// No user is logged in here; only the tests that need a user set one.
		HOST.reset();
		HOST.jira.addUser("alice", "Alice", "alice@example.org", true);
	}

	@Test
	void anonymousCallerIsRefused() throws Exception {
		get("blank.png");
		assertEquals(403, response.getStatus());
	}

	@Test
	void userGetsTheImage() throws Exception {
		HOST.jira.setLoggedInUser(HOST.jira.getUserByName("alice"));
		get("blank.png");
		assertEquals(200, response.getStatus());
		assertEquals("image/png", response.getContentType());
		// The image bytes are only checked to be non-empty.
		assertTrue(response.getContentAsByteArray().length > 0);
	}

	@Test
	void unknownImageIsNotFound() throws Exception {
		HOST.jira.setLoggedInUser(HOST.jira.getUserByName("alice"));
		get("missing.png");
		assertEquals(404, response.getStatus());
	}

	private void get(String image) throws Exception {
		// The path is the filter's URI_IMAGE followed by "/" and the image name.
		filter.doFilter(new MockHttpServletRequest("GET", IUMImageServletFilter.URI_IMAGE + "/" + image), response,
				(req, res) -> { throw new AssertionError("the chain must not run"); });
	}
}
