/*
 * Attempts single sign-on from an NTLM Authorization header and applies the same group-based seat
 * rules as the Negotiate filter, behind the same early pass-through gates. The user name is read
 * from the decoded NTLM message, cut at @ and resolved to a Jira user. processIUMRedirect then
 * either continues the chain, enables the user, or shows the queue page. When a user is enabled,
 * the downstream response is captured in a wrapper, so a returned login form can undo the group
 * change before the answer is replayed to the client.
 */
package de.landevex.jira.addon.IUM.krb;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.CurrentUser;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;
import de.landevex.jira.addon.IUM.listener.IUMListener;
import de.landevex.jira.addon.IUM.servlet.filter.LandevexResponseWrapper;
import de.landevex.jira.addon.IUM.utils.HTTPDebugUtil;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerNtlmFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerNtlmFilter.class);
    private static UserManager userManagerJira = ComponentAccessor.getUserManager();

    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final ApplicationProperties applicationProperties;

    public IntelligentUserManagerNtlmFilter(final TemplateRenderer renderer,
                                             final ApplicationProperties applicationProperties) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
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

        if (!IUMListener.PLUGIN_ENABLED) {
            chain.doFilter(request, response);
            return;
        }
        if (!ConditionEvaluatorImpl.isLicenseValid()) {
            chain.doFilter(request, response);
            return;
        }

        final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        final HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        if (LOG.isDebugEnabled()) {
            LOG.info("IntelligentUserManagerNtlmFilter doFilter " + httpServletRequest.getRequestURI());
        }

        Principal principal = getLoggedInPrincipalFromRequest(httpServletRequest);
        if (LOG.isDebugEnabled()) {
            if (principal == null) {
                LOG.debug("Session found; BUT it has no Principal in it");
            } else {
                LOG.debug("Session found; '" + principal.getName() + "' is present");
            }
        }
        if (principal != null) {
            chain.doFilter(request, response);
            return;
        }
        // The NTLM path is still gated on the four Kerberos settings; if any is empty, the header
        // is never read.
        boolean skipFilter = (StringUtils.isEmpty(DAO.getKbrComputerAccount())
                || StringUtils.isEmpty(DAO.getKbrComputerPassword()) || StringUtils.isEmpty(DAO.getKbrRealm())
                || StringUtils.isEmpty(DAO.getKbrKDC()));

        if (skipFilter) {
            chain.doFilter(request, response);
            return;
        }

        String authHeader = httpServletRequest.getHeader("Authorization");
        if (authHeader != null && !authHeader.isEmpty()) {

            if (LOG.isDebugEnabled()) {
                LOG.debug("Authorization header found");
            }
            // The scheme must be followed by a space. A Negotiate or Basic header, or a bare NTLM,
            // goes to the plain chain call at the end.
            if (authHeader.startsWith("NTLM ")) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("NTLM token detected.");
                }

                if (LOG.isDebugEnabled()) {
                    LOG.info("IntelligentUserManagerNtlmFilter doFilter debug request");
                    HTTPDebugUtil.doDebugRequestData(request, response);
                }

                String user;
                ApplicationUser applicationUser;
                try {
                    // The name comes from decoding the header's NTLM message; no Kerberos login or
                    // context class loader switch takes place on this path.
                    NTLMSecurityData securityData = NTLMDecoder.decodeAuthorizationHeader(authHeader);
                    String userName = securityData.getUsername();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("authenticate NTLM_USER={}", userName);
                    }

                    user = userName.split("@")[0]; // if userName contain '@' we split and take the first
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("userName={}", user);
                    }
                    applicationUser = userManagerJira.getUserByName(user);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("applicationUser={}", applicationUser);
                    }

                } catch (Exception e) {
                    // A decoding failure, or a null name from the decoder making the split throw,
                    // ends here, and the request continues down the chain without a signed-in
                    // user.
                    LOG.error("Error while authenticating the Kerberos token " + e.getMessage(), e);
                    // if something is off- return out of kerberos and try the remianing sso stuff
                    chain.doFilter(request, response);
                    return;

                }
                // Outside the try, so a downstream failure is not answered by a second chain run.
                processIUMRedirect(applicationUser, user, httpServletRequest, httpServletResponse, chain);
                // Prevents the fall-through chain call below once processIUMRedirect has answered.
                return;

            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("No NTLM Authorization header present.");
        }

        chain.doFilter(request, response);
    }

    /**
     * Seraph keeps the logged-in user under this session key; getSession() creates a session if
     * none exists.
     */
    public Principal getLoggedInPrincipalFromRequest(HttpServletRequest httpServletRequest) {
        return (Principal) httpServletRequest.getSession().getAttribute("seraph_defaultauthenticator_user");
    }

    /**
     * Unlike the Negotiate filter, group membership is checked on the resolved ApplicationUser,
     * while enabling still goes by name. IUM members continue at once, disabled-group members are
     * enabled or queued, and all others continue unchanged.
     */
    private void processIUMRedirect(ApplicationUser applicationUser, String user, HttpServletRequest httpServletRequest,
                                    HttpServletResponse httpServletResponse, FilterChain chain) throws IOException, ServletException {
        if (IntelligentUserManagerHelper.isUserInGroups(applicationUser, DAO.getIUMGroups())) {
            if (LOG.isDebugEnabled()) {
                LOG.info("KbrResponse applicationUser belong " + DAO.getIUMGroups());
            }
            chain.doFilter(httpServletRequest, httpServletResponse);

            return;

        }

        if (IntelligentUserManagerHelper.isUserInGroups(applicationUser, DAO.getIUMGroupsDisabled())) {
            CurrentUser currentUser = IntelligentUserManagerHelper.enableUserFromGroup(user, httpServletRequest);

            // When enableUserFromGroup returns null, the method returns without running the chain
            // or writing to the response.
            if (currentUser != null) {
                ApplicationUser theUser = currentUser.user;
                if (theUser != null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.info("KbrResponse applicationUser enabled " + theUser.getName());
                    }
                    // The chain writes into the wrapper, not the client response, so its output
                    // can be inspected first and then forwarded.
                    LandevexResponseWrapper landevexResponseWrapper = new LandevexResponseWrapper(httpServletResponse);
                    // wrap the response so a returned login form can be detected
                    chain.doFilter(httpServletRequest, landevexResponseWrapper);

                    String capturedBody = landevexResponseWrapper.getCaptureAsString();

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("CaptureAsString Kbr user: " + capturedBody);
                        LOG.debug("CaptureAsString Kbr X-AUSERNAME: " + landevexResponseWrapper.getHeader("X-AUSERNAME"));
                        LOG.debug("CaptureAsString Kbr status: " + landevexResponseWrapper.getStatus());
                    }

                    // A page with both login inputs means downstream still asked for a login, so
                    // the user is taken back out of the IUM groups; the form itself is still sent
                    // on to the client.
                    if (isLoginFormResponse(capturedBody)) {
                        IntelligentUserManagerHelper.removeUserFromGroup(theUser, DAO.getIUMGroups());
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Kbr enableUserFromGroup for {} got login form back, passing it through",
                                    theUser.getUsername());
                        }
                    }
                    // The client gets the downstream answer: its held redirect, else its body.
                    if (landevexResponseWrapper.getRedirectLocation() != null) {
                        httpServletResponse.sendRedirect(landevexResponseWrapper.getRedirectLocation());
                        return;
                    }
                    // When the wrapper reports gzip encoding, Content-Encoding is set to null
                    // before the captured text is written through the character writer.
                    if (landevexResponseWrapper.isGzipEncoded()) httpServletResponse.setHeader("Content-Encoding", null);
                    httpServletResponse.getWriter().write(capturedBody);

                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.info("KbrResponse applicationUser NOT enabled " + user);
                    }
                    // A CurrentUser without a user ends here, and its noOfUsers becomes the queue
                    // size on the rendered page.
                    renderQueueVM(currentUser.noOfUsers, httpServletRequest, httpServletResponse);
                    return;
                }
            } else {
                return;
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.info("KbrResponse applicationUser NOT belong " + DAO.getIUMGroupsDisabled());
            }
            chain.doFilter(httpServletRequest, httpServletResponse);
            return;
        }

    }

    /**
     * True only when both name="os_username" and name="os_password" appear in the text; null text,
     * or a page with only one of them, counts as no login form.
     */
    private boolean isLoginFormResponse(String capturedBody) {
        return capturedBody != null && capturedBody.contains("name=\"os_username\"")
                && capturedBody.contains("name=\"os_password\"");
    }

    /**
     * Same rendering as the Negotiate filter's queue page: configured duration, identity provider
     * URL, logo and messages, plus the queue size and absolute base URL, go into queue_IUM.vm
     * after the UTF-8 content type is set.
     */
    private void renderQueueVM(int noOfUsers, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("duration", DAO.getDuration());
        context.put("queueSize", noOfUsers);
        context.put("redirUrl", DAO.getSamlIdp());
        context.put("urlLogo", DAO.getUrlLogo());
        context.put("queueMessage", DAO.getQueueMessage());
        context.put("tempDisconnect", DAO.getTempDisconnectMessage());
        context.put("baseurl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/queue_IUM.vm", context, response.getWriter());

    }
}
