// The host's application properties (SAL and Jira): a settable base URL and string properties.
package host;

import com.atlassian.sal.api.UrlMode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostProperties implements com.atlassian.sal.api.ApplicationProperties,
        com.atlassian.jira.config.properties.ApplicationProperties {
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080";
    private volatile String baseUrl = DEFAULT_BASE_URL;
    private final Map<String, String> strings = new ConcurrentHashMap<>();

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getString(String key) {
        return strings.get(key);
    }

    public void setString(String key, String value) {
        if (value == null) {
            strings.remove(key);
        } else {
            strings.put(key, value);
        }
    }

    public void reset() {
        baseUrl = DEFAULT_BASE_URL;
        strings.clear();
    }
}
