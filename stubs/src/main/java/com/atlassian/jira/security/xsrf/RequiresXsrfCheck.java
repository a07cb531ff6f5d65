// Stand-in for the RequiresXsrfCheck annotation: only the members the add-on calls.
package com.atlassian.jira.security.xsrf;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresXsrfCheck {}
