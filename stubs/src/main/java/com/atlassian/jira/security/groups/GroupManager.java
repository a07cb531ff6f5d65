// Stand-in for Jira's GroupManager: only the members the add-on calls.
package com.atlassian.jira.security.groups;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface GroupManager {
    Group getGroup(String groupName);
    Collection<ApplicationUser> getUsersInGroup(String groupName);
    Collection<String> getUserNamesInGroup(String groupName);
    int getUsersInGroupCount(String groupName);
    boolean isUserInGroup(String userName, String groupName);
    boolean isUserInGroup(ApplicationUser user, String groupName);
}
