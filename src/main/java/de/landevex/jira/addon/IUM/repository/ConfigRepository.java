package de.landevex.jira.addon.IUM.repository;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.authentication.api.config.IdpConfig;
import com.atlassian.plugins.authentication.api.config.IdpConfigService;
import com.atlassian.plugins.authentication.api.config.oidc.OidcConfig;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Changes the SSO plug-in's IdP configurations.
 */
@ExportAsService(ConfigRepository.class)
@Component
public class ConfigRepository {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigRepository.class);

    @ComponentImport
    private final IdpConfigService idpConfigService;

    @Inject
    public ConfigRepository(IdpConfigService idpConfigService) {
        this.idpConfigService = idpConfigService;
    }

    /**
     * Sets includeCustomerLogins on the OIDC config with the id. OidcConfig is immutable, so a new
     * one with the same id and name replaces it. Returns the updated config, or null when there
     * is no OIDC config with that id.
     */
    public IdpConfig updateById(long id, boolean includeCustomerLogins) {
        IdpConfig idpConfig = idpConfigService.getIdpConfigs().stream()
                .filter(idc -> idc.getId() != null && idc.getId() == id)
                .findFirst().orElse(null);
        if (!(idpConfig instanceof OidcConfig)) {
            LOG.warn("No OIDC IdP config with id {}", id);
            return null;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called updateById for {} includeCustomerLogins {}", idpConfig.getName(), includeCustomerLogins);
        }
        return idpConfigService.updateIdpConfig(new OidcConfig(idpConfig.getId(), idpConfig.getName(), includeCustomerLogins));
    }
}
