// The host's plug-in settings: one map per settings scope.
package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettings implements PluginSettingsFactory {
    private final Map<String, Object> global = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> scopes = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return view(global);
    }

    @Override
    public PluginSettings createSettingsForKey(String key) {
        return view(scopes.computeIfAbsent(key, k -> new ConcurrentHashMap<>()));
    }

    public void clear() {
        global.clear();
        scopes.values().forEach(Map::clear);
    }

    private static PluginSettings view(Map<String, Object> map) {
        return new PluginSettings() {
            @Override public Object get(String key) { return map.get(key); }
            @Override public Object put(String key, Object value) { return value == null ? map.remove(key) : map.put(key, value); }
            @Override public Object remove(String key) { return map.remove(key); }
        };
    }
}
