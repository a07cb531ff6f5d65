// Stand-in for Jira's ApplicationUser: only the members the add-on calls.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();
    String getUsername();
    String getName();
    String getDisplayName();
    String getEmailAddress();
    boolean isActive();
}
