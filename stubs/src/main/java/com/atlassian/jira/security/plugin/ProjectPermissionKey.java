// Stand-in for Jira's ProjectPermissionKey: only the members the add-on calls.
package com.atlassian.jira.security.plugin;

public final class ProjectPermissionKey {
    private final String key;
    public ProjectPermissionKey(String key) { this.key = key; }
    @Override public boolean equals(Object o) { return o instanceof ProjectPermissionKey k && k.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return key; }
}
