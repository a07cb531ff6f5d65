/*
 * Attempts single sign-on from a SPNEGO Negotiate header, then applies group-based seat rules
 * before letting the request continue. doFilter passes the request straight down the chain when
 * the plugin is disabled, the license is invalid, the session already holds a Seraph user, or any
 * of the four Kerberos settings is empty. Otherwise a fresh KerberosAuthenticator checks the
 * token, the realm part is cut from the returned principal, and processIUMRedirect either
 * continues the chain, enables the user from the disabled groups, or renders the queue page. Any
 * authentication failure falls back to the plain chain.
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
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;
import de.landevex.jira.addon.IUM.utils.HTTPDebugUtil;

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
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerKbrFilter implements Filter {

	private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerKbrFilter.class);
	private static UserManager userManagerJira = ComponentAccessor.getUserManager();

	@ComponentImport
	private final TemplateRenderer renderer;

	@ComponentImport
	private final ApplicationProperties applicationProperties;

	@Inject
	public IntelligentUserManagerKbrFilter(final TemplateRenderer renderer,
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
			LOG.info("IntelligentUserManagerKbrFilter doFilter " + httpServletRequest.getRequestURI());
		}

		Principal principal = getLoggedInPrincipalFromRequest(httpServletRequest);
		if (LOG.isDebugEnabled()) {
			if (principal == null) {
				LOG.debug("Session found; BUT it has no Principal in it");
			} else {
				LOG.debug("Session found; '" + principal.getName() + "' is present");
			}
		}

		// If there is already a session (Seraph) present, then the user has logged
		// in the normal way
		// and we don't want to spnego
		if (principal != null) {
			chain.doFilter(request, response);
			return;
		}

		// All four settings are required, and StringUtils.isEmpty treats null as empty, so a
		// missing account, password, realm or KDC means no Kerberos attempt.
		boolean skipFilter = (StringUtils.isEmpty(DAO.getKbrComputerAccount())
				|| StringUtils.isEmpty(DAO.getKbrComputerPassword()) || StringUtils.isEmpty(DAO.getKbrRealm())
				|| StringUtils.isEmpty(DAO.getKbrKDC()));

		// if some parameters are not provided for Kerberos SSO - skip SSO
		if (skipFilter) {
			chain.doFilter(request, response);
			return;
		}

		String authHeader = httpServletRequest.getHeader("Authorization");
		if (authHeader != null && !authHeader.isEmpty()) {

			if (LOG.isDebugEnabled()) {
				LOG.debug("Authorization header found");
			}
			// Any other scheme, such as Basic, falls through to the plain chain call at the end.
			// The authenticator also requires a space after the word, so a bare Negotiate yields
			// null, the later split throws, and the catch passes the request through.
			if (authHeader.startsWith("Negotiate")) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("SPNEGO/Kerberos token detected.");
				}

				if (LOG.isDebugEnabled()) {
					LOG.info("IntelligentUserManagerKbrFilter doFilter debug request");
					HTTPDebugUtil.doDebugRequestData(request, response);
				}

				// The login and token check run with the system class loader as the thread's
				// context loader. The finally restores the original even when the chain or the
				// rendering throws, so the thread goes on to later work unchanged.
				ClassLoader originalCl = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
					String user;
					ApplicationUser applicationUser;
					try {
						// A new authenticator, and with it a new JAAS login as the computer
						// account, is made for every Negotiate request.
						KerberosAuthenticator authenticator = new KerberosAuthenticator(DAO.getKbrComputerAccount(),
								DAO.getKbrComputerPassword());
						if (LOG.isDebugEnabled()) {
							LOG.debug("authenticator = " + authenticator.toString());
						}
						String userName = authenticator.authenticate(authHeader);
						if (LOG.isDebugEnabled()) {
							LOG.debug("authenticate KERBEROS_USER={}", userName);
						}

						user = userName.split("@")[0]; // if userName contain '@' we split and take the first
						if (LOG.isDebugEnabled()) {
							LOG.debug("userName={}", user);
						}
						applicationUser = userManagerJira.getUserByName(user);
						if (LOG.isDebugEnabled()) {
							LOG.debug("user={}", user);
						}

					} catch (Exception e) {
						LOG.error("Error while authenticating the Kerberos token " + e.getMessage(), e);
						// if something is off- return out of kerberos and try the remianing sso stuff
						chain.doFilter(request, response);
						return;

					}
					// Outside the try, so a downstream failure is not answered by a second chain run.
					processIUMRedirect(applicationUser, user, httpServletRequest, httpServletResponse, chain);

				} finally {
					Thread.currentThread().setContextClassLoader(originalCl);
				}

				// Ends the Negotiate path so the request is never handed to the chain call below a
				// second time.
				return;
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("No Negotiate Authorization header present.");
		}

		chain.doFilter(request, response);
	}

	/**
	 * getSession() creates a session when none exists, so the attribute is read from a session
	 * that is never null.
	 */
	public Principal getLoggedInPrincipalFromRequest(HttpServletRequest httpServletRequest) {
		return (Principal) httpServletRequest.getSession().getAttribute("seraph_defaultauthenticator_user");
	}

	/**
	 * Decides by user name. IUM group members continue at once, disabled-group members go through
	 * enableUserFromGroup, and anyone in neither set continues unchanged. The IUM check comes
	 * first, so a user in both sets is never re-enabled.
	 */
	private void processIUMRedirect(ApplicationUser applicationUser, String user, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, FilterChain chain) throws IOException, ServletException {
		if (IntelligentUserManagerHelper.isUserInGroups(user, DAO.getIUMGroups())) {
			if (LOG.isDebugEnabled()) {
				LOG.info("KbrResponse user belong " + DAO.getIUMGroups());
			}
			chain.doFilter(httpServletRequest, httpServletResponse);
			return;

		}

		if (IntelligentUserManagerHelper.isUserInGroups(user, DAO.getIUMGroupsDisabled())) {
			// A CurrentUser carrying a user leads to the enabled path; otherwise its noOfUsers is
			// shown as the queue size.
			CurrentUser currentUser = IntelligentUserManagerHelper.enableUserFromGroup(user, httpServletRequest);

			if (currentUser != null && currentUser.user != null) {
				ApplicationUser theUser = currentUser.user;
				IntelligentUserManagerHelper.simulateUserToEnabledGroup(theUser);
				// Both the session attribute and the tracker record are set before the chain runs,
				// so they exist while downstream handles the request.
				httpServletRequest.getSession().setAttribute("IUMUSER", user);
				LandevexUserSessionTracker.forceRecordDBInteraction(httpServletRequest);
				if (LOG.isDebugEnabled()) {
					LOG.info("KbrResponse user enabled " + user);
				}
				chain.doFilter(httpServletRequest, httpServletResponse);
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.info("KbrResponse user NOT enabled " + user);
				}
				renderQueueVM(currentUser.noOfUsers, httpServletRequest, httpServletResponse);
				return;
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.info("KbrResponse user NOT belong " + DAO.getIUMGroupsDisabled());
			}
			chain.doFilter(httpServletRequest, httpServletResponse);
			return;
		}

	}

	/**
	 * Fills the queue template from the configured duration, identity provider URL, logo and
	 * messages, plus the queue size and absolute base URL, and writes it straight to the response.
	 * The content type is set before getWriter so the UTF-8 charset applies to the writer.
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
