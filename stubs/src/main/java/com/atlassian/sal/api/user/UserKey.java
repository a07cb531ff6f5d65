// Stand-in for SAL's UserKey: only the members the add-on calls.
package com.atlassian.sal.api.user;

public final class UserKey {
    private final String key;
    public UserKey(String key) { this.key = key; }
    public String getStringValue() { return key; }
    @Override public boolean equals(Object o) { return o instanceof UserKey k && k.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return key; }
}
