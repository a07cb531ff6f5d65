package de.landevex.jira.addon.IUM.impl;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import de.landevex.jira.addon.IUM.analytical.UserActionEvent;
import de.landevex.jira.addon.IUM.analytical.UserActionEventType;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.NavUserDTO;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.filter.IntelligentUserManagerSAMLFilter;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves users between the paired enabled and disabled groups. DAO.getIUMGroups(),
 * DAO.getIUMGroupsDisabled() and DAO.getQueueSize() are parallel comma lists: index i pairs an
 * enabled group, its disabled group and the enabled group's queue size.
 */
public class IntelligentUserManagerHelper {
	private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerHelper.class);
	private static final GroupManager groupManager = ComponentAccessor.getGroupManager();
	private static final UserManager userManagerJira = ComponentAccessor.getUserManager();
	private static final UserUtil userUtil = ComponentAccessor.getUserUtil();

	private IntelligentUserManagerHelper() {
	}

	public static boolean isUserInGroups(ApplicationUser user, String commaGroups) {
		return user != null && isUserInGroups(user.getUsername(), commaGroups);
	}

	public static boolean isUserInGroups(String userName, String commaGroups) {
		if (userName == null || ParseUtil.isEmpty(commaGroups)) {
			return false;
		}
		for (String group : commaGroups.split(",")) {
			if (!group.isEmpty() && groupManager.isUserInGroup(userName, group)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each pair whose disabled group holds the user, adds the user to the enabled group while
	 * it has fewer members than its queue size. The seat check and the add are one step for all
	 * callers. Without a seat, the user is null and noOfUsers the members of the full group now.
	 */
	public static synchronized CurrentUser enableUserFromGroup(String user, HttpServletRequest request) {
		ApplicationUser applicationUser = userManagerJira.getUserByName(user);
		String[] enabled = DAO.getIUMGroups().split(",");
		String[] disabled = DAO.getIUMGroupsDisabled().split(",");
		String[] sizes = DAO.getQueueSize().split(",");
		boolean granted = false;
		int noOfUsers = 0;
		for (int i = 0; i < disabled.length && i < enabled.length && applicationUser != null; i++) {
			Group group = groupManager.getGroup(enabled[i]);
			if (group == null || !groupManager.isUserInGroup(applicationUser, disabled[i])) {
				continue;
			}
			int members = groupManager.getUsersInGroupCount(enabled[i]);
			int queueSize = i < sizes.length ? ParseUtil.safeParseInt(sizes[i]) : 0;
			if (members < queueSize) {
				userUtil.addUserToGroup(group, applicationUser);
				publish(applicationUser, enabled[i], UserActionEventType.USER_SLOT_GRANTED);
				granted = true;
			} else {
				noOfUsers = members;
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("enableUserFromGroup user={} group={} members={} queueSize={} uri={}", user, enabled[i], members,
						queueSize, request != null ? request.getRequestURI() : null);
			}
		}
		return granted ? new CurrentUser(applicationUser, 0) : new CurrentUser(null, noOfUsers);
	}

	/**
	 * Takes the user out of the enabled groups and puts them in the paired disabled groups.
	 */
	public static void moveUserToDisabled(ApplicationUser user) {
		if (user == null) {
			LOG.warn("moveUserToDisabled without user");
			return;
		}
		String[] enabled = DAO.getIUMGroups().split(",");
		String[] disabled = DAO.getIUMGroupsDisabled().split(",");
		for (int i = 0; i < enabled.length && i < disabled.length; i++) {
			Group enabledGroup = groupManager.getGroup(enabled[i]);
			Group disabledGroup = groupManager.getGroup(disabled[i]);
			if (enabledGroup == null || disabledGroup == null || !groupManager.isUserInGroup(user, enabled[i])) {
				continue;
			}
			userUtil.removeUserFromGroup(enabledGroup, user);
			if (!groupManager.isUserInGroup(user, disabled[i])) {
				userUtil.addUserToGroup(disabledGroup, user);
			}
			publish(user, enabled[i], UserActionEventType.USER_SLOT_REVOKED);
			if (LOG.isDebugEnabled()) {
				LOG.debug("moveUserToDisabled user={} from {} to {}", user.getUsername(), enabled[i], disabled[i]);
			}
		}
	}

	public static void removeUserFromGroup(ApplicationUser user, String commaGroups) {
		if (user == null || ParseUtil.isEmpty(commaGroups)) {
			return;
		}
		for (String groupName : commaGroups.split(",")) {
			Group group = groupManager.getGroup(groupName);
			if (group != null && groupManager.isUserInGroup(user, groupName)) {
				userUtil.removeUserFromGroup(group, user);
			}
		}
	}

	/**
	 * Lets the current request see the user in the enabled group (see
	 * IntelligentUserManagerSAMLFilter.performAction4UserToEnabledGroup).
	 */
	public static boolean simulateUserToEnabledGroup(ApplicationUser user) {
		return IntelligentUserManagerSAMLFilter.performAction4UserToEnabledGroup(user.getUsername(), true);
	}

	/**
	 * Up to count names of enabled-group members who are also in the disabled group and were last
	 * seen before refTS or never, oldest first, starting at offset idx of the group's members.
	 */
	public static List<String> getInactiveUsers4EnabledGroups(String enabled, String disabled, long refTS, int idx, int count) {
		List<String> result = new ArrayList<>();
		PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
		if (pocketRepository == null || count <= 0) {
			return result;
		}
		for (int offset = idx; result.size() < count; offset += count) {
			List<NavUserDTO> page = pocketRepository.getOldestUsers(enabled, offset, count);
			for (NavUserDTO navUser : page) {
				// The page is ordered by last access, so the first one seen since refTS ends the search.
				if (navUser.getLastAccessTime() != null && navUser.getLastAccessTime().getTime() >= refTS) {
					return result;
				}
				String userName = navUser.getUserName() != null ? navUser.getUserName() : navUser.getUserNameEx();
				if (groupManager.isUserInGroup(userName, disabled) && result.size() < count) {
					result.add(userName);
				}
			}
			if (page.size() < count) {
				break;
			}
		}
		return result;
	}

	private static void publish(ApplicationUser user, String groupName, UserActionEventType type) {
		EventPublisher eventPublisher = ComponentAccessor.getComponent(EventPublisher.class);
		if (eventPublisher != null) {
			eventPublisher.publish(UserActionEvent.createUserActionEvent4Type(user, groupName, type));
		}
	}
}
