// Stand-in for Jira's ApplicationAuthorizationService: only the members the add-on calls.
package com.atlassian.jira.application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.user.ApplicationUser;

public interface ApplicationAuthorizationService {
    boolean canUseApplication(ApplicationUser user, ApplicationKey key);
}
