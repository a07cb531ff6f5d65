// Stand-in for Jira's RoleActor: only the members the add-on calls.
package com.atlassian.jira.security.roles;

public interface RoleActor {
    String getType();
    String getParameter();
}
