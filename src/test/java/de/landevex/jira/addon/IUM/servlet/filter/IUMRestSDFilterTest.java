/*
 * Sends a service desk agent search through IUMRestSDFilter with a chain that writes a fixed JSON
 * result, then checks how the filter rewrites that body. Agents are appended when they are in a
 * pool group listed in ium_groups_disabled, hold the project's VIEW_VOTERS_AND_WATCHERS grant
 * through a group, and match the query. A body that is not an agent list is passed through as
 * written.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.HOST;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.plugin.PluginState;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class IUMRestSDFilterTest {

	@Test
	void allowedPoolAgentsMatchingTheQueryAreMergedIntoTheSearchResultUnderAContextPath() throws Exception {
		HOST.reset();
		// The service desk plugin is registered as enabled on the host before the filter runs.
		HOST.jira.addPlugin("com.atlassian.servicedesk", PluginState.ENABLED);
		set("ium_groups_disabled", "pool,sd-pool");
		HOST.jira.addProject(1, "SD", "Support");
		HOST.jira.grant("SD", "VIEW_VOTERS_AND_WATCHERS", "group", "sd-agents");
		// All three users sit in sd-pool, but only dave and gina join sd-agents, the group granted
		// on SD.
		for (String name : new String[] {"dave", "davina", "gina"}) {
			HOST.jira.addUser(name, name, name + "@example.org", true);
			HOST.jira.join(name, "sd-pool");
		}
		HOST.jira.join("dave", "sd-agents");
		HOST.jira.join("gina", "sd-agents");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/jira/rest/servicedesk/1/pages/people/agents/SD/search");
		// The context path /jira is also the prefix of the request URI, so the filter has to allow
		// for it when matching the agent search path.
		request.setContextPath("/jira");
		// "dav" matches dave and davina but not gina; of those two only dave is in sd-agents, so
		// dave is the one agent added.
		request.setParameter("query", "dav");
		MockHttpServletResponse response = new MockHttpServletResponse();
		IUMRestSDFilter filter = new IUMRestSDFilter(HOST.properties, HOST.jira, HOST.jira, HOST.jira);

		filter.doFilter(request, response,
				(req, res) -> res.getWriter().write("{\"results\":[{\"key\":\"davis\",\"name\":\"davis\",\"displayName\":\"Davis\"}],\"size\":1}"));
		// A body that is no agent list reaches the client as it is.
		MockHttpServletResponse notFound = new MockHttpServletResponse();
		filter.doFilter(request, notFound, (req, res) -> res.getWriter().write("Not found"));
		assertEquals("Not found", notFound.getContentAsString());

		JsonNode json = new ObjectMapper().readTree(response.getContentAsString());
		List<String> names = new ArrayList<>();
		json.get("results").forEach(agent -> names.add(agent.get("name").asText()));
		// The chain's own result davis stays first and dave is appended after it.
		assertEquals(List.of("davis", "dave"), names);
		// size stays 1 although two results are returned, so the size field is left as the chain
		// wrote it.
		assertEquals(1, json.get("size").asInt());
	}
}
