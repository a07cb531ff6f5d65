/*
 * Intercepts GET requests whose URI contains the image servlet path and serves them directly
 * through ImageServletUtil. Callers who are not logged in get a 403 error instead. Any other
 * request passes down the chain untouched. For requests this filter handles, the chain is never
 * called, so later filters and the servlet do not see them.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.servlet.ImageServletUtil;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IUMImageServletFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(IUMImageServletFilter.class);

    /**
     * Matched with contains rather than equals, so a URI with a context path prefix or extra
     * segments, such as "/jira/plugins/servlet/ium-image/x", still matches.
     */
    public final static String URI_IMAGE = "/plugins/servlet/ium-image";

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    private final ImageServletUtil imageServletUtil;

    @Inject
    public IUMImageServletFilter(JiraAuthenticationContext jiraAuthenticationContext, ImageServletUtil imageServletUtil) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.imageServletUtil = imageServletUtil;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        // The null check comes first so contains is never called on a null URI. The method check
        // ignores case, so "get" also qualifies. A POST to the image path falls through to the
        // chain.
        if (httpServletRequest.getRequestURI() == null || !"GET".equalsIgnoreCase(httpServletRequest.getMethod()) || !httpServletRequest.getRequestURI().contains(URI_IMAGE)) {
            chain.doFilter(request, response);
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("IUMImageServletFilter={}", httpServletRequest.getRequestURI());
        }

        // Unauthenticated requests end here: sendError commits the response and the chain is not
        // called.
        if (!jiraAuthenticationContext.isLoggedInUser()) {
            log.info("Processing imageFile for unauthorized users  ");
            httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "Image file not unauthorized");
            return;
        }

        if (log.isDebugEnabled()) {
            log.info("URI_IMAGE {}", httpServletRequest.getRequestURI());
        }

        // Serving the image finishes the request; chain.doFilter is not called on this path.
        imageServletUtil.processGet(httpServletRequest, httpServletResponse);

    }

    @Override
    public void destroy() {
    }

}
