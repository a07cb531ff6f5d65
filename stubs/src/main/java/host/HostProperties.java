// The host's application properties (SAL and Jira): a settable base URL; no Jira properties.
package host;

import com.atlassian.sal.api.UrlMode;

public class HostProperties implements com.atlassian.sal.api.ApplicationProperties,
        com.atlassian.jira.config.properties.ApplicationProperties {
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080";
    private volatile String baseUrl = DEFAULT_BASE_URL;

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getString(String key) {
        return null; // no Jira properties are set in this host
    }

    public void reset() {
        baseUrl = DEFAULT_BASE_URL;
    }
}
