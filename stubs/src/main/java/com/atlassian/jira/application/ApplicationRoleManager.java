// Stand-in for Jira's ApplicationRoleManager: only the members the add-on calls.
package com.atlassian.jira.application;
import com.atlassian.application.api.ApplicationKey;
import io.atlassian.fugue.Option;
import java.util.Set;

public interface ApplicationRoleManager {
    Set<ApplicationRole> getRoles();
    Option<ApplicationRole> getRole(ApplicationKey key);
    int getUserCount(ApplicationKey key);
}
