// Stand-in for Jira's ProjectManager: only the members the add-on calls.
package com.atlassian.jira.project;

public interface ProjectManager {
    Project getProjectByCurrentKey(String projectKey);
}
