// Stand-in for Jira's JiraAuthenticationContext: only the members the add-on calls.
package com.atlassian.jira.security;
import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();
    boolean isLoggedInUser();
}
