package de.landevex.jira.addon.IUM.model;

/**
 * The kinds of admin alert, stored by value in IUMAlert.TYPE.
 */
public enum AlertType {
	/** The sync job would pass the free limit of its target group. */
	ALERT_JOBSYNC(1),
	/** An enabled group holds more members than its queue size. */
	ALERT_MEMBERSHIP(2),
	/** Today's users pass today's licence tier. */
	ALERT_LICENSE_TIER(3);

	private final int value;

	AlertType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
