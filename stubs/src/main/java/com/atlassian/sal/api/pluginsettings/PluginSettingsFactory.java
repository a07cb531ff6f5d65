// Stand-in for SAL's PluginSettingsFactory: only the members the add-on calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
