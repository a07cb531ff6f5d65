/*
 * Wraps the rest of the filter chain for OIDC sign-in. When the add-on license is valid and an IdP
 * configuration exists, the downstream response is captured instead of sent. The state value is
 * pulled from its redirect target and kept in the HTTP session, and the redirect is then replayed
 * on the real response. Without a redirect, the captured body is written out as is, so other
 * responses pass through unchanged.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Captures the {@code state} query parameter from the OIDC authorization
 * redirect produced by the filter chain, stores it in the HTTP session under
 * {@link #SESSION_ATTR_PENDING_STATE}, then sends the redirect to the client.
 *
 * <p>If the chain produced no redirect, the captured response body is passed
 * through unchanged. If the redirect carries no {@code state}, nothing is
 * stored.
 */
@Component
@UnrestrictedAccess
public class IntelligentUserManagerOIDCInitFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerOIDCInitFilter.class);

    public static final String SESSION_ATTR_PENDING_STATE = "IUM_OIDC_PENDING_STATE";

    @Inject
    public IntelligentUserManagerOIDCInitFilter() {
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // An invalid license or an empty IdP configuration skips all capture, so the chain writes
        // straight to the client.
        if (!ConditionEvaluatorImpl.isLicenseValid()) {
            chain.doFilter(request, response);
            return;
        }
        if (StringUtils.isEmpty(DAO.getIdpConfig())) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The wrapper holds back the downstream redirect and body; nothing reaches the client
        // until this filter writes it below.
        LandevexResponseWrapper landevexResponseWrapper = new LandevexResponseWrapper(httpResponse);
        chain.doFilter(httpRequest, landevexResponseWrapper);

        String redirectLocation = landevexResponseWrapper.getRedirectLocation();
        // With no redirect the location is empty or null, extractQueryParam returns null, and
        // nothing is stored in the session.
        String state = extractQueryParam(redirectLocation, "state");
        if (!StringUtils.isEmpty(state)) {
            // Passing true creates a session if none exists, so a first-time visitor still has the
            // state kept.
            HttpSession session = httpRequest.getSession(true);
            session.setAttribute(SESSION_ATTR_PENDING_STATE, state);
            if (LOG.isDebugEnabled()) {
                LOG.debug("OIDC init: stored pending state={} in session for redirect to {}", state, redirectLocation);
            }
        }
        // The redirect was captured, not sent, so it has to be replayed here; the return skips the
        // body pass-through.
        if (!StringUtils.isEmpty(redirectLocation)) {
            httpResponse.sendRedirect(redirectLocation);
            return;
        }
        // No Location header — pass through whatever the chain produced.
        String capturedBody = landevexResponseWrapper.getCaptureAsString();
        // The captured text is written through the writer, so a gzip Content-Encoding header is
        // cleared to keep the client from decompressing plain text.
        if (landevexResponseWrapper.isGzipEncoded()) {
            httpResponse.setHeader("Content-Encoding", null);
        }
        httpResponse.getWriter().write(capturedBody);
    }

    /**
     * Reads the raw query, splits it on '&', compares keys without decoding and URL-decodes only
     * the first matching value. Pairs with no '=' or with an empty key are skipped. For example,
     * ...?client_id=x&state=ab%2Fc with paramName state gives ab/c. Any parse error is logged and
     * yields null.
     */
    private String extractQueryParam(String url, String paramName) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        try {
            String query = new URI(url).getRawQuery();
            if (query == null) {
                return null;
            }
            for (String pair : query.split("&")) {
                int idx = pair.indexOf('=');
                if (idx <= 0) {
                    continue;
                }
                String k = pair.substring(0, idx);
                if (k.equals(paramName)) {
                    return decode(pair.substring(idx + 1));
                }
            }
            return null;
        } catch (Exception e) {
            LOG.warn("OIDC init: failed to parse redirect URL for query param {}", paramName, e);
            return null;
        }
    }

    private String decode(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, "UTF-8");
    }
}
