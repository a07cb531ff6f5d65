/*
 * Listens for UserActionEvent on the Atlassian event bus and records, for each event, which
 * applications and groups the user belongs to. afterPropertiesSet registers the listener and
 * raises the static PLUGIN_ENABLED flag, and destroy clears the flag before unregistering.
 * onUserActionEvent builds a set of UserAnalytical flags from the application access checks, the
 * IUM groups configured in DAO and the admin group. It adds a ban flag for the two revoke events
 * and passes the set, with the current time, to the repository's upsert.
 */
package de.landevex.jira.addon.IUM.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.analytical.UserActionEvent;
import de.landevex.jira.addon.IUM.analytical.UserActionEventType;
import de.landevex.jira.addon.IUM.analytical.UserAnalytical;
import de.landevex.jira.addon.IUM.analytical.UserAnalyticalRepository;
import de.landevex.jira.addon.IUM.config.DAO;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Marks the add-on as started, and stores each UserActionEvent as the user's UserAnalytical row
 * of the hour.
 */
@Component
public class IUMListener implements InitializingBean, DisposableBean {
	private static final Logger LOG = LoggerFactory.getLogger(IUMListener.class);
	private static final String ADMIN_GROUP = "jira-administrators";

	/** True from the Spring start of the add-on until its destruction; the SSO filters wait for it. */
	public static boolean PLUGIN_ENABLED = false;

	@ComponentImport
	private final EventPublisher eventPublisher;
	@ComponentImport
	private final ApplicationAuthorizationService applicationAuthorizationService;
	private final UserAnalyticalRepository userAnalyticalRepository;

	@Inject
	public IUMListener(EventPublisher eventPublisher, ApplicationAuthorizationService applicationAuthorizationService,
			UserAnalyticalRepository userAnalyticalRepository) {
		this.eventPublisher = eventPublisher;
		this.applicationAuthorizationService = applicationAuthorizationService;
		this.userAnalyticalRepository = userAnalyticalRepository;
	}

	@Override
	public void afterPropertiesSet() {
		eventPublisher.register(this);
		// The flag is set only after registration, so while it is true events are already being
		// delivered.
		PLUGIN_ENABLED = true;
		LOG.info("IUMListener started");
	}

	@Override
	public void destroy() {
		// The flag is cleared before unregistering, so code reading it stops treating the add-on
		// as running before the listener goes away.
		PLUGIN_ENABLED = false;
		eventPublisher.unregister(this);
		LOG.info("IUMListener stopped");
	}

	@EventListener
	public void onUserActionEvent(UserActionEvent event) {
		ApplicationUser user = event.getUser();
		// An event without a user records nothing.
		if (user == null) {
			return;
		}
		GroupManager groupManager = ComponentAccessor.getGroupManager();
		// The configured groups are a comma-separated list: the first entry decides IUM_JIRA and
		// the second, if present, IUM_JSM. For "g1,g2" both checks run; for "g1" only the first
		// one does.
		String[] enabled = DAO.getIUMGroups().split(",");
		Set<String> flags = new HashSet<>();
		if (applicationAuthorizationService.canUseApplication(user, ApplicationKeys.SOFTWARE)) {
			flags.add(UserAnalytical.JIRA);
		}
		if (applicationAuthorizationService.canUseApplication(user, ApplicationKeys.SERVICE_DESK)) {
			flags.add(UserAnalytical.JSM);
		}
		if (groupManager.isUserInGroup(user, enabled[0])) {
			flags.add(UserAnalytical.IUM_JIRA);
		}
		if (enabled.length > 1 && groupManager.isUserInGroup(user, enabled[1])) {
			flags.add(UserAnalytical.IUM_JSM);
		}
		if (groupManager.isUserInGroup(user, ADMIN_GROUP)) {
			flags.add(UserAnalytical.ADMIN);
		}
		// The two revoke types are checked separately; any other event type adds neither ban flag.
		if (event.getEventType() == UserActionEventType.USER_SLOT_REVOKED) {
			flags.add(UserAnalytical.BANNED);
		}
		if (event.getEventType() == UserActionEventType.USER_JOB_REVOKED) {
			flags.add(UserAnalytical.JOB_BANNED);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("UserActionEvent {} user={} flags={}", event.getEventType(), user.getUsername(), flags);
		}
		// The time passed is the moment of handling.
		userAnalyticalRepository.upsert(user.getUsername(), new Date(), flags);
	}
}
