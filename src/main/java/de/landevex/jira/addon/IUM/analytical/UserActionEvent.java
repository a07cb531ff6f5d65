/*
 * Immutable Jira event carrying a user, a group name and a UserActionEventType;
 * AsynchronousPreferred lets the event system deliver it to listeners asynchronously.
 * createUserActionEvent4Type is a static factory that only calls the constructor, and the
 * constructor accepts null values unchecked.
 */
package de.landevex.jira.addon.IUM.analytical;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.user.ApplicationUser;

@AsynchronousPreferred
public class UserActionEvent extends AbstractEvent {
	private final ApplicationUser user;
	private final UserActionEventType eventType;
	private final String groupName;

	public UserActionEvent(final ApplicationUser user, final String groupName, final UserActionEventType eventType) {
		this.eventType = eventType;
		this.user = user;
		this.groupName = groupName;
	}

	public ApplicationUser getUser() {
		return user;
	}

	public UserActionEventType getEventType() {
		return eventType;
	}
	public String getGroupName() {
		return groupName;
	}

	public static UserActionEvent createUserActionEvent4Type(final ApplicationUser user, final String groupName, final UserActionEventType userActionEventType) {
		return new UserActionEvent(user, groupName, userActionEventType);
	}
}
