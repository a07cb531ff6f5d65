// Stand-in for Jira's IssueManager (injected, never called): only the members the add-on calls.
package com.atlassian.jira.issue;

public interface IssueManager {}
