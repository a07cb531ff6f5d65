// Stand-in for the plug-in framework's PluginState: only the members the add-on calls.
package com.atlassian.plugin;

public enum PluginState { ENABLED }
