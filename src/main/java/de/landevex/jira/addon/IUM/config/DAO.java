/*
 * Reads and writes the add-on's settings through SAL global plugin settings, each key prefixed
 * with PREFIX. Every getter returns the stored value as text, or its default when nothing is
 * stored; typed getters parse that text. Only the four scheduling values have setters here.
 */
package de.landevex.jira.addon.IUM.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * The add-on's settings, each kept as text under its own key of the global plugin settings.
 * Group lists and queue sizes are parallel comma lists: index 0 Jira Software, index 1 Service Desk.
 */
public class DAO {
	/**
	 * Every key is stored as PREFIX plus its name, for example PREFIX + "duration". Changing the
	 * prefix would leave all saved values unread.
	 */
	public static final String PREFIX = "de.landevex.jira.addon.IUM.";

	private DAO() {
	}

	/**
	 * Nothing is cached: each read and each write uses settings obtained at that moment.
	 */
	private static PluginSettings settings() {
		return ComponentAccessor.getOSGiComponentInstanceOfType(PluginSettingsFactory.class).createGlobalSettings();
	}

	private static String get(String key, String defaultValue) {
		Object value = settings().get(PREFIX + key);
		// toString covers values stored as non-String objects. Only an absent key falls back to
		// the default; any stored value wins.
		return value != null ? value.toString() : defaultValue;
	}

	private static void update(String key, String value) {
		// Stores the text as given, with no check that a numeric setting parses.
		settings().put(PREFIX + key, value);
	}

	public static String getIUMGroups() {
		return get("ium_groups", "");
	}

	/**
	 * AgentWorkloadImpl reads the second entry as the agent pool. IUMClusterJob pairs the entries
	 * by index with its enabled groups, so the order must match the enabled list.
	 */
	public static String getIUMGroupsDisabled() {
		return get("ium_groups_disabled", "");
	}

	/**
	 * Read by index alongside the two group lists. An index beyond this list counts as queue size
	 * 0 in the seat check, so no seat is granted for that pair.
	 */
	public static String getQueueSize() {
		return get("queue_size", "");
	}

	public static String getQueueMessage() {
		return get("queue_message", "");
	}

	public static String getTempDisconnectMessage() {
		return get("temp_disconnect_message", "");
	}

	public static String getUrlLogo() {
		return get("url_logo", "");
	}

	public static String getDuration() {
		// Numeric settings come back as text, such as "30", so each caller must parse the text and
		// handle a malformed stored value.
		return get("duration", "30");
	}

	public static String getInactivityDuration() {
		return get("inactivity_duration", "30");
	}

	public static String getRemovalInactivityDuration() {
		return get("removal_inactivity_duration", "30");
	}

	public static String getWatcherGroupLevel() {
		return get("watcher_group_level", "95");
	}

	public static String getWatcherInactivityDuration() {
		return get("watcher_inactivity_duration", "30");
	}

	public static String getWatcherJiraRemovalCount() {
		return get("watcher_jira_removal_count", "1");
	}

	public static String getWatcherJSMRemovalCount() {
		return get("watcher_jsm_removal_count", "1");
	}

	public static String getRepeatInterval() {
		return get("repeat_interval", "60");
	}

	/**
	 * After a change here, the scheduling code only sees the new value when it reads this setting
	 * again.
	 */
	public static void updateRepeatInterval(String repeatInterval) {
		update("repeat_interval", repeatInterval);
	}

	public static String getStartingFrom() {
		return get("starting_from", "00:00");
	}

	public static void updateStartingFrom(String startingFrom) {
		update("starting_from", startingFrom);
	}

	public static String getDailyRepeatInterval() {
		return get("daily_repeat_interval", "24");
	}

	public static void updateDailyRepeatInterval(String dailyRepeatInterval) {
		update("daily_repeat_interval", dailyRepeatInterval);
	}

	public static String getDailyStartingFrom() {
		return get("daily_starting_from", "00:00");
	}

	public static void updateDailyStartingFrom(String dailyStartingFrom) {
		update("daily_starting_from", dailyStartingFrom);
	}

	public static String getDailyCronExpression() {
		return get("daily_cron_expression", "");
	}

	public static String getSyncLicenseInterval() {
		return get("sync_license_interval", "60");
	}

	public static String getSyncSoftwareSrcGoups() {
		return get("sync_software_src_groups", "");
	}

	public static String getSyncSoftwareTargetGoups() {
		return get("sync_software_target_groups", "");
	}

	public static String getSyncSDeskSrcGoups() {
		return get("sync_sdesk_src_groups", "");
	}

	public static String getSyncSDeskTargetGoups() {
		return get("sync_sdesk_target_groups", "");
	}

	public static boolean getAuditStatus() {
		// Boolean.parseBoolean is true only for "true" in any letter case, so a stored "yes" or
		// "1" reads as false.
		return Boolean.parseBoolean(get("audit_status", "false"));
	}

	public static boolean getActiveReaderAsBool() {
		return Boolean.parseBoolean(get("active_reader", "false"));
	}

	public static String getIdpConfig() {
		return get("idp_config", "");
	}

	public static String getSamlIdp() {
		return get("saml_idp", "");
	}

	public static String getSamlMapping() {
		return get("saml_mapping", "");
	}

	public static String getSamlCertificate() {
		return get("saml_certificate", "");
	}

	public static boolean getSamlValidateSignature() {
		return Boolean.parseBoolean(get("saml_validate_signature", "false"));
	}

	public static String getKbrRealm() {
		return get("kbr_realm", "");
	}

	public static String getKbrKDC() {
		return get("kbr_kdc", "");
	}

	public static String getKbrComputerAccount() {
		return get("kbr_computer_account", "");
	}

	public static String getKbrComputerPassword() {
		return get("kbr_computer_password", "");
	}

	public static String getSideLicense() {
		// ConditionEvaluatorImpl.getSideLicense returns null when ParseUtil.isEmpty reports this
		// value empty, and otherwise verifies the value.
		return get("side_license", "");
	}
}
