// Stand-in for SAL's ComponentLocator: reads the host's registry.
package com.atlassian.sal.api.component;

import host.Registry;

public final class ComponentLocator {
    private ComponentLocator() {}

    public static <T> T getComponent(Class<T> type) { return Registry.get(type); }
}
