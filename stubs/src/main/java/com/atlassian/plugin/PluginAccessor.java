// Stand-in for the plug-in framework's PluginAccessor: only the members the add-on calls.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);
}
