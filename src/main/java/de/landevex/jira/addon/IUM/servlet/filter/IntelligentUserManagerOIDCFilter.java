/*
 * Handles OIDC callback requests on a licensed instance that has an identity-provider config id
 * stored. The request must carry both code and state, and the state must equal the pending state
 * saved in the session under the attribute key defined by IntelligentUserManagerOIDCInitFilter.
 * The filter then finds that provider config. If it is an OIDC config that excludes customer
 * logins, it switches them on through ConfigRepository and reloads it. Every path passes the
 * request on to the chain, the XSS wrapper from the point it is created. The filter never answers
 * the request itself.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.authentication.api.config.IdpConfig;
import com.atlassian.plugins.authentication.api.config.IdpConfigService;
import com.atlassian.plugins.authentication.api.config.oidc.OidcConfig;
import com.atlassian.sal.api.ApplicationProperties;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.repository.ConfigRepository;
import de.landevex.jira.addon.IUM.utils.HTTPDebugUtil;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerOIDCFilter implements Filter {

    private static final Logger LOG =
        LoggerFactory.getLogger(IntelligentUserManagerOIDCFilter.class);

    @ComponentImport
    private final IdpConfigService idpConfigService;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    private final ConfigRepository configRepository;

    @Inject
    public IntelligentUserManagerOIDCFilter(final IdpConfigService idpConfigService, final ApplicationProperties applicationProperties, final ConfigRepository configRepository) {
        this.idpConfigService = idpConfigService;
        this.applicationProperties = applicationProperties;
        this.configRepository = configRepository;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {

        // Without a valid licence, the raw request passes on before any debug logging or wrapping
        // happens.
        if(!ConditionEvaluatorImpl.isLicenseValid()) {

            chain.doFilter(request, response);
            return;

        }

        if(LOG.isDebugEnabled()) {

            LOG.info("IntelligentUserManagerOIDCFilter doFilter debug request");
            HTTPDebugUtil.doDebugRequestData(request, response);

        }

        // A null or empty stored config id skips all OIDC handling.
        if(StringUtils.isEmpty(DAO.getIdpConfig())) {

            chain.doFilter(request, response);
            return;
        }

        // From here on the chain receives this wrapper, so code and state below, and every later
        // filter, read parameters through it.
        XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper((HttpServletRequest)request, applicationProperties);

        String code = xssRequest.getParameter("code");
        String state = xssRequest.getParameter("state");

        // A request lacking either parameter is not handled as a callback and continues unchanged
        // apart from the wrapping.
        if (code == null || state == null) {

            chain.doFilter(xssRequest, response);
            return;

        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("OIDC call state={}", state);
        }

        // CSRF check: the state must match the pending state stored in the session when the
        // OIDC flow was started. The stored state is removed so it can only be used once.
        HttpSession session = xssRequest.getSession(false);
        // getSession(false) does not create a session. Without one, pendingState stays null and
        // the comparison below fails.
        String pendingState = (session != null) ? (String) session.getAttribute(IntelligentUserManagerOIDCInitFilter.SESSION_ATTR_PENDING_STATE) : null;
        if (session != null) {

            // The state is removed before the comparison, so even a mismatching callback consumes
            // it, and a repeat of the same state finds nothing.
            session.removeAttribute(IntelligentUserManagerOIDCInitFilter.SESSION_ATTR_PENDING_STATE);

        }

        // On a missing or different state, the config lookup and update are skipped and the
        // request simply continues down the chain.
        if (pendingState == null || !pendingState.equals(state)) {

            LOG.warn("OIDC callback state={} does not match the pending state stored for this session (pending={}) - rejecting as forged/replayed", state, pendingState);
            chain.doFilter(xssRequest, response);
            return;

        }

        IdpConfig idpConfig = null;

        try {

            List<IdpConfig> idpConfigs = idpConfigService.getIdpConfigs();
            // Each config id is compared with this parsed id. The first equal one is used, and no
            // match leaves idpConfig null.
            long idConfig = ParseUtil.safeParseInt(DAO.getIdpConfig(), 0);
            idpConfig = idpConfigs.stream()
                    .filter(idc -> idc.getId() == idConfig)
                    .findFirst().orElse(null);

            // Enable customer logins on the OIDC config, then reload it
            if (idpConfig != null && (idpConfig instanceof OidcConfig)) {

                OidcConfig oidcConfig = (OidcConfig) idpConfig;
                if (!oidcConfig.isIncludeCustomerLogins()) {

                    configRepository.updateById(idpConfig.getId(), true);

                    // The reload matches by name, case-insensitively, among OIDC configs rather
                    // than by id. If none matches, the config object read before the update stays
                    // in use.
                    IdpConfig newIdpConfig = idpConfigService.getIdpConfigs().stream()
                            .filter((idc) -> idc instanceof OidcConfig)
                            .filter((idc) -> idc.getName().equalsIgnoreCase(oidcConfig.getName()))
                            .findFirst().orElse(null);
                    if (newIdpConfig != null) {
                        idpConfig = newIdpConfig;
                    }

                }

            }

        } catch(Exception e) {

            // Lookup or update failures are only logged. idpConfig keeps the value it last held,
            // which is null if the first lookup failed.
            LOG.error("Exception=" + e.getMessage(), e);

        }

        // Without a resolved config, the request passes on without the debug log below.
        if (idpConfig == null) {

            chain.doFilter(xssRequest, response);
            return;

        }

        try {

            if(LOG.isDebugEnabled())
                LOG.debug("OIDC idpConfig code={} isIncludeCustomerLogins={}", idpConfig, idpConfig.isIncludeCustomerLogins());

            // Exceptions from the rest of the chain are logged here and rethrown.
            chain.doFilter(xssRequest, response);
            return;

        } catch (Exception e) {

            LOG.error("Exception" + e.getMessage(), e);
            // The rethrow passes the chain's exception on to the container after logging it.
            throw e;

        }

    }
}
