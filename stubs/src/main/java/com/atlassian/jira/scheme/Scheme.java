// Stand-in for Jira's Scheme: only the members the add-on calls.
package com.atlassian.jira.scheme;

public interface Scheme {
}
