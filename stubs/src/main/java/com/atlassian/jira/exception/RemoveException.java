// Stand-in for Jira's RemoveException: only the members the add-on calls.
package com.atlassian.jira.exception;

public class RemoveException extends Exception {
}
