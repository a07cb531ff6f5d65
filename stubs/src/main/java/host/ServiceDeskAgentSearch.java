// Stand-in for the Service Desk agent search: the project's agents (users with Service Desk access in one of its roles) matching the query.
package host;

import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ServiceDeskAgentSearch extends HttpServlet {
    /** Mapped with "/*": the rest of the path is /{projectKey}/search. */
    public static final String PATH = "/rest/servicedesk/1/pages/people/agents";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        InMemoryJira jira = Host.get().jira;
        String[] path = Objects.toString(request.getPathInfo(), "").split("/");
        if (path.length != 3 || !"search".equals(path[2]) || jira.getProjectByCurrentKey(path[1]) == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String query = Objects.toString(request.getParameter("query"), "").trim().toLowerCase(Locale.ROOT);
        List<Map<String, String>> agents = jira.getAllUsers().stream()
                .filter(u -> jira.canUseApplication(u, ApplicationKeys.SERVICE_DESK) && jira.isProjectRoleMember(path[1], u) && matches(u, query))
                .map(u -> Map.of("key", u.getKey(), "name", u.getUsername(), "displayName", u.getDisplayName(),
                        "emailAddress", u.getEmailAddress()))
                .toList();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        MAPPER.writeValue(response.getOutputStream(), Map.of("results", agents));
    }

    private static boolean matches(ApplicationUser user, String query) {
        return query.isEmpty() || user.getUsername().toLowerCase(Locale.ROOT).contains(query)
                || user.getDisplayName().toLowerCase(Locale.ROOT).contains(query)
                || user.getEmailAddress().toLowerCase(Locale.ROOT).contains(query);
    }
}
