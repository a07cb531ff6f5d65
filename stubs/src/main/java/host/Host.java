// The stand-in host: holds the host services (one instance each for the JVM's life) and registers them.
package host;

import java.util.List;

public final class Host {
    public static final String AO_URL = "jdbc:h2:mem:ium;DB_CLOSE_DELAY=-1;NON_KEYWORDS=DAY";
    private static volatile Host instance;
    private static boolean building;

    public final InMemoryJira jira = new InMemoryJira();
    public final HostEventPublisher events = new HostEventPublisher();
    public final HostPluginSettings pluginSettings = new HostPluginSettings();
    public final VelocityRenderer renderer = new VelocityRenderer();
    public final HostPluginLicenseManager pluginLicenses = new HostPluginLicenseManager();
    public final HostProperties properties = new HostProperties();
    public final H2ActiveObjects activeObjects = new H2ActiveObjects(AO_URL);
    public final HostScheduler scheduler = new HostScheduler();

    private Host() {
        services().forEach(Registry::register);
    }

    /** The host, built on first use; null only while it is being built. */
    public static Host get() {
        Host host = instance;
        if (host != null) {
            return host;
        }
        synchronized (Host.class) {
            if (instance == null && !building) {
                building = true;
                try {
                    instance = new Host();
                } finally {
                    building = false;
                }
            }
            return instance;
        }
    }

    /** The host services, e.g. to offer them as beans. */
    public List<Object> services() {
        return List.of(jira, events, pluginSettings, renderer, pluginLicenses, properties, activeObjects, scheduler);
    }

    /** Empties the host's contents for a fresh test; instances and event listeners stay. */
    public void reset() {
        jira.reset();
        pluginSettings.clear();
        pluginLicenses.setLicenseForTest(null);
        properties.reset();
        activeObjects.clear();
        scheduler.clear();
    }
}
