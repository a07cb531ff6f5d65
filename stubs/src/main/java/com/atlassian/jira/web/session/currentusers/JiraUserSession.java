// Stand-in for Jira's JiraUserSession: only the members the add-on calls.
package com.atlassian.jira.web.session.currentusers;

public interface JiraUserSession {
    String getId();
    String getUserName();
    long getRequestCount();
}
