package de.landevex.jira.addon.IUM.side;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import de.landevex.jira.addon.IUM.config.DAO;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * REST resource for SAML security notice status.
 * 
 * <p>This resource provides information about whether the SAML security notice
 * should be displayed to administrators in the UI.</p>
 */
@Path("/saml-security-notice")
@Component
public class SAMLSecurityNoticeResource {

    /**
     * Gets the status of SAML security notice.
     * 
     * @return Response containing whether to show the notice
     */
    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatus() {
        Map<String, Object> map = new HashMap<>();
        
        // Only show to administrators and when notice is actually needed
        boolean shouldShow = isUserAdmin() && isNoticeNeeded();
        
        // The "show" key is always present. It is false for anonymous and non-admin callers,
        // whatever the SAML settings are.
        map.put("show", shouldShow);
        
        return Response.ok(map).build();
    }
    
    /**
     * Checks if the SAML security notice should be shown based on current settings.
     * 
     * @return true if notice should be shown
     */
    private static boolean isNoticeNeeded() {
        // Show notice if SAML is configured and signature validation is not enabled or no certificate set
        if (!StringUtils.isEmpty(DAO.getSamlIdp()) && !StringUtils.isEmpty(DAO.getSamlMapping())) {
            // Both the IdP and the mapping must be set before the notice can appear. It then
            // appears when either no certificate is stored or signature validation is off.
            return StringUtils.isEmpty(DAO.getSamlCertificate()) || !DAO.getSamlValidateSignature();
        }
        return false;
    }
    
    /**
     * Checks if current user is a Jira administrator.
     * 
     * @return true if user is admin
     */
    private static boolean isUserAdmin() {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // An anonymous caller yields false. Only membership in the jira-administrators group
        // counts as admin.
        return user != null && 
               ComponentAccessor.getGroupManager().isUserInGroup(user, "jira-administrators");
    }
}
