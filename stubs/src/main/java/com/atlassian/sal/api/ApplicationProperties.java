// Stand-in for SAL's ApplicationProperties: only the members the add-on calls.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);
}
