// Stand-in for Jira's ComponentManager: registers a component class into the host's registry.
package com.atlassian.jira.component.spring;

import host.Registry;

public final class ComponentManager {
    private static final ComponentManager INSTANCE = new ComponentManager();

    private ComponentManager() {}

    public static ComponentManager getInstance() { return INSTANCE; }

    public <T> void registerComponent(Class<T> type, Class<? extends T> implementation) {
        try {
            // Only the no-argument constructor is used here, so nothing is injected, unlike Jira's
            // container, which injects constructor arguments.
            Registry.put(type, implementation.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + implementation.getName(), e);
        }
    }
}
