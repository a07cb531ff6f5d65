// Stand-in for Jira's ApplicationKeys: only the members the add-on calls.
package com.atlassian.jira.application;
import com.atlassian.application.api.ApplicationKey;

public final class ApplicationKeys {
    public static final ApplicationKey SOFTWARE = ApplicationKey.valueOf("jira-software");
    public static final ApplicationKey SERVICE_DESK = ApplicationKey.valueOf("jira-servicedesk");
    private ApplicationKeys() {}
}
