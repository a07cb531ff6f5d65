// Stand-in for Jira's PermissionSchemeEntry: only the members the add-on calls.
package com.atlassian.jira.permission;

public interface PermissionSchemeEntry {
    String getType();
    String getParameter();
}
