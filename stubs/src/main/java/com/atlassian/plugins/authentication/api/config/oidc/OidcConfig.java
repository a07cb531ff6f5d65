// Stand-in for the SSO plug-in's OidcConfig: only the members the add-on calls.
package com.atlassian.plugins.authentication.api.config.oidc;
import com.atlassian.plugins.authentication.api.config.IdpConfig;

public final class OidcConfig implements IdpConfig {
    private final Long id;
    private final String name;
    private final boolean includeCustomerLogins;
    public OidcConfig(Long id, String name, boolean includeCustomerLogins) {
        this.id = id;
        this.name = name;
        this.includeCustomerLogins = includeCustomerLogins;
    }
    @Override public Long getId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isIncludeCustomerLogins() { return includeCustomerLogins; }
    @Override public String toString() { return "OidcConfig[" + id + "," + name + "," + includeCustomerLogins + "]"; }
}
