// Stand-in for the plug-in framework's Plugin: only the members the add-on calls.
package com.atlassian.plugin;

public interface Plugin {
    PluginState getPluginState();
}
