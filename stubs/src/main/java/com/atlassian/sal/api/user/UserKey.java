// Stand-in for SAL's UserKey: only the members the add-on calls.
package com.atlassian.sal.api.user;

public final class UserKey {
    private final String key;
    public UserKey(String key) { this.key = key; }
    public String getStringValue() { return key; }
}
