// Stand-in for the UnlicensedSiteAccess annotation: only the members the add-on calls.
package com.atlassian.annotations.security;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UnlicensedSiteAccess {}
