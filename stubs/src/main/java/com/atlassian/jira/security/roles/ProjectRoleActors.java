// Stand-in for Jira's ProjectRoleActors: only the members the add-on calls.
package com.atlassian.jira.security.roles;
import java.util.Set;

public interface ProjectRoleActors {
    Set<RoleActor> getRoleActors();
}
