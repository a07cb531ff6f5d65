/*
 * Rewrites the Service Desk agent search response for a project. The downstream response is
 * captured in a buffer, parsed into an agent result, merged with agents found by the AgentWorkload
 * search, and written back to the client. That extra search is limited to the users and groups
 * holding a project permission, gathered from the project's permission scheme including project
 * role members. Requests that do not match the agent search pattern pass through unchanged.
 * AgentWorkload is looked up once at construction, and it is registered first when Service Desk is
 * enabled and no instance exists.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnlicensedSiteAccess;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.component.spring.ComponentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.PermissionSchemeEntry;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;

import de.landevex.jira.addon.IUM.agents.AgentResultsResponse;
import de.landevex.jira.addon.IUM.agents.AgentWorkload;
import de.landevex.jira.addon.IUM.agents.AgentWorkloadImpl;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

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
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.util.ContentCachingResponseWrapper;

@Component
@UnlicensedSiteAccess
public class IUMRestSDFilter implements Filter {

    private static final Logger LOG =
            LoggerFactory.getLogger(IUMRestSDFilter.class);

    /**
     * Set only in the constructor and left null when the lookup fails or Service Desk is not
     * enabled. When it is null, doAddAgents throws and doFilter falls back to sending the buffered
     * original body.
     */
    private AgentWorkload agentWorkload;

    @ComponentImport
    private final PluginAccessor pluginAccessor;

    /**
     * Both groups are word-character segments, and group 2 is used as the project key. For
     * example, "/rest/servicedesk/1/pages/people/agents/ABC/search" gives "ABC". matches() needs
     * the whole request URI, after the context path, to fit.
     */
    public static final String AGENTS = "/rest/servicedesk/([\\d\\w]+)/pages/people/agents/([\\d\\w]+)/search";
    /**
     * Pattern instances can be shared across threads; each request builds its own Matcher from it.
     */
    public static final Pattern PATTERN_AGENTS = Pattern.compile(AGENTS);

    /**
     * These three are fetched from ComponentAccessor in the constructor, not taken from the
     * constructor parameters of the same types.
     */
    private PermissionSchemeManager permissionSchemeManager;
    private ProjectRoleManager projectRoleManager;
    private ProjectManager projectManager;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOG.info("IUMRestSDFilter initialized.");
    }

    /**
     * Returns true only when the plugin with key com.atlassian.servicedesk exists and is in the
     * ENABLED state; an installed but disabled plugin counts as absent.
     */
    public boolean isServiceDeskInstalled(PluginAccessor pluginAccessor) {

        Plugin serviceDeskPlugin = pluginAccessor.getPlugin("com.atlassian.servicedesk");
        if (serviceDeskPlugin != null && serviceDeskPlugin.getPluginState() == PluginState.ENABLED) {
            return true;
        }
        return false;
    }

    @Inject
    public IUMRestSDFilter(final ApplicationProperties applicationProperties, ProjectManager projectManager, IssueManager issueManager, PluginAccessor pluginAccessor) {

        this.pluginAccessor = pluginAccessor;

        permissionSchemeManager = ComponentAccessor.getPermissionSchemeManager();
        projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
        this.projectManager = ComponentAccessor.getProjectManager();

        try {

            // The component is looked up first. AgentWorkloadImpl is registered only when Service
            // Desk is enabled and nothing was found, and then the lookup is repeated to obtain the
            // registered instance. Catching Throwable means any failure here still lets the filter
            // be constructed, with agentWorkload possibly null.
            agentWorkload = ComponentLocator.getComponent(AgentWorkload.class);
            if (isServiceDeskInstalled(pluginAccessor) && agentWorkload == null) {

                ComponentManager.getInstance().registerComponent(AgentWorkload.class, AgentWorkloadImpl.class);
                agentWorkload = ComponentLocator.getComponent(AgentWorkload.class);

            }

        } catch (Throwable e) {
            LOG.error("Throwable "+ e.getMessage(), e);
        }

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

        try {

            // A null or empty URI skips matching and goes straight down the chain.
            if (StringUtils.isEmpty(httpServletRequest.getRequestURI())) {
                filterChain.doFilter(httpServletRequest, httpServletResponse);
                return;
            }

            // "/rest/servicedesk/([\\d\\w]+)/pages/people/agents/([\\d\\w]+)/search";
            Matcher matcherAgents = PATTERN_AGENTS.matcher(
                    httpServletRequest.getRequestURI().substring(httpServletRequest.getContextPath().length()));
            // The context path is stripped before matching. With context "/jira", the URI
            // "/jira/rest/servicedesk/1/pages/people/agents/ABC/search" is tested as
            // "/rest/servicedesk/1/pages/people/agents/ABC/search".
            if (matcherAgents.matches()) {

                // The pattern always has two groups, so the first branch is taken and projectKey
                // is the second captured segment, "ABC" in the example above.
                String projectKey = (matcherAgents.groupCount()>= 2) ? matcherAgents.group(2) : "";
                String query = httpServletRequest.getParameter("query");
                String searchAll = httpServletRequest.getParameter("searchAll");

                // Downstream output is buffered in the wrapper instead of reaching the client. Only
                // the body written by doAddAgents is sent, or the buffer itself when merging fails.
                ContentCachingResponseWrapper responseWrapper =
                        new ContentCachingResponseWrapper(httpServletResponse);

                // The chain writes into the wrapper, so the original Service Desk answer stays in
                // memory until doAddAgents reads it.
                filterChain.doFilter(servletRequest, responseWrapper);

                try {
                    doAddAgents(projectKey, query, ParseUtil.safeParseBoolean(searchAll, Boolean.FALSE), responseWrapper, servletResponse);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    // The buffered original body is copied to the real response, so the client
                    // still gets the unmerged answer when the merge fails.
                    responseWrapper.copyBodyToResponse();
                }

                // Returning here keeps the pass-through chain call below from running a second
                // time for the same request.
                return;

            }

            filterChain.doFilter(httpServletRequest, httpServletResponse);
            
        } catch (Exception e) {
            // Exceptions from the chain are logged and passed on to the container.
            LOG.error("Exception: " + e.getMessage(), e);
            // Precise rethrow keeps the declared IOException and ServletException contract, as in
            // the other filters.
            throw e;
        }

    }

    /**
     * Parses the buffered body, merges in the extra agents and writes the result to the real
     * response. Decoding and re-encoding both use the response's character encoding.
     */
    private void doAddAgents(String projectKey, String query, Boolean searchAll, ContentCachingResponseWrapper responseWrapper, ServletResponse servletResponse) throws IOException {

        // The buffered bytes are decoded with the response encoding. If no encoding was set, the
        // servlet default ISO-8859-1 applies.
        byte[] originalData = responseWrapper.getContentAsByteArray();
        String newData = new String(originalData, servletResponse.getCharacterEncoding());

        // An unknown key gives a null project, which getGroups4ProjectPermissionKey turns into two
        // empty sets. The workload search still runs in that case, with no allowed users or
        // groups.
        Project project = projectManager.getProjectByCurrentKey(projectKey);

        Pair<Set<String>, Set<String>> allowGroups4ProjectPermissionKey = getGroups4ProjectPermissionKey(project, ProjectPermissions.VIEW_VOTERS_AND_WATCHERS);
        // The left set holds users and the right set holds groups, matching the return order of
        // getGroups4ProjectPermissionKey.
        AgentResultsResponse disableAgents = agentWorkload.searchAgentWorkloadForProject(query, searchAll, projectKey, allowGroups4ProjectPermissionKey.getLeft(), allowGroups4ProjectPermissionKey.getRight());
        AgentResultsResponse enabledAgents = agentWorkload.fromString(newData);

        // Only enabledAgents is serialised afterwards, so whatever the merge contributes has to
        // end up in its first argument.
        agentWorkload.mergeAgentResultsResponse(enabledAgents, disableAgents);

        // write the merged result in place of the original response body
        newData  = agentWorkload.toString(enabledAgents);
        byte[] newBytes = newData.getBytes(servletResponse.getCharacterEncoding());
        // The content length comes from the re-encoded byte count, not the buffered size, because
        // the merged body can differ in length. The wrapper's own buffer is never copied on this
        // path, so only the merged body reaches the client.
        servletResponse.setContentLength(newBytes.length);
        servletResponse.getOutputStream().write(newBytes);
        servletResponse.getOutputStream().flush();

    }

    /**
     * Collects who holds the given permission in the project's permission scheme. Group entries
     * add their group name directly. Project role entries add that role's group actors for this
     * project to the groups and its user actors to the users. Other entry types are ignored. A
     * null project or a missing scheme gives two empty sets.
     */
    private Pair<Set<String>, Set<String>> getGroups4ProjectPermissionKey(Project project, ProjectPermissionKey projectPermissionKey) {

        if (project == null) {

            LOG.info("No project found ");
            return Pair.of(Collections.emptySet(), Collections.emptySet());

        }

        Scheme permissionScheme = permissionSchemeManager.getSchemeFor(project);
        if (permissionScheme == null) {

            LOG.info("No permission scheme found for project: " + project.getKey());
            return Pair.of(Collections.emptySet(), Collections.emptySet());

        }

        Collection<PermissionSchemeEntry> permissionEntities = permissionSchemeManager.getPermissionSchemeEntries(permissionScheme, projectPermissionKey);

        Set<String> setGroups = new HashSet<>();
        Set<String> setUsers = new HashSet<>();

        for(PermissionSchemeEntry entity : permissionEntities) {

            LOG.debug("entity.getType(): " +  entity.getType());

            if(entity.getType().equals("group")) {

                setGroups.add(entity.getParameter());
                LOG.info("Group " + entity.getParameter() + " has Assign Issues permission on project " + project.getKey());

            }

            if(entity.getType().equals("projectrole")) {

                // The parameter of a projectrole entry is parsed as the role id. A non-numeric
                // value throws NumberFormatException, which propagates through doAddAgents to
                // doFilter and triggers the buffered-body fallback.
                Long roleId = Long.parseLong(entity.getParameter());
                ProjectRole projectRole = projectRoleManager.getProjectRole(roleId);

                // A role id that resolves to no role is skipped, and its actors are not added.
                if (projectRole != null) {

                    Set<RoleActor> roleActors = projectRoleManager.getProjectRoleActors(projectRole, project).getRoleActors();

                    for(RoleActor roleActor : roleActors) {

                        if(roleActor.getType().equals("atlassian-group-role-actor")) {
                            setGroups.add(roleActor.getParameter());
                        }

                        if(roleActor.getType().equals("atlassian-user-role-actor")) {
                            setUsers.add(roleActor.getParameter());
                        }

                    }

                }

            }

        }

        // Users go on the left and groups on the right; doAddAgents relies on this order when
        // calling the search.
        return Pair.of(setUsers, setGroups);

    }

    @Override
    public void destroy() {
    }

}
