// Stand-in for Jira's ComponentAccessor: static getters over the host's registry.
package com.atlassian.jira.component;

import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import host.Registry;

public final class ComponentAccessor {
    private ComponentAccessor() {}

    public static <T> T getComponent(Class<T> type) { return Registry.get(type); }
    /**
     * Reads the same registry as getComponent in this stub, whereas Jira looks this one up among
     * OSGi services.
     */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) { return Registry.get(type); }
    public static UserUtil getUserUtil() { return Registry.get(UserUtil.class); }
    public static UserManager getUserManager() { return Registry.get(UserManager.class); }
    public static GroupManager getGroupManager() { return Registry.get(GroupManager.class); }
    public static JiraAuthenticationContext getJiraAuthenticationContext() { return Registry.get(JiraAuthenticationContext.class); }
    public static PermissionSchemeManager getPermissionSchemeManager() { return Registry.get(PermissionSchemeManager.class); }
    public static ProjectManager getProjectManager() { return Registry.get(ProjectManager.class); }
}
