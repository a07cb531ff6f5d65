// Stand-in for Jira's UserUtil: only the members the add-on calls.
package com.atlassian.jira.user.util;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

public interface UserUtil {
    void addUserToGroup(Group group, ApplicationUser user);
    void removeUserFromGroup(Group group, ApplicationUser user);
}
