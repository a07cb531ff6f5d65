/*
 * Handles SAML sign-in for users managed through enabled and disabled groups. Requests to the
 * login entry points first record their destination in a shared cache keyed by the JSESSIONID
 * cookie value. A later request carrying SAMLResponse is validated and mapped to a Jira user.
 * Depending on group membership, the user is passed on, enabled and logged in through seraph
 * session attributes, or shown a queue page. The downstream chain runs through a capturing
 * wrapper, so a failed or login-form result can be undone and passed through, and getRedirectURL
 * then consumes the recorded destination once.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.cache.request.RequestCache;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.ImmutableSet;

import de.landevex.jira.addon.IUM.cache.SharedCacheService;
import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.CurrentUser;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;
import de.landevex.jira.addon.IUM.saml.SAMLHelper;
import de.landevex.jira.addon.IUM.saml.SAMLSignatureValidationException;
import de.landevex.jira.addon.IUM.utils.HTTPDebugUtil;
import de.landevex.jira.addon.IUM.utils.RedirectValidationUtil;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerSAMLFilter implements Filter {
	private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerSAMLFilter.class);
	/**
	 * These collaborators are static and set by the constructor, so every instance and the static
	 * performAction4UserToEnabledGroup share the last injected values.
	 */
	@ComponentImport
	private static PluginLicenseManager pluginLicenseManager; 
	@ComponentImport
	private static ApplicationProperties applicationProperties;
	@ComponentImport
	private static TemplateRenderer renderer;
	/**
	 * Resolved once when the class loads, not per request.
	 */
	private static UserManager userManagerJira = ComponentAccessor.getUserManager();
	private final SharedCacheService sharedCacheService;

	private static final GroupManager groupManager = ComponentAccessor.getGroupManager();

	@Inject
	public IntelligentUserManagerSAMLFilter(
			PluginLicenseManager pluginLicenseManager,
			ApplicationProperties applicationProperties,
			TemplateRenderer renderer,
			final SharedCacheService sharedCacheService
			) {
		IntelligentUserManagerSAMLFilter.pluginLicenseManager = pluginLicenseManager;
		IntelligentUserManagerSAMLFilter.applicationProperties = applicationProperties;
		IntelligentUserManagerSAMLFilter.renderer = renderer;
		this.sharedCacheService = sharedCacheService;
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		if(!ConditionEvaluatorImpl.isLicenseValid()) {
			chain.doFilter(request, response);
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.info("IntelligentUserManagerSAMLFilter doFilter debug request");
			HTTPDebugUtil.doDebugRequestData(request, response);
		}
		// Only an exactly empty IdP setting bypasses SAML handling; the same value is also the
		// fallback redirect target and the queue page link.
		if ("".equals(DAO.getSamlIdp())) {
			chain.doFilter(request, response);
			return;
		}
		// Each of the three entry points carries its target in a different parameter, and
		// whichever is present is cached so the post-login redirect can return there. If several
		// match, the last write for the session key wins.
		if (httpRequest.getRequestURI().contains("/plugins/servlet/external-login") && !StringUtils.isEmpty(httpRequest.getParameter("authDest"))) {
			doStoredCurrentSession(httpRequest,httpRequest.getParameter("authDest"));
		}
		if (httpRequest.getRequestURI().contains("/plugins/servlet/samlsso") && !StringUtils.isEmpty(httpRequest.getParameter("redirectTo"))) {
			doStoredCurrentSession(httpRequest,httpRequest.getParameter("redirectTo"));
		}
		if (httpRequest.getRequestURI().contains("/login.jsp") && !StringUtils.isEmpty(httpRequest.getParameter("os_destination"))) {
			doStoredCurrentSession(httpRequest,httpRequest.getParameter("os_destination"));
		}
		// From here on every chain call gets the wrapped request, so downstream code sees its
		// version of the parameters.
		XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper(httpRequest, applicationProperties);
		String samlPar = xssRequest.getParameter("SAMLResponse");
		if (LOG.isDebugEnabled()) {
			LOG.info("SAML Check SAMLResponse present: " + (samlPar != null));
		}
		if (samlPar == null) {
			chain.doFilter(xssRequest, response);
			return;
		}
		String user;
		try {
			user = SAMLHelper.getSAMLUserFromSAMLResponse(samlPar);
		} catch (SAMLSignatureValidationException e) {
			LOG.warn("Rejecting SAML response with invalid signature: " + e.getMessage());
			httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "SAML response signature validation failed");
			return;
		}
		if (user == null) {
			chain.doFilter(xssRequest, response);
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.info("SAML user: " +user);
		}
		ApplicationUser applicationUser=userManagerJira.getUserByName(user);
		String myRedirLocation = "";
		// User not found in Jira: the chain runs once with a captured response. Only if that
		// returns 200 and no login form is the user looked up again and moved to the disabled
		// group before the redirect.
		if (applicationUser == null) {
			if (LOG.isDebugEnabled()) {
				LOG.info("SAML userManagerJira user: {} = null",user);
			}
			LandevexResponseWrapper myWrapper=new LandevexResponseWrapper(httpResponse);
			chain.doFilter(xssRequest, myWrapper);
			// Read before the status checks, so the cached destination is consumed even when the
			// response is passed through.
			myRedirLocation = getRedirectURL(httpRequest,myWrapper);
			if (LOG.isDebugEnabled()) {
				LOG.debug("CaptureAsString SAML user: " +myWrapper.getCaptureAsString());
				LOG.debug("CaptureAsString SAML X-AUSERNAME: " +myWrapper.getHeader("X-AUSERNAME"));
				LOG.debug("CaptureAsString SAML status: " +myWrapper.getStatus());
			}
			String capturedBody = myWrapper.getCaptureAsString();
			// A non-200 result, such as 302 or 500, is copied to the client together with its
			// captured body.
			if (myWrapper.getStatus() != HttpServletResponse.SC_OK) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("SAML got status={} back, passing it through", myWrapper.getStatus());
				}
				if (myWrapper.isGzipEncoded()) httpResponse.setHeader("Content-Encoding", null);
				httpResponse.setStatus(myWrapper.getStatus());
				httpResponse.getWriter().write(capturedBody);
				return;
			}
			if (isLoginFormResponse(capturedBody)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("SAML enableUserFromGroup for {} got login form back", user);
				}
				if (myWrapper.isGzipEncoded()) httpResponse.setHeader("Content-Encoding", null);
				httpResponse.getWriter().write(capturedBody);
				return;
			}
			// Looked up again because the chain may have created the user since the first lookup.
			applicationUser=userManagerJira.getUserByName(user);
			IntelligentUserManagerHelper.moveUserToDisabled(applicationUser);
			if (LOG.isDebugEnabled()) {
				LOG.debug("SAML user {} redirect to {}", applicationUser, myRedirLocation);
			}
			httpResponse.sendRedirect(myRedirLocation);
			return;
		}
		// Users already in an enabled group, or in no disabled group, need no action and pass
		// straight through.
		if (IntelligentUserManagerHelper.isUserInGroups(applicationUser,DAO.getIUMGroups())) {
			chain.doFilter(xssRequest, response);
			return;
		}
		if (!IntelligentUserManagerHelper.isUserInGroups(applicationUser,DAO.getIUMGroupsDisabled())) {
			chain.doFilter(xssRequest, response);
			return;
		}
		// When the helper returns a user, the chain runs captured. A non-200 status or a login
		// form removes the user from the enabled groups again and passes the result through, so a
		// failed login does not leave the user enabled.
		CurrentUser currentUser=IntelligentUserManagerHelper.enableUserFromGroup(user, xssRequest);
		if (currentUser!=null && currentUser.user!=null) {
			ApplicationUser theUser=currentUser.user;
			LandevexResponseWrapper myWrapper=new LandevexResponseWrapper(httpResponse);
			chain.doFilter(xssRequest, myWrapper);
			String capturedBody = myWrapper.getCaptureAsString();
			if (LOG.isDebugEnabled()) {
				LOG.debug("CaptureAsString SAML user: " +capturedBody);
				LOG.debug("CaptureAsString SAML X-AUSERNAME: " +myWrapper.getHeader("X-AUSERNAME"));
				LOG.debug("CaptureAsString SAML status: " +myWrapper.getStatus());
			}
			if (myWrapper.getStatus() != HttpServletResponse.SC_OK) {
				IntelligentUserManagerHelper.removeUserFromGroup(theUser,DAO.getIUMGroups());
				if (LOG.isDebugEnabled()) {
					LOG.debug("SAML enableUserFromGroup for {} got status={} back, passing it through", theUser.getUsername(), myWrapper.getStatus());
				}
				if (myWrapper.isGzipEncoded()) httpResponse.setHeader("Content-Encoding", null);
				httpResponse.setStatus(myWrapper.getStatus());
				httpResponse.getWriter().write(capturedBody);
				return;
			}
			if (isLoginFormResponse(capturedBody)) {
				IntelligentUserManagerHelper.removeUserFromGroup(theUser,DAO.getIUMGroups());
				if (LOG.isDebugEnabled()) {
					LOG.debug("SAML enableUserFromGroup for {} got login form back, passing it through", theUser.getUsername());
				}
				if (myWrapper.isGzipEncoded()) httpResponse.setHeader("Content-Encoding", null);
				httpResponse.getWriter().write(capturedBody);
				return;
			}
			// mark the session as logged in for the seraph authenticator
			xssRequest.getSession().setAttribute("IUMUSER", theUser.getUsername());
			// Setting the seraph session user, clearing its logged-out marker and flagging the
			// login filter as done makes later requests in this session count as logged in.
			xssRequest.getSession().setAttribute("seraph_defaultauthenticator_user", theUser);
			xssRequest.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user",null);
			xssRequest.setAttribute("os_authstatus", "success");
			xssRequest.setAttribute("loginfilter.already.filtered", Boolean.TRUE);
			// No wrapper is passed, so the target comes from the cached destination, the IdP
			// setting or '/'.
			myRedirLocation = getRedirectURL(httpRequest,null);
			if (LOG.isDebugEnabled()) {
				LOG.info("SAML sendRedirect: {} user={} redirect={}",xssRequest.getRequestURI(), theUser.getUsername(), myRedirLocation);
			}
			httpResponse.sendRedirect(myRedirLocation);
			return;
		}
		// Otherwise the queue template is rendered with the count the helper reported.
		renderQueueVM(currentUser.noOfUsers,xssRequest, httpResponse);
	}

	/**
	 * Detects a login form by requiring both the os_username and os_password field names; a body
	 * with only one of them, or null, gives false.
	 */
	private boolean isLoginFormResponse(String capturedBody) {
		return capturedBody != null
				&& capturedBody.contains("name=\"os_username\"")
				&& capturedBody.contains("name=\"os_password\"");
	}

	/**
	 * Falls back in order: the cached destination if RedirectValidationUtil accepts it, the
	 * wrapper's captured redirect, the IdP setting, then '/'. For example, no JSESSIONID cookie, a
	 * null wrapper and an empty IdP setting give '/'. Any cached entry is removed by this call
	 * whatever the outcome.
	 */
	private String getRedirectURL(HttpServletRequest httpRequest,LandevexResponseWrapper responseWrapper) throws IOException
	{
		String myRedirLocation = getStoredCurrentSession(httpRequest);
		if (LOG.isDebugEnabled()) {
			LOG.debug("SAML filter get redirect location {} for requestId {}",myRedirLocation,httpRequest.getRequestURI());
		}
		if (!StringUtils.isEmpty(myRedirLocation) && !RedirectValidationUtil.isSafeRedirect(myRedirLocation, applicationProperties)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("SAML filter rejected unsafe stored redirect location {}", myRedirLocation);
			}
			myRedirLocation = "";
		}
		if (responseWrapper!=null && StringUtils.isEmpty(myRedirLocation)) {
			myRedirLocation = responseWrapper.getRedirectLocation();
		}
		if (StringUtils.isEmpty(myRedirLocation)) {
			myRedirLocation = DAO.getSamlIdp();
		}
		if (StringUtils.isEmpty(myRedirLocation)) {
			myRedirLocation = "/";
		}
		return myRedirLocation;
	}
	
	/**
	 * Stores the destination under the JSESSIONID cookie value. Without that cookie nothing is
	 * stored, and the later redirect uses the fallbacks.
	 */
	private void doStoredCurrentSession(HttpServletRequest httpServletRequest,String value)
	{
		Optional<Cookie> cookieOptional = getCookieFromRequest(httpServletRequest, "JSESSIONID");
		if (LOG.isDebugEnabled()) {
			LOG.debug("Cookie JSESSIONID {} ",cookieOptional.isPresent()?"found":"not found");
		}
	    if (cookieOptional.isPresent())
	    {
	      	String key = cookieOptional.get().getValue();
			sharedCacheService.put(key, value);
			if (LOG.isDebugEnabled()) {
				LOG.info("SAML filter store authDest {}",value);
			}
	    }
	}
	/**
	 * getAndRemove makes the destination one-shot; no cookie gives an empty string, which
	 * getRedirectURL treats as absent.
	 */
	private String getStoredCurrentSession(HttpServletRequest httpServletRequest)
	{
		Optional<Cookie> cookieOptional = getCookieFromRequest(httpServletRequest, "JSESSIONID");
		if (LOG.isDebugEnabled()) {
			LOG.debug("Cookie JSESSIONID {} ",cookieOptional.isPresent()?"found":"not found");
		}
	    if (cookieOptional.isPresent()) {
	    	String key=cookieOptional.get().getValue();
	    	String value = sharedCacheService.getAndRemove(key);
	        if (LOG.isDebugEnabled()) {
				LOG.info("SAML filter retrieve authDest {}",value);
			}
			return value;
	    }
	    return "";
	}
	
	/**
	 * Adjusts the group manager's request-scoped cache of lower-cased group names, so the user
	 * appears in (added true) or disappears from the paired enabled group without changing real
	 * membership. The two comma-separated settings are paired by position: disabled group i maps
	 * to enabled group i, so the enabled list needs at least as many entries. Returns true if any
	 * disabled group matched, and false when either setting is null, nothing matched or the field
	 * cannot be read.
	 */
	public static boolean performAction4UserToEnabledGroup(String userName, boolean added) {
		String groupEnabled=DAO.getIUMGroups();
		String groupDisabled=DAO.getIUMGroupsDisabled();
		
		if (groupEnabled!=null && groupDisabled!=null) {
			boolean retVal=false;
			ApplicationUser user = userManagerJira.getUserByName(userName);
			String[] groupsEnabled=groupEnabled.split(",");
			String[] groupsDisabled=groupDisabled.split(",");
			for (int i=0; i<groupsDisabled.length; i++) {
				if (groupManager.isUserInGroup(userName, groupsDisabled[i])) {
		    		groupManager.getGroup(groupsEnabled[i]);
		    		groupManager.getGroup(groupsDisabled[i]);
		    		Field field = null;
			        try {
						// patch the group manager's per-request cache of the user's group names
						field = FieldUtils.getField(groupManager.getClass(), "usernameToGroupNamesInLowerCase", true);
						field.setAccessible(true);
						@SuppressWarnings("unchecked")
						RequestCache<String,Set<String>> usernameToGroupNamesInLowerCase = (RequestCache<String, Set<String>>)field.get(groupManager);
			            // The cached set is copied because the entry is replaced, not changed in
			            // place. An immutable copy is loaded back by removing the entry and
			            // reading it with a supplier that returns the new set.
			            final Set<String> existingUsernameToGroupNames = new HashSet<String>(usernameToGroupNamesInLowerCase.get(userName));
			            if (added) {
			            	existingUsernameToGroupNames.add(groupsEnabled[i]);
			            } else {
			            	existingUsernameToGroupNames.remove(groupsEnabled[i]);
			            }
			            
			            final Set<String> updatedGroupNames  = new ImmutableSet.Builder<String>().addAll(existingUsernameToGroupNames).build();
			            usernameToGroupNamesInLowerCase.remove(user.getUsername());
				      	usernameToGroupNamesInLowerCase.get(user.getUsername(),() ->updatedGroupNames);
				      	retVal=true;
			        } catch (IllegalAccessException e) {
						LOG.error("Exception " + e.getMessage(), e);
						return false;
			        }
					if (LOG.isDebugEnabled()) {
		                LOG.debug("Verify Move[simulate] {} isIumEnabled={}  isIumDisabled={} ", user.getUsername(),
		                		IntelligentUserManagerHelper.isUserInGroups(user, groupsEnabled[i]),
		                		IntelligentUserManagerHelper.isUserInGroups(user, groupsDisabled[i])
		                		);
					}
				}
			}
			return retVal;
		}
		return false;
	}
    
    /**
     * A request without cookies gives an empty array instead of null; with duplicate names findAny
     * returns any one match.
     */
    public Optional<Cookie> getCookieFromRequest(final HttpServletRequest request, final String cookieName)
    {
        final Cookie[] cookies = Optional.ofNullable(request.getCookies()).orElse(new Cookie[0]);

        return Arrays.stream(cookies).filter(cookie -> cookie.getName().equals(cookieName)).findAny();
    }
    
    /**
     * Fills the template context from the DAO settings and the queue size, then writes the HTML
     * straight to the response.
     */
    private void renderQueueVM(int noOfUsers,HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,Object> context = new HashMap<>();
		context.put("duration", DAO.getDuration());
		context.put("queueSize", noOfUsers);
		context.put("redirUrl",DAO.getSamlIdp());
		context.put("urlLogo", DAO.getUrlLogo());
		context.put("queueMessage", DAO.getQueueMessage());
		context.put("tempDisconnect", DAO.getTempDisconnectMessage());
		context.put("baseurl",applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
		response.setContentType("text/html;charset=utf-8");
		renderer.render("templates/queue_IUM.vm", context, response.getWriter());
	}
}
