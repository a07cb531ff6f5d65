// Stand-in for Jira's REST security layer: honours @AdminOnly, @LicensedOnly and @RequiresXsrfCheck on the resource class or method.
package host;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.entity.PluginLicense;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class RestSecurity implements ContainerRequestFilter {
    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext request) {
        ApplicationUser user = Host.get().jira.getLoggedInUser();
        // Administrator here means membership of InMemoryJira.ADMIN_GROUP, whereas Jira's
        // @AdminOnly checks the user's administrator permission, whichever groups grant it.
        if (marked(AdminOnly.class) && !Host.get().jira.isUserInGroup(user, InMemoryJira.ADMIN_GROUP)) {
            deny(request, user == null ? 401 : 403, "Administrators only");
        } else if (marked(LicensedOnly.class) && !Host.get().pluginLicenses.getLicense().exists(PluginLicense::isValid)) {
            deny(request, 401, "unlicensed");
        } else if (marked(RequiresXsrfCheck.class) && "POST".equals(request.getMethod())
                && !"no-check".equals(request.getHeaderString("X-Atlassian-Token"))) {
            deny(request, 403, "XSRF check failed");
        }
    }

    private boolean marked(Class<? extends Annotation> annotation) {
        Method method = resourceInfo.getResourceMethod(); // null for OPTIONS
        return method != null && (method.isAnnotationPresent(annotation) || resourceInfo.getResourceClass().isAnnotationPresent(annotation));
    }

    private static void deny(ContainerRequestContext request, int status, String message) {
        request.abortWith(Response.status(status).type(MediaType.TEXT_PLAIN).entity(message).build());
    }
}
