// The host's in-memory Jira: users, groups, application roles, licence limits, projects, permissions, project roles, plug-ins, IdP configs.
package host;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.cache.request.RequestCache;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.jira.permission.PermissionSchemeEntry;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugins.authentication.api.config.IdpConfig;
import com.atlassian.plugins.authentication.api.config.IdpConfigService;
import com.atlassian.sal.api.user.UserKey;

import io.atlassian.fugue.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class InMemoryJira implements UserManager, com.atlassian.sal.api.user.UserManager, UserUtil, GroupManager,
        JiraAuthenticationContext, ApplicationRoleManager, ApplicationAuthorizationService, JiraLicenseManager,
        ProjectManager, PermissionSchemeManager, ProjectRoleManager, IssueManager, PluginAccessor, IdpConfigService {

    public static final String ADMIN_GROUP = "jira-administrators";

    record User(String key, String name, String displayName, String email, boolean active) implements ApplicationUser, java.security.Principal {
        @Override public String getKey() { return key; }
        @Override public String getUsername() { return name; }
        @Override public String getName() { return name; }
        @Override public String getDisplayName() { return displayName; }
        @Override public String getEmailAddress() { return email; }
        @Override public boolean isActive() { return active; }
        @Override public boolean equals(Object o) { return o instanceof User u && u.key.equals(key); }
        @Override public int hashCode() { return key.hashCode(); }
    }

    record G(String name) implements Group {
        @Override public String getName() { return name; }
    }

    record Proj(Long id, String key, String name) implements Project {
        @Override public String getKey() { return key; }
    }

    record Entry(ProjectPermissionKey permission, String type, String parameter) implements PermissionSchemeEntry, RoleActor {
        @Override public String getType() { return type; }
        @Override public String getParameter() { return parameter; }
    }

    record PScheme(List<Entry> entries) implements Scheme {}

    record PRole(Long id, String name) implements ProjectRole {
        @Override public Long getId() { return id; }
    }

    final class Role implements ApplicationRole {
        final ApplicationKey key;
        final int seats;
        final List<String> groupNames;

        Role(ApplicationKey key, int seats, List<String> groupNames) {
            this.key = key;
            this.seats = seats;
            this.groupNames = groupNames;
        }

        @Override public ApplicationKey getKey() { return key; }
        /**
         * Seats are fixed by addRole and do not depend on setLicenceLimit, whereas in Jira a
         * role's seats come from its licence.
         */
        @Override public int getNumberOfSeats() { return seats; }
        @Override public Set<Group> getGroups() {
            return groupNames.stream().map(InMemoryJira.this::getGroup).filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();
    private final Map<ApplicationKey, Role> roles = new ConcurrentHashMap<>();
    private final Map<ApplicationKey, Integer> limits = new ConcurrentHashMap<>();
    private final Map<String, Proj> projects = new ConcurrentHashMap<>();
    private final Map<String, PScheme> schemes = new ConcurrentHashMap<>();
    private final Map<Long, PRole> projectRoles = new ConcurrentHashMap<>();
    private final Map<String, Set<RoleActor>> roleActors = new ConcurrentHashMap<>();
    private final Map<String, PluginState> plugins = new ConcurrentHashMap<>();
    private final Map<Long, IdpConfig> idpConfigs = new ConcurrentSkipListMap<>();
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();
    /** Lower-case group names per user name for the current request; the add-on patches it by reflection. */
    private final RequestCache<String, Set<String>> usernameToGroupNamesInLowerCase = new RequestCache<>(this::loadGroupNames);

    private final LicensedApplications licensedApplications = new LicensedApplications() {
        @Override public Set<ApplicationKey> getKeys() { return Set.copyOf(limits.keySet()); }
        @Override public int getUserLimit(ApplicationKey key) { return limits.getOrDefault(key, 0); }
    };

    private static String lc(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    // ---- seeding ----

    public ApplicationUser addUser(String name, String displayName, String email, boolean active) {
        // The key is always the lower-cased user name, whereas Jira can give users other keys such
        // as JIRAUSER ids.
        User user = new User(lc(name), name, displayName, email, active);
        users.put(user.key, user);
        usernameToGroupNamesInLowerCase.remove(name);
        return user;
    }

    public Group addGroup(String name) {
        return groups.computeIfAbsent(lc(name), k -> new G(name));
    }

    /** Adds the existing user to the groups, creating missing groups. */
    public void join(String userName, String... groupNames) {
        for (String groupName : groupNames) {
            addUserToGroup(addGroup(groupName), Objects.requireNonNull(getUserByName(userName), userName));
        }
    }

    public void addRole(String applicationKey, int seats, String... groupNames) {
        for (String groupName : groupNames) {
            addGroup(groupName);
        }
        ApplicationKey key = ApplicationKey.valueOf(applicationKey);
        roles.put(key, new Role(key, seats, List.of(groupNames)));
    }

    public void setLicenceLimit(String applicationKey, int userLimit) {
        limits.put(ApplicationKey.valueOf(applicationKey), userLimit);
    }

    public Project addProject(long id, String key, String name) {
        Proj project = new Proj(id, key, name);
        projects.put(key, project);
        return project;
    }

    /** Grants a permission in the project's scheme (created on first grant); type e.g. "group" or "projectrole". */
    public void grant(String projectKey, String permission, String type, String parameter) {
        schemes.computeIfAbsent(projectKey, k -> new PScheme(new CopyOnWriteArrayList<>()))
                .entries().add(new Entry(new ProjectPermissionKey(permission), type, parameter));
    }

    public ProjectRole addProjectRole(long id, String name) {
        PRole role = new PRole(id, name);
        projectRoles.put(id, role);
        return role;
    }

    /** Whether the user is an actor of one of the project's roles, by group or by user. */
    public boolean isProjectRoleMember(String projectKey, ApplicationUser user) {
        return roleActors.entrySet().stream().filter(e -> e.getKey().startsWith(projectKey + "#"))
                .flatMap(e -> e.getValue().stream())
                .anyMatch(a -> a.getType().contains("group") ? isUserInGroup(user, a.getParameter())
                        : a.getParameter().equals(user.getKey()) || a.getParameter().equals(user.getUsername()));
    }

    /** Type e.g. "atlassian-group-role-actor" or "atlassian-user-role-actor". */
    public void addRoleActor(String projectKey, long roleId, String type, String parameter) {
        roleActors.computeIfAbsent(projectKey + "#" + roleId, k -> ConcurrentHashMap.newKeySet())
                .add(new Entry(null, type, parameter));
    }

    public void addPlugin(String key, PluginState state) {
        plugins.put(key, state);
    }

    /** Empties everything; the instance stays, as the add-on keeps it in static fields. */
    public void reset() {
        List.of(users, groups, members, roles, limits, projects, schemes, projectRoles, roleActors, plugins, idpConfigs)
                .forEach(Map::clear);
        usernameToGroupNamesInLowerCase.removeAll();
        loggedInUser.remove();
    }

    // ---- users ----

    @Override
    public ApplicationUser getUserByName(String userName) {
        return userName == null ? null : users.get(lc(userName));
    }

    @Override
    public Collection<ApplicationUser> getAllUsers() {
        return users.values().stream().sorted(Comparator.comparing(User::key)).collect(Collectors.toList());
    }

    @Override
    public UserKey getRemoteUserKey() {
        ApplicationUser user = getLoggedInUser();
        return user == null ? null : new UserKey(user.getKey());
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        // Admin here means membership of jira-administrators, whereas SAL's Jira user manager
        // checks the administer global permissions instead.
        return userKey != null && isUserInGroup(users.get(userKey.getStringValue()), ADMIN_GROUP);
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    @Override
    public boolean isLoggedInUser() {
        return getLoggedInUser() != null;
    }

    public void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }

    // ---- groups ----

    @Override
    public Group getGroup(String groupName) {
        return groupName == null ? null : groups.get(lc(groupName));
    }

    private Set<String> members(String groupName) {
        return groupName == null ? Set.of() : members.getOrDefault(lc(groupName), Set.of());
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(String groupName) {
        return members(groupName).stream().map(users::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public Collection<String> getUserNamesInGroup(String groupName) {
        return getUsersInGroup(groupName).stream().map(ApplicationUser::getUsername).collect(Collectors.toList());
    }

    @Override
    public int getUsersInGroupCount(String groupName) {
        return members(groupName).size();
    }

    @Override
    public boolean isUserInGroup(String userName, String groupName) {
        ApplicationUser user = getUserByName(userName);
        // Only direct memberships count, whereas Jira also counts membership through nested
        // groups.
        return user != null && groupName != null
                && usernameToGroupNamesInLowerCase.get(user.getUsername()).stream().anyMatch(groupName::equalsIgnoreCase);
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        return user != null && isUserInGroup(user.getUsername(), groupName);
    }

    private Collection<Group> getGroupsForUser(String userName) {
        if (userName == null) {
            return List.of();
        }
        String key = lc(userName);
        return members.entrySet().stream().filter(e -> e.getValue().contains(key)).map(e -> groups.get(e.getKey()))
                .filter(Objects::nonNull).sorted(Comparator.comparing(Group::getName)).collect(Collectors.toList());
    }

    private Set<String> loadGroupNames(String userName) {
        return getGroupsForUser(userName).stream().map(g -> lc(g.getName())).collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public void addUserToGroup(Group group, ApplicationUser user) {
        // A missing group is created here, where Jira's GroupManager throws
        // GroupNotFoundException.
        members.computeIfAbsent(lc(addGroup(group.getName()).getName()), k -> new ConcurrentSkipListSet<>())
                .add(lc(user.getUsername()));
        usernameToGroupNamesInLowerCase.remove(user.getUsername());
    }

    @Override
    public void removeUserFromGroup(Group group, ApplicationUser user) {
        Set<String> names = members.get(lc(group.getName()));
        if (names != null) {
            names.remove(lc(user.getUsername()));
        }
        usernameToGroupNamesInLowerCase.remove(user.getUsername());
    }

    // ---- application roles and licence ----

    @Override
    public Set<ApplicationRole> getRoles() {
        // Every added role is returned whether or not a licence limit exists for it, while Jira
        // lists only the roles of licensed applications.
        return new LinkedHashSet<>(roles.values());
    }

    @Override
    public Option<ApplicationRole> getRole(ApplicationKey key) {
        return Option.option(roles.get(key));
    }

    /** Active users in any of the role's groups. */
    @Override
    public int getUserCount(ApplicationKey key) {
        Role role = roles.get(key);
        return role == null ? 0 : (int) role.groupNames.stream().flatMap(g -> getUsersInGroup(g).stream())
                .filter(ApplicationUser::isActive).distinct().count();
    }

    @Override
    public boolean canUseApplication(ApplicationUser user, ApplicationKey key) {
        Role role = roles.get(key);
        return user != null && user.isActive() && role != null && role.groupNames.stream().anyMatch(g -> isUserInGroup(user, g));
    }

    @Override
    public Iterable<LicenseDetails> getLicenses() {
        // There is at most one licence, which holds all the limits and nothing else, such as an
        // expiry.
        return limits.isEmpty() ? List.of() : List.<LicenseDetails>of(() -> licensedApplications);
    }

    // ---- projects, permissions, project roles ----

    @Override
    public Project getProjectByCurrentKey(String projectKey) {
        return projectKey == null ? null : projects.get(projectKey);
    }

    @Override
    public Scheme getSchemeFor(Project project) {
        return project == null ? null : schemes.get(project.getKey());
    }

    @Override
    public Collection<PermissionSchemeEntry> getPermissionSchemeEntries(Scheme scheme, ProjectPermissionKey permissionKey) {
        return scheme instanceof PScheme s
                ? s.entries().stream().filter(e -> e.permission().equals(permissionKey)).collect(Collectors.toList())
                : List.of();
    }

    @Override
    public ProjectRole getProjectRole(Long id) {
        return id == null ? null : projectRoles.get(id);
    }

    @Override
    public ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project) {
        Set<RoleActor> actors = Set.copyOf(roleActors.getOrDefault(project.getKey() + "#" + projectRole.getId(), Set.of()));
        return () -> actors;
    }

    // ---- plug-ins and IdP configs ----

    @Override
    public Plugin getPlugin(String key) {
        PluginState state = key == null ? null : plugins.get(key);
        // The returned plug-in is a lambda that gives only its state, whereas a Jira Plugin also
        // has a key, a name and modules.
        return state == null ? null : () -> state;
    }

    @Override
    public List<IdpConfig> getIdpConfigs() {
        return new ArrayList<>(idpConfigs.values());
    }

    public IdpConfig addIdpConfig(IdpConfig config) {
        idpConfigs.put(config.getId(), config);
        return config;
    }

    @Override
    public IdpConfig updateIdpConfig(IdpConfig config) {
        if (idpConfigs.replace(config.getId(), config) == null) {
            throw new IllegalArgumentException("No IdP config with id " + config.getId());
        }
        return config;
    }
}
