// Stand-in for the SSO plug-in's IdpConfigService: only the members the add-on calls.
package com.atlassian.plugins.authentication.api.config;
import java.util.List;

public interface IdpConfigService {
    List<IdpConfig> getIdpConfigs();
    IdpConfig updateIdpConfig(IdpConfig config);
}
