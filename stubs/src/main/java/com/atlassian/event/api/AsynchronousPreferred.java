// Stand-in for the AsynchronousPreferred annotation: only the members the add-on calls.
package com.atlassian.event.api;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AsynchronousPreferred {}
