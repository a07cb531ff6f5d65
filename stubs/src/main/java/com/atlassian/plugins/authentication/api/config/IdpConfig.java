// Stand-in for the SSO plug-in's IdpConfig: only the members the add-on calls.
package com.atlassian.plugins.authentication.api.config;

public interface IdpConfig {
    Long getId();
    String getName();
    boolean isIncludeCustomerLogins();
}
