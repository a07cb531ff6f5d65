// Stand-in for Jira's ProjectRole: only the members the add-on calls.
package com.atlassian.jira.security.roles;

public interface ProjectRole {
    Long getId();
}
