/*
 * Publishes a user-action analytics event for each request from a logged-in user while auditing is
 * on, then passes the request down the chain. The event is published before the chain runs. The
 * session tracker records the interaction afterwards in a finally block, so it runs whether the
 * downstream call returns or throws. Failures in the event step or the tracking step are logged
 * and do not stop the request.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnlicensedSiteAccess;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.analytical.UserActionEvent;
import de.landevex.jira.addon.IUM.analytical.UserActionEventType;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;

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
public class AccessLogFilter implements Filter {

    private static final Logger LOG =
            LoggerFactory.getLogger(AccessLogFilter.class);

    @ComponentImport
    private EventPublisher eventPublisher;
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @Inject
    public AccessLogFilter(EventPublisher eventPublisher, JiraAuthenticationContext jiraAuthenticationContext) {
        this.eventPublisher = eventPublisher;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

        LOG.info("AccessLogFilter initialized.");

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        // Both casts assume an HTTP request and response; any other kind would throw
        // ClassCastException here, before the chain is reached.
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

        // Runs before the chain, so the event is already published even if downstream processing
        // later fails.
        doUserAnalytical(httpServletRequest, httpServletResponse);

        try {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
        } finally {
            try {
                // Exceptions from the tracker are logged and dropped here, but an exception thrown
                // by the chain itself still propagates once this finally block ends.
                LandevexUserSessionTracker.recordInteraction(httpServletRequest);
            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns without publishing when auditing is off, when the container reports no remote user
     * or no request URI, or when Jira has no logged-in user. Otherwise the event is built for the
     * Jira user with null as its second argument.
     */
    public void doUserAnalytical(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

        String userName = httpServletRequest.getRemoteUser();
        String requestURI = httpServletRequest.getRequestURI();

        if(!DAO.getAuditStatus()) {
            return;
        }

        if (userName == null || requestURI == null) {
            return;
        }

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return;
        }

        try {
            if(DAO.getAuditStatus()) {

                UserActionEvent userActionEvent = UserActionEvent.createUserActionEvent4Type(user, null, UserActionEventType.USER_ACTION);
                eventPublisher.publish(userActionEvent);

            }
        } catch (Exception e) {
            // Failures while building or publishing the event are only logged, so doFilter always
            // goes on to call the chain.
            LOG.error("Exception: " + e.getMessage(), e);
        }

    }

    @Override
    public void destroy() {
    }
}
