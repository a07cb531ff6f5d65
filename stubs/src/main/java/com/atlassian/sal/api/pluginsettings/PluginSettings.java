// Stand-in for SAL's PluginSettings: only the members the add-on calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);
    Object put(String key, Object value);
}
