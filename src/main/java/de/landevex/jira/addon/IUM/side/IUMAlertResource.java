package de.landevex.jira.addon.IUM.side;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import de.landevex.jira.addon.IUM.model.IUMAlert;
import de.landevex.jira.addon.IUM.model.IUMAlertDTO;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Provides REST endpoints for alert management.
 *
 * <p>This resource allows administrators to retrieve and dismiss alerts
 * through REST API endpoints.</p>
 *
 * <p>The resource requires a valid license and provides access to alerts for admin users only.</p>
 *
 */
@Path("/ium-alert")
@Component
@LicensedOnly
public class IUMAlertResource
{

    private final IUMAlertRepository iumAlertRepository;
    private final HelperTrialProcessing helperTrialProcessing;
    

    /**
    * Constructs an IUMAlertResource with the provided repository.
     * 
     * @param iumAlertRepository Repository for accessing alert data
     * @param helperTrialProcessing Helper for processing trial part
    */
    public IUMAlertResource(final IUMAlertRepository iumAlertRepository, final HelperTrialProcessing helperTrialProcessing)
    {
        this.iumAlertRepository = iumAlertRepository;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    /**
     * Gets active admin alerts for the current user.
     * 
     * <p>This endpoint returns alerts that are marked for admin visibility and are currently active.
     * Non-admin users will receive an empty response.</p>
     * 
     * @return JSON response containing list of alert messages
     */
    @GET
    @Path("/alerts")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAdminAlert()
    {

        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        Map<String, Object> map = new HashMap<>();

        // Anonymous and non-admin callers still get HTTP 200 with an empty JSON object, not an
        // error status.
        if(user != null && isUserAdmin(user))
        {
            IUMAlert[] alerts = iumAlertRepository.getAdminActiveAlerts();
            // A null or empty result leaves the map empty, so the client gets "{}" with no
            // "messages" key rather than an empty list.
            if(alerts != null && alerts.length > 0)
            {
                // Grouping by type yields one message per alert type. The groups sit in a HashMap,
                // so the order of "messages" follows hash order, not repository order.
                Map<Integer, List<IUMAlertDTO>> mapAlerts = Arrays.stream(alerts).map(IUMAlertDTO::fromAO).collect(Collectors.groupingBy(IUMAlertDTO::getType));
            
                List<String> messages = new ArrayList<>();

                for(Integer key : mapAlerts.keySet())
                {
                    List<IUMAlertDTO> values = mapAlerts.get(key);

                    // groupingBy never produces an empty list, so a value is always present.
                    // Within a type, the first alert in the repository's array order wins and
                    // later ones of that type are dropped.
                    Optional<IUMAlertDTO> alert = values.stream().findFirst();
                    if(alert.isPresent())
                    {
                        messages.add(alert.get().getMessage());
                    }
                }

                map.put("messages", messages);
            }            
        }

        return Response.ok(map).build();
    }

    /**
     * Dismisses admin alerts for the current user.
     * 
     * <p>This endpoint marks admin alerts as dismissed. Only admin users can dismiss alerts.</p>
     * 
     * @return JSON response containing the messages of the dismissed alerts
     */
    @POST
    @Path("/dismiss")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dismissAdminAlert()
    {

        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        Map<String, Object> map = new HashMap<>();

        if(user != null && isUserAdmin(user))
        {
            // All returned alerts are dismissed by this call, but the response carries only one
            // message per type, the same way as the alert listing.
            IUMAlert[] alerts = iumAlertRepository.dismissAdminActiveAlert();
            if(alerts != null && alerts.length > 0)
            {
                Map<Integer, List<IUMAlertDTO>> mapAlerts = Arrays.stream(alerts).map(IUMAlertDTO::fromAO).collect(Collectors.groupingBy(IUMAlertDTO::getType));
            
                List<String> messages = new ArrayList<>();

                for(Integer key : mapAlerts.keySet())
                {
                    List<IUMAlertDTO> values = mapAlerts.get(key);

                    Optional<IUMAlertDTO> alert = values.stream().findFirst();
                    if(alert.isPresent())
                    {
                        messages.add(alert.get().getMessage());
                    }
                }

                map.put("messages", messages);
            }            
        }

        return Response.ok(map).build();
    }

    /**
     * Checks if the current user has admin privileges.
     * 
     * @param user The user to check for admin privileges
     * @return true if the user is in the jira-administrators group
     */
    private boolean isUserAdmin(ApplicationUser user){

        // Only membership in this exact group counts. Admin rights granted through any other group
        // or permission do not make a user admin here.
        return ComponentAccessor.getGroupManager().isUserInGroup(
            user, "jira-administrators");
        
    }
}
