// Stand-in for Jira's AbstractEvent: only the members the add-on calls.
package com.atlassian.jira.event;

public abstract class AbstractEvent {}
