package de.landevex.jira.addon.IUM.analytical;

/**
 * Events a job raises against a user, each published as its UserActionEventType.
 */
public enum CounterActionEventType {
	/** A job took the user's seat out of an enabled group. */
	ANALYTICAL_EVENT_GROUP_REMOVAL(UserActionEventType.USER_JOB_REVOKED);

	private final UserActionEventType userActionEventType;

	CounterActionEventType(UserActionEventType userActionEventType) {
		this.userActionEventType = userActionEventType;
	}

	public UserActionEventType getUserActionEventType() {
		return userActionEventType;
	}
}
