/*
 * Builds agents from the Service Desk pool and converts agent JSON. The pool is the second entry
 * of the stored disabled-group list. Each active member listed by key or username in users, or in
 * one of groups, and matching the query becomes an Agent. fromString and toString share one
 * ObjectMapper. mergeAgentResultsResponse appends the pool agents to a parsed search result
 * without repeating names.
 */
package de.landevex.jira.addon.IUM.agents;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.landevex.jira.addon.IUM.config.DAO;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agents offered besides those the search found: active members of the Service Desk pool
 * (index 1 of the disabled groups) whom the project's users or groups allow.
 */
public class AgentWorkloadImpl implements AgentWorkload {
	private static final Logger LOG = LoggerFactory.getLogger(AgentWorkloadImpl.class);
	/**
	 * A configured ObjectMapper is thread-safe, so this one instance serves every call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** searchAll is accepted as the search passes it; the pool is searched whole either way. */
	@Override
	public AgentResultsResponse searchAgentWorkloadForProject(String query, Boolean searchAll, String projectKey, Set<String> users, Set<String> groups) {
		AgentResultsResponse response = new AgentResultsResponse();
		String[] disabledGroups = DAO.getIUMGroupsDisabled().split(",");
		// Without a usable second entry there is no pool. For example, a setting "a" splits to one
		// entry and "a, " gives a blank second entry; both return no agents.
		if (disabledGroups.length < 2 || StringUtils.isBlank(disabledGroups[1])) {
			return response;
		}
		GroupManager groupManager = ComponentAccessor.getGroupManager();
		// The name is trimmed, so "a, b" looks up group "b".
		for (ApplicationUser user : groupManager.getUsersInGroup(disabledGroups[1].trim())) {
			// users may hold keys or usernames, so both are tested. The per-group lookups run only
			// when neither matches. users and groups must not be null.
			boolean allowed = users.contains(user.getKey()) || users.contains(user.getUsername()) || groups.stream().anyMatch(g -> groupManager.isUserInGroup(user, g));
			if (user.isActive() && allowed && matches(user, query)) {
				response.getResults().add(new AgentResultsResponse.Agent(user.getKey(), user.getUsername(), user.getDisplayName(), user.getEmailAddress()));
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Pool agents for project {} query {}: {}", projectKey, query, response.getResults().size());
		}
		return response;
	}

	private static boolean matches(ApplicationUser user, String query) {
		// A blank query accepts every user. Otherwise the trimmed query is matched
		// case-insensitively as a substring: " dev " matches username "it-devops". A null field
		// simply does not match.
		return StringUtils.isBlank(query) || StringUtils.containsIgnoreCase(user.getUsername(), query.trim())
				|| StringUtils.containsIgnoreCase(user.getDisplayName(), query.trim())
				|| StringUtils.containsIgnoreCase(user.getEmailAddress(), query.trim());
	}

	@Override
	public AgentResultsResponse fromString(String json) throws IOException {
		return MAPPER.readValue(json, AgentResultsResponse.class);
	}

	@Override
	public String toString(AgentResultsResponse agentResultsResponse) throws IOException {
		return MAPPER.writeValueAsString(agentResultsResponse);
	}

	/** Appends the agents of additional whose name target does not list yet. */
	@Override
	public void mergeAgentResultsResponse(AgentResultsResponse target, AgentResultsResponse additional) {
		// Names are collected from target, and listed.add also records each appended name. A name
		// seen in target, or earlier in additional, is skipped, so the first entry wins. A null
		// name counts once like any other.
		Set<String> listed = target.getResults().stream().map(AgentResultsResponse.Agent::getName).collect(Collectors.toSet());
		for (AgentResultsResponse.Agent agent : additional.getResults()) {
			if (listed.add(agent.getName())) {
				target.getResults().add(agent);
			}
		}
	}
}
