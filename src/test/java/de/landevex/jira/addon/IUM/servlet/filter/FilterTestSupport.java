package de.landevex.jira.addon.IUM.servlet.filter;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;

import host.Host;

import io.atlassian.fugue.Option;

/** The host state the filter tests start from. */
public final class FilterTestSupport {
	public static final Host HOST = Host.get();

	private FilterTestSupport() {
	}

	/** A fresh host with a test licence; alice waits in "pool" for a seat in "seated" (queue size 1). */
	public static void licensedHostWithPool() {
		HOST.reset();
		HOST.pluginLicenses.setLicenseForTest(Option::none);
		new ConditionEvaluatorImpl(HOST.pluginLicenses);
		set("ium_groups", "seated");
		set("ium_groups_disabled", "pool");
		set("queue_size", "1");
		HOST.jira.addGroup("seated");
		HOST.jira.addUser("alice", "Alice", "alice@example.org", true);
		HOST.jira.join("alice", "pool");
	}

	public static void set(String key, String value) {
		HOST.pluginSettings.createGlobalSettings().put(DAO.PREFIX + key, value);
	}

	public static boolean seated(String user) {
		return HOST.jira.isUserInGroup(user, "seated");
	}
}
