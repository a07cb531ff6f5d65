// Stand-in for the application key: only the members the add-on calls.
package com.atlassian.application.api;

public final class ApplicationKey {
    private final String key;
    private ApplicationKey(String key) { this.key = key; }
    public static ApplicationKey valueOf(String key) { return new ApplicationKey(key); }
    @Override public boolean equals(Object o) { return o instanceof ApplicationKey k && k.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return key; }
}
