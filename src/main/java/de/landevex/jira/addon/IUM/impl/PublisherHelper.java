/*
 * Turns a job's counter action on a username into a UserActionEvent. It resolves the user, maps
 * the CounterActionEventType to its UserActionEventType and publishes the event through the Jira
 * event publisher.
 */
package de.landevex.jira.addon.IUM.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import de.landevex.jira.addon.IUM.analytical.CounterActionEventType;
import de.landevex.jira.addon.IUM.analytical.UserActionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the events that jobs raise against a user.
 */
public class PublisherHelper {
	private static final Logger LOG = LoggerFactory.getLogger(PublisherHelper.class);

	private PublisherHelper() {
	}

	public static void emitCounterActionEvent(CounterActionEventType counterActionEventType, String user, String group) {
		ApplicationUser applicationUser = ComponentAccessor.getUserManager().getUserByName(user);
		EventPublisher eventPublisher = ComponentAccessor.getComponent(EventPublisher.class);
		// An unknown username or a missing publisher skips the event with a warning rather than
		// throwing into the job.
		if (applicationUser == null || eventPublisher == null) {
			LOG.warn("emitCounterActionEvent {} skipped for user {}", counterActionEventType, user);
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("emitCounterActionEvent {} user={} group={}", counterActionEventType, user, group);
		}
		// Listeners receive the mapped type: ANALYTICAL_EVENT_GROUP_REMOVAL arrives as
		// USER_JOB_REVOKED, with the group name passed in.
		eventPublisher.publish(UserActionEvent.createUserActionEvent4Type(applicationUser, group,
				counterActionEventType.getUserActionEventType()));
	}
}
