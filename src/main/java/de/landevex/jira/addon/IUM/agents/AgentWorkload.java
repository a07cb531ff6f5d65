package de.landevex.jira.addon.IUM.agents;

import java.io.IOException;
import java.util.Set;

/**
 * Adds the Service Desk pool members to the agent search, so they can be picked before they hold a
 * seat.
 */
public interface AgentWorkload {

	AgentResultsResponse searchAgentWorkloadForProject(String query, Boolean searchAll, String projectKey, Set<String> users, Set<String> groups);

	AgentResultsResponse fromString(String json) throws IOException;

	String toString(AgentResultsResponse agentResultsResponse) throws IOException;

	void mergeAgentResultsResponse(AgentResultsResponse target, AgentResultsResponse additional);
}
