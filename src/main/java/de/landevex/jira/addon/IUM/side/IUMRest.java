package de.landevex.jira.addon.IUM.side;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.NavUserDTO;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.session.LandevexUserSessionTracker;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Main REST API endpoint of the add-on.
 *
 * <p>This resource provides various REST endpoints for license management,
 * configuration retrieval, and debugging operations.</p>
 *
 * <p>Key features include:</p>
 * <ul>
 *   <li>License information retrieval</li>
 *   <li>Configuration parameter access</li>
 *   <li>User activity notifications</li>
 *   <li>Diagnostic endpoints for troubleshooting</li>
 * </ul>
 *
 */
@Path("/")
@Consumes(MediaType.TEXT_HTML)
@Produces(MediaType.TEXT_PLAIN)
@Component
@LicensedOnly
public class IUMRest {

    private static final Logger LOG = LoggerFactory.getLogger(IUMRest.class);

    @ComponentImport
    private final UserManager userManager;

    private com.atlassian.jira.user.util.UserManager userManagerJira;

    @ComponentImport
    private final ApplicationRoleManager applicationRoleManager;

    @ComponentImport
    private final ApplicationAuthorizationService applicationAuthorizationService;

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    /**
     * This formatter is shared by every request to the debug endpoints below.
     */
    private static FastDateFormat SDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * This is resolved once, when the class is initialised, not per request.
     */
    private static final GroupManager groupManager = ComponentAccessor.getGroupManager();

	/**
	 * Constructs an IUMRest resource with required dependencies.
	 * 
	 * @param userManager User manager for user operations
	 * @param applicationRoleManager Application role manager
	 * @param applicationAuthorizationService Application authorization service
	 * @param jiraAuthenticationContext JIRA authentication context
	 */
    @Inject
	public IUMRest(final UserManager userManager, final ApplicationRoleManager applicationRoleManager, 
        final ApplicationAuthorizationService applicationAuthorizationService,
        final JiraAuthenticationContext jiraAuthenticationContext) {
		this.userManager = userManager;
        // This is Jira's own UserManager, taken from ComponentAccessor. It is separate from the
        // injected SAL UserManager used for the admin check.
        this.userManagerJira = ComponentAccessor.getUserManager();
        this.applicationRoleManager = applicationRoleManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.applicationAuthorizationService = applicationAuthorizationService;
	}

	/**
	 * Retrieves license information for administrators.
	 * 
	 * @param request HTTP servlet request
	 * @return JSON response containing license details
	 */
	@Path("/sidelicense")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSideLicenseDetails( @Context HttpServletRequest request )
	{
		UserKey userkey = userManager.getRemoteUserKey();

        LicenseData ourSideLicense = ConditionEvaluatorImpl.getSideLicense();
		// The status is computed for every caller, even when no license is present. Only the
		// detail fields below depend on admin rights.
		VerifyMessage.License_Result licenseStatus = VerifyMessage.getLicenseStatus(ourSideLicense);
        LicenseDetails licenseDetails = null;
		
		// Anonymous and non-admin callers get the status only: due date null, 0 users and empty
		// strings. This is the same shape as for an admin with no license.
		if (userkey != null && userManager.isAdmin(userkey))
		{	
			if (ourSideLicense != null)
            {
                licenseDetails = new LicenseDetails(
                    licenseStatus,
                    ourSideLicense.getDueDate().toString(),
                    ourSideLicense.getUsers(), 
                    ourSideLicense.getSSN(), 
                    ourSideLicense.getCustomer(),                   
                    DAO.getSideLicense());
            }
            else
            {
               licenseDetails = new LicenseDetails(licenseStatus, null, 0, "", "", "");
            }			
		}
		else
        {
        	licenseDetails =  new LicenseDetails(licenseStatus, null, 0, "", "", "");
        }

		return Response.ok (licenseDetails).build();
	}

	/**
	 * Lists the oldest users of a specific group (debug endpoint).
	 * 
	 * @param request HTTP servlet request containing group parameter
	 * @return JSON response with user information
	 */
	@Path("/view")
	@GET
	@Consumes (MediaType.APPLICATION_JSON )
	@Produces (MediaType.APPLICATION_JSON )
	@AdminOnly
	public Response getUserAction4Group( @Context HttpServletRequest request ) {

		// A missing "group" parameter arrives as null and is passed on unchanged.
		String group = request.getParameter("group");

        List<String> retVal = new ArrayList<>();
        // The repository is looked up on each request. If it cannot be found, the endpoint returns
        // an empty JSON list with status 200 instead of an error.
        PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
        if (pocketRepository != null) {
            List<NavUserDTO> navUsers = pocketRepository.getOldestUsers(group, 0, 50);

            for(NavUserDTO navUser : navUsers) {
                // The user name falls back to getUserNameEx when getUserName is null. A missing
                // group or access time is printed as "N/A".
                retVal.add(String.format("User %s - Group %s,  date %s",
                        navUser.getUserName() != null? navUser.getUserName() : navUser.getUserNameEx(),
                        navUser.getGroupNameEx() != null? navUser.getGroupNameEx() : "N/A",
                        navUser.getLastAccessTime() != null ? SDF.format(navUser.getLastAccessTime()) : "N/A"));
            }
        }

        return Response.ok(retVal).build();

	}

