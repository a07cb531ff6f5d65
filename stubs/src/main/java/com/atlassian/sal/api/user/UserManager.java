// Stand-in for SAL's UserManager: only the members the add-on calls.
package com.atlassian.sal.api.user;

public interface UserManager {
    UserKey getRemoteUserKey();
    boolean isAdmin(UserKey userKey);
}
