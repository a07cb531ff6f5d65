// Stand-in for Jira's UserManager: only the members the add-on calls.
package com.atlassian.jira.user.util;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface UserManager {
    ApplicationUser getUserByName(String userName);
    Collection<ApplicationUser> getAllUsers();
}