	/**
	 * Retrieves NavUser information for a specific username (debug endpoint).
	 * 
	 * @param request HTTP servlet request containing username parameter
	 * @return JSON response with NavUser information
	 */
	@Path("/username")
	@GET
	@Consumes (MediaType.APPLICATION_JSON )
	@Produces (MediaType.APPLICATION_JSON )
	@AdminOnly
	public Response getNavUserForUser( @Context HttpServletRequest request ) {

		// A missing "username" parameter arrives as null and is passed on unchanged.
		String username = request.getParameter("username");

        List<String> retVal = new ArrayList<>();
        PocketRepository pocketRepository = ComponentAccessor.getOSGiComponentInstanceOfType(PocketRepository.class);
        if (pocketRepository != null) {
            List<NavUserDTO> navUsers = pocketRepository.getNavUserForUserName(username);

            for(NavUserDTO navUser : navUsers) {
                // The same fallbacks apply as in the group listing, with the ID in place of the
                // group name.
                retVal.add(String.format("User %s - ID %s,  date %s",
                        navUser.getUserName() != null? navUser.getUserName() : navUser.getUserNameEx(),
                        navUser.getID() != null? navUser.getID() : "N/A",
                        navUser.getLastAccessTime() != null ? SDF.format(navUser.getLastAccessTime()) : "N/A"));
            }
        }
        return Response.ok(retVal).build();

	}

	/**
	 * Gets the duration and sync interval configuration.
	 * 
	 * @return JSON response containing interval settings
	 */
    @Path("/apps/interval")
	@GET
	@Consumes (MediaType.APPLICATION_JSON )
	@Produces (MediaType.APPLICATION_JSON )
    public Response getDefaultInterval( ) {

        // This value is used only as the error body. On failure the client gets a bare 0 with
        // status 200 instead of the duration/sync map.
        int interval = 0;

        try {
            int duration = ParseUtil.safeParseInt(DAO.getDuration());
            int sync = ParseUtil.safeParseInt(DAO.getSyncLicenseInterval());            

            // The response keys are "duration" and "sync", each an int taken from the stored
            // configuration.
            Map<String, Integer> map = new HashMap<>();
            map.put("duration", duration);
            map.put("sync", sync);

            return Response.ok(map).build();
        } catch(Exception e){
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok(interval).build();
        }
    }

	/**
	 * Gets the activity notification configuration.
	 * 
	 * @return JSON response containing activity configuration
	 */
    @Path("/apps/notifyActivityConfig")
	@GET
	@Consumes (MediaType.APPLICATION_JSON )
	@Produces (MediaType.APPLICATION_JSON )
    public Response getNotifyActivityConfig( ) {

        jiraAuthenticationContext.getLoggedInUser();
        try {

            boolean activeReader = DAO.getActiveReaderAsBool();
            Map<String, Boolean> map = new HashMap<>();
            map.put("activeReader", activeReader);
            return Response.ok(map).build();
        } catch(Exception e){
            LOG.error("Exception " + e.getMessage(), e );
            // On failure the status is still 200 but the body is empty, so clients must handle a
            // missing "activeReader" key.
            return Response.ok().build();
        }
    }

    /**
     * Records a user interaction for the current session.
     *
     * @param httpServletRequest The request
     * @param httpServletResponse The response
     * @return JSON response, or a bad request if the activity could not be recorded
     */
    @Path("/apps/notifyActivity")
	@POST
	@Consumes (MediaType.APPLICATION_JSON )
	@Produces (MediaType.APPLICATION_JSON )
    public Response notifyActivity(@Context HttpServletRequest httpServletRequest,
        @Context HttpServletResponse httpServletResponse) {

        jiraAuthenticationContext.getLoggedInUser();

        try {
            // Any exception thrown while recording is turned into HTTP 400 with a plain message.
            // On success the body is the number 0.
            LandevexUserSessionTracker.recordInteraction(httpServletRequest);
        }
        catch(Exception e)
        {
            LOG.error("Exception: " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity("Failed to mark activity !").build();
        }

        return Response.ok(0).build();
    }

}
