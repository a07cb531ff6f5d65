// Stand-in for the sign-in pages of Jira's SSO plug-in that the add-on's filters sit in front of: no IdP is called, no code or assertion is checked.
package host;

import com.atlassian.plugins.authentication.api.config.oidc.OidcConfig;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SsoPages extends HttpServlet {
    public static final String EXTERNAL_LOGIN = "/plugins/servlet/external-login";
    public static final String OIDC_CALLBACK = "/plugins/servlet/oidc/callback";
    public static final String SAML_CONSUMER = "/plugins/servlet/samlconsumer";
    /** The authorisation URL of each seeded IdP config, by id. */
    static final Map<Long, String> AUTHORIZATION_URLS = new ConcurrentHashMap<>();

    /** external-login/{id}: to the OIDC IdP's authorisation URL with a fresh state; the OIDC callback: to "/". */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (OIDC_CALLBACK.equals(request.getServletPath())) {
            response.sendRedirect("/");
            return;
        }
        if (!EXTERNAL_LOGIN.equals(request.getServletPath())) {
            super.doGet(request, response);
            return;
        }
        String id = Objects.toString(request.getPathInfo(), "/").substring(1);
        String url = Host.get().jira.getIdpConfigs().stream()
                .filter(c -> c instanceof OidcConfig && String.valueOf(c.getId()).equals(id))
                .map(c -> AUTHORIZATION_URLS.get(c.getId())).filter(Objects::nonNull).findFirst().orElse(null);
        if (url == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String redirectUri = Host.get().properties.getBaseUrl(null) + OIDC_CALLBACK;
        response.sendRedirect(url + (url.contains("?") ? "&" : "?") + "state=" + UUID.randomUUID()
                + "&redirect_uri=" + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8));
    }

    /** The SAML consumer: to "/" (the add-on's SAML filter reads the SAMLResponse itself). */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (!SAML_CONSUMER.equals(request.getServletPath())) {
            super.doPost(request, response);
            return;
        }
        response.sendRedirect("/");
    }
}
