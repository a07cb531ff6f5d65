// Stand-in for Jira's ApplicationProperties: only the members the add-on calls.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);
}
