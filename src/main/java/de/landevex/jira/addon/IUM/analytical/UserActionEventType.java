/*
 * Names the kinds of user action events, each holding a string equal to its constant name;
 * randomEventType draws uniformly from the four constants through a shared Random.
 */
package de.landevex.jira.addon.IUM.analytical;

import java.util.Random;

public enum UserActionEventType {
	USER_ACTION("USER_ACTION"),
	USER_SLOT_REVOKED("USER_SLOT_REVOKED"),
	USER_SLOT_GRANTED("USER_SLOT_GRANTED"),
	USER_JOB_REVOKED("USER_JOB_REVOKED");

	private static final Random PRNG = new Random();
	private final String eventType;

	UserActionEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventType() {
		return eventType;
	}

	public static UserActionEventType randomEventType()  {
		UserActionEventType[] eventTypes = UserActionEventType.values();
		return eventTypes[PRNG.nextInt(eventTypes.length)];
	}
}
