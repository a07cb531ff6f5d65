/*
 * Pass-through filter that only logs. At debug level it records the Jira user name, request URI,
 * servlet path, path info and remote user for each request, then hands the request on unchanged.
 * Any exception from the chain is logged at error level and rethrown, so the filter does not
 * change the outcome of a request.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnlicensedSiteAccess;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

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
@UnlicensedSiteAccess
public class FakeLogFilter implements Filter {

    private static final Logger LOG =
        LoggerFactory.getLogger(FakeLogFilter.class);

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @Inject
    public FakeLogFilter(JiraAuthenticationContext jiraAuthenticationContext) {
        LOG.info("FakeLogFilter constructor.");
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

        LOG.info("FakeLogFilter initialized.");

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException {

        // The chain call sits inside this try, so any exception from downstream, including
        // IOException and ServletException, is logged here and then passed on to the container.
        try {

            HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
            HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            // The guard means the message string, with its repeated request getter calls, is built
            // only when debug logging is enabled.
            if(LOG.isDebugEnabled()) {
                // Two user values appear. The first is the Jira user's name from the
                // authentication context and the last is the container's remote user. Each comes
                // from its own source, so either can print N/A on its own when null.
                LOG.debug("FakeLogFilter doFilter " +
                        ((user!=null)?user.getName():"N/A") +
                        ", requestURI =" + ((httpServletRequest.getRequestURI() != null) ? httpServletRequest.getRequestURI() : "N/A") +
                        ", servletPath=" + ((httpServletRequest.getServletPath() != null) ? httpServletRequest.getServletPath() : "N/A") +
                        ", pathInfo=" + ((httpServletRequest.getPathInfo() != null) ? httpServletRequest.getPathInfo() : "N/A") +
                        ", user=" + ((httpServletRequest.getRemoteUser() != null) ? httpServletRequest.getRemoteUser() : "N/A"));
            }

            filterChain.doFilter(httpServletRequest, httpServletResponse);

        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
            // Java's precise rethrow lets this caught Exception be rethrown from a method that
            // declares only IOException and ServletException. This works because the try body can
            // throw only those two checked types plus unchecked exceptions.
            throw e;
        }

    }

    @Override
    public void destroy() {
    }

}
