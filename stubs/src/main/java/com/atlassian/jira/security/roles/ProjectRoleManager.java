// Stand-in for Jira's ProjectRoleManager: only the members the add-on calls.
package com.atlassian.jira.security.roles;
import com.atlassian.jira.project.Project;

public interface ProjectRoleManager {
    ProjectRole getProjectRole(Long id);
    ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project);
}
