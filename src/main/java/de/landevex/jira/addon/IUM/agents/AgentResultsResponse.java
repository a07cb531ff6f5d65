/*
 * Holds the agent search JSON as Jackson binds it: "results" becomes a list of Agent objects, and
 * every other member goes through the any-setter into an insertion-ordered map and is written back
 * through the any-getter. Writing the object out again therefore keeps the members neither class
 * models, both at top level and inside each agent.
 */
package de.landevex.jira.addon.IUM.agents;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON of the Service Desk agent search: {"results": [{"key", "name", "displayName",
 * "emailAddress", ...}], ...}. Members this class does not name are kept as they came.
 */
public class AgentResultsResponse {
	/**
	 * Starts empty, so getResults never returns null and merged agents can be appended to it in
	 * place.
	 */
	private List<Agent> results = new ArrayList<>();
	/**
	 * Unmodelled members in arrival order; a repeated name keeps the last value put.
	 */
	private final Map<String, Object> other = new LinkedHashMap<>();

	public List<Agent> getResults() {
		return results;
	}

	public void setResults(List<Agent> results) {
		// A JSON "results": null is replaced by an empty list, which keeps the non-null rule for
		// getResults.
		this.results = results != null ? results : new ArrayList<>();
	}

	@JsonAnyGetter
	public Map<String, Object> getOther() {
		return other;
	}

	@JsonAnySetter
	public void setOther(String name, Object value) {
		other.put(name, value);
	}

	public static class Agent {
		private String key;
		private String name;
		private String displayName;
		private String emailAddress;
		private final Map<String, Object> other = new LinkedHashMap<>();

		public Agent() {
		}

		/**
		 * Used to turn a pool user into an agent; the other map starts empty.
		 */
		public Agent(String key, String name, String displayName, String emailAddress) {
			this.key = key;
			this.name = name;
			this.displayName = displayName;
			this.emailAddress = emailAddress;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getEmailAddress() {
			return emailAddress;
		}

		public void setEmailAddress(String emailAddress) {
			this.emailAddress = emailAddress;
		}

		@JsonAnyGetter
		public Map<String, Object> getOther() {
			return other;
		}

		@JsonAnySetter
		public void setOther(String name, Object value) {
			other.put(name, value);
		}
	}
}
