// Stand-in for Jira's Project: only the members the add-on calls.
package com.atlassian.jira.project;

public interface Project {
    String getKey();
}
