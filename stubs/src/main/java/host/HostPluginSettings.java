// The host's plug-in settings: the global scope only.
package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettings implements PluginSettingsFactory {
    private final Map<String, Object> global = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return new PluginSettings() {
            @Override public Object get(String key) { return global.get(key); }
            // Any value is stored, whereas SAL settings accept only strings, lists, maps and
            // Properties.
            @Override public Object put(String key, Object value) { return value == null ? global.remove(key) : global.put(key, value); }
        };
    }

    public void clear() {
        global.clear();
    }
}
