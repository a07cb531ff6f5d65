/*
 * Spring component holding three helpers for copying users into groups.
 * exceedLimitByCopyUsers2Group sets the group's current size plus the users to add against
 * FREE_USER_LIMIT, next to the free-version flag from ConditionEvaluatorImpl.
 * markSyncProcessingError stores an alert saying how many users were left out.
 * getUsersWithGenericAccessExceptGroup gathers the members of an application role's other groups.
 * The role comes from the injected ApplicationRoleManager, and group members from the GroupManager
 * fetched through ComponentAccessor.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.model.IUMAlertDTO;
import de.landevex.jira.addon.IUM.model.TrialProcessing;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The free version's limit on group copies, its admin alert, and the users with an application's
 * access through other groups.
 */
@Component
public class HelperTrialProcessing {
	private static final Logger LOG = LoggerFactory.getLogger(HelperTrialProcessing.class);
	/**
	 * Used both in the comparison and in the alert text, so the two always agree.
	 */
	public static final int FREE_USER_LIMIT = 10;

	private final IUMAlertRepository iumAlertRepository;
	@ComponentImport
	private final ApplicationRoleManager applicationRoleManager;
	/**
	 * Initialised while the bean is constructed, so ComponentAccessor must already be usable when
	 * Spring creates this component.
	 */
	private final GroupManager groupManager = ComponentAccessor.getGroupManager();

	@Inject
	public HelperTrialProcessing(IUMAlertRepository iumAlertRepository, ApplicationRoleManager applicationRoleManager) {
		this.iumAlertRepository = iumAlertRepository;
		this.applicationRoleManager = applicationRoleManager;
	}

	/**
	 * Trial while no licence is valid; warning when adding n users would take the group past the
	 * free limit.
	 */
	public TrialProcessing exceedLimitByCopyUsers2Group(String group, int n) {
		// Example: a group of 8 users with n=3 gives 11 > 10, a warning. With n=2, 10 is not above
		// 10, so no warning. The warning is computed whatever the free-version flag says, so
		// callers combine the two.
		boolean warning = groupManager.getUsersInGroupCount(group) + n > FREE_USER_LIMIT;
		return new TrialProcessing(ConditionEvaluatorImpl.isFreeVersion(), warning);
	}

	public IUMAlertDTO markSyncProcessingError(AlertType alertType, String user, String group, int n) {
		String message = String.format("The free version keeps at most %d users in group %s: %d users were not added (started by %s).",
				FREE_USER_LIMIT, group, n, user);
		if (LOG.isDebugEnabled()) {
			LOG.debug("markSyncProcessingError {}", message);
		}
		IUMAlertDTO saved = iumAlertRepository.save(new IUMAlertDTO(alertType, message, user, group));
		// When the repository returns null, an unsaved DTO with the same content is handed back,
		// so callers never get null.
		return saved != null ? saved : new IUMAlertDTO(alertType, message, user, group);
	}

	/**
	 * Members of the application role's groups, except the given group.
	 */
	public Set<ApplicationUser> getUsersWithGenericAccessExceptGroup(ApplicationKey applicationKey, String group) {
		Set<ApplicationUser> users = new HashSet<>();
		// An unknown application key yields an empty set.
		ApplicationRole role = applicationRoleManager.getRole(applicationKey).getOrNull();
		if (role != null) {
			for (Group roleGroup : role.getGroups()) {
				// Group names compare ignoring case. The HashSet keeps a user who sits in several
				// groups once.
				if (!roleGroup.getName().equalsIgnoreCase(group)) {
					users.addAll(groupManager.getUsersInGroup(roleGroup.getName()));
				}
			}
		}
		return users;
	}
}
