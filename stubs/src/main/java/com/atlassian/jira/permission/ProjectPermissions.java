// Stand-in for Jira's ProjectPermissions: only the members the add-on calls.
package com.atlassian.jira.permission;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;

public final class ProjectPermissions {
    public static final ProjectPermissionKey VIEW_VOTERS_AND_WATCHERS = new ProjectPermissionKey("VIEW_VOTERS_AND_WATCHERS");
    private ProjectPermissions() {}
}
