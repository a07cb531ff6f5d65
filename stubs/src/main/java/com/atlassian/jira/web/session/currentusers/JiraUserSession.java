// Stand-in for Jira's JiraUserSession: only the members the add-on calls.
package com.atlassian.jira.web.session.currentusers;
import java.util.Date;

public interface JiraUserSession {
    String getId();
    String getASessionId();
    String getUserName();
    String getIpAddress();
    long getRequestCount();
    Date getCreationTime();
    Date getLastAccessTime();
}
