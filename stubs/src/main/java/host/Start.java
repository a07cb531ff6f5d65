// The host's start, standing in for Jira loading the add-on: seeds the host, wires the add-on with Spring, serves it on 127.0.0.1.
package host;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugins.authentication.api.config.oidc.OidcConfig;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.landevex.jira.addon.IUM.config.DAO;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Path;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.FilterMapping;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.LifeCycle;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Start {
    public static final String ADDON_PACKAGE = "de.landevex.jira.addon.IUM";
    public static final String SERAPH_USER = "seraph_defaultauthenticator_user";
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();

    record User(String name, String displayName, String email, String password, List<String> groups) {}
    record Role(String key, int seats, int userLimit, List<String> groups) {}
    record Grant(String permission, String type, String parameter) {}
    record Actor(long role, String type, String parameter) {}
    record Project(long id, String key, String name, List<Grant> grants, List<Actor> roleActors) {}
    record Idp(long id, String name, boolean includeCustomerLogins, String authorizationUrl) {}
    record Seed(List<User> users, List<Role> roles, Map<Long, String> projectRoles, List<Project> projects,
                Map<String, PluginState> plugins, List<Idp> idpConfigs, Map<String, String> settings) {}

    private Start() {}

    /** Arguments: [port [seed]]; else the system properties ium.port and ium.seed; defaults 8080 and stubs/seed.json. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("ium.port", 8080);
        String seed = args.length > 1 ? args[1] : System.getProperty("ium.seed", "stubs/seed.json");
        Server server = serve(port, seed);
        System.out.println("Serving " + Host.get().properties.getBaseUrl(null) + " (stop with Ctrl-C)");
        server.join();
    }

    /** Empties the host and fills it from the seed file. */
    public static void seed(String seedPath) throws IOException {
        Seed seed = new ObjectMapper().readValue(new File(seedPath), Seed.class);
        Host host = Host.get();
        host.reset();
        InMemoryJira jira = host.jira;
        PASSWORDS.clear();
        seed.roles().forEach(r -> {
            jira.addRole(r.key(), r.seats(), r.groups().toArray(String[]::new));
            jira.setLicenceLimit(r.key(), r.userLimit());
        });
        seed.users().forEach(u -> {
            jira.addUser(u.name(), u.displayName(), u.email(), true);
            jira.join(u.name(), u.groups().toArray(String[]::new));
            PASSWORDS.put(u.name().toLowerCase(Locale.ROOT), u.password());
        });
        seed.projectRoles().forEach(jira::addProjectRole);
        seed.projects().forEach(p -> {
            jira.addProject(p.id(), p.key(), p.name());
            p.grants().forEach(g -> jira.grant(p.key(), g.permission(), g.type(), g.parameter()));
            p.roleActors().forEach(a -> jira.addRoleActor(p.key(), a.role(), a.type(), a.parameter()));
        });
        seed.plugins().forEach(jira::addPlugin);
        SsoPages.AUTHORIZATION_URLS.clear();
        seed.idpConfigs().forEach(i -> {
            jira.addIdpConfig(new OidcConfig(i.id(), i.name(), i.includeCustomerLogins()));
            if (i.authorizationUrl() != null) {
                SsoPages.AUTHORIZATION_URLS.put(i.id(), i.authorizationUrl());
            }
        });
        PluginSettings settings = host.pluginSettings.createGlobalSettings();
        seed.settings().forEach((key, value) -> settings.put(DAO.PREFIX + key, value));
    }

    /** Seeds the host and lets Spring create the add-on, each add-on bean exported to the Registry as it comes up. */
    public static AnnotationConfigApplicationContext wire(String seedPath) throws IOException {
        seed(seedPath);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        Host.get().services().forEach(s -> context.getBeanFactory().registerSingleton(s.getClass().getSimpleName(), s));
        context.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String name) {
                if (bean.getClass().getName().startsWith(ADDON_PACKAGE)) {
                    Registry.register(bean);
                }
                return bean;
            }
        });
        context.scan(ADDON_PACKAGE);
        context.refresh();
        return context;
    }

    /** Wires the add-on and serves it on 127.0.0.1:port (0 = a free port); stopping the server closes the context. */
    public static Server serve(int port, String seedPath) throws Exception {
        AnnotationConfigApplicationContext context = wire(seedPath);
        Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Start.class.getResourceAsStream("/atlassian-plugin.xml"));
        Element rest = (Element) plugin.getElementsByTagName("rest").item(0);
        String restPath = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");

        ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
        addFilter(web, "host-request", Start::requestScope, "/*");
        boolean loginAdded = false;
        NodeList filters = plugin.getElementsByTagName("servlet-filter");
        for (int i = 0; i < filters.getLength(); i++) {
            Element module = (Element) filters.item(i);
            // Module filters keep their order in atlassian-plugin.xml and their weight attribute
            // is ignored, whereas Jira sorts servlet-filter modules by location and then by
            // weight; the host login filter goes in just ahead of the first module whose location
            // comes after login.
            if (!loginAdded && !Set.of("after-encoding", "before-login").contains(module.getAttribute("location"))) {
                addFilter(web, "host-login", Start::login, "/*");
                loginAdded = true;
            }
            Class<?> type = Class.forName(module.getAttribute("class"));
            NodeList patterns = module.getElementsByTagName("url-pattern");
            String[] pathSpecs = new String[patterns.getLength()];
            for (int p = 0; p < pathSpecs.length; p++) {
                pathSpecs[p] = patterns.item(p).getTextContent().trim();
            }
            addFilter(web, module.getAttribute("key"), (Filter) context.getBean(type), pathSpecs);
        }
        if (!loginAdded) {
            addFilter(web, "host-login", Start::login, "/*");
        }

        ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class).register(RestSecurity.class);
        resources.registerInstances(context.getBeansWithAnnotation(Path.class).values().toArray());
        web.addServlet(new ServletHolder(new ServletContainer(resources)), restPath + "/*");
        web.addServlet(new ServletHolder(new ServiceDeskAgentSearch()), ServiceDeskAgentSearch.PATH + "/*");
        ServletHolder ssoPages = new ServletHolder(new SsoPages());
        web.getServletHandler().addServletWithMapping(ssoPages, SsoPages.EXTERNAL_LOGIN + "/*");
        web.getServletHandler().addServletWithMapping(ssoPages, SsoPages.OIDC_CALLBACK + "/*");
        web.getServletHandler().addServletWithMapping(ssoPages, SsoPages.SAML_CONSUMER);

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(web);
        server.addEventListener(new LifeCycle.Listener() {
            @Override
            public void lifeCycleStopped(LifeCycle event) {
                context.close();
            }
        });
        server.start();
        Host.get().properties.setBaseUrl("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        return server;
    }

    private static void addFilter(ServletContextHandler web, String name, Filter filter, String... pathSpecs) {
        FilterHolder holder = new FilterHolder(filter);
        holder.setName(name);
        FilterMapping mapping = new FilterMapping();
        mapping.setFilterName(name);
        mapping.setPathSpecs(pathSpecs);
        mapping.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
        web.getServletHandler().addFilter(holder, mapping);
    }

    /** Per request, as Jira does: fresh request caches, and no user left on the thread afterwards. */
    private static void requestScope(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        JiraThreadLocalUtils.preCall();
        try {
            chain.doFilter(request, response);
        } finally {
            Host.get().jira.setLoggedInUser(null);
            JiraThreadLocalUtils.postCall();
        }
    }

    /** The user from HTTP basic auth against the seeded passwords, else from the session's sign-in. */
    private static void login(ServletRequest req, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String authorization = request.getHeader("Authorization");
        ApplicationUser user = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                credentials = new String[] {""}; // malformed Base64: no such user, so 401 below
            }
            user = Host.get().jira.getUserByName(credentials[0]);
            if (user == null || !user.isActive() || credentials.length < 2
                    || !credentials[1].equals(PASSWORDS.get(user.getUsername().toLowerCase(Locale.ROOT)))) {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong user name or password");
                return;
            }
            request.getSession().setAttribute(SERAPH_USER, user);
        } else {
            HttpSession session = request.getSession(false);
            user = session != null && session.getAttribute(SERAPH_USER) instanceof ApplicationUser u ? u : null;
        }
        if (user == null) {
            chain.doFilter(request, response);
            return;
        }
        Host.get().jira.setLoggedInUser(user);
        String name = user.getUsername();
        chain.doFilter(new HttpServletRequestWrapper(request) {
            @Override public String getRemoteUser() { return name; }
            @Override public Principal getUserPrincipal() { return () -> name; }
        }, response);
    }
}
