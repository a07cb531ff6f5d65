// The host's component registry behind ComponentAccessor, ComponentManager and ComponentLocator.
package host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private Registry() {}

    public static void put(Class<?> type, Object component) {
        COMPONENTS.put(type, component);
    }

    /** Registers the component under its classes and the interfaces they implement. */
    public static void register(Object component) {
        for (Class<?> c = component.getClass(); c != Object.class; c = c.getSuperclass()) {
            COMPONENTS.put(c, component);
            for (Class<?> i : c.getInterfaces()) {
                COMPONENTS.put(i, component);
            }
        }
    }

    /** The component registered under the type, else any registered instance of it, else null. */
    public static <T> T get(Class<T> type) {
        Host.get();
        Object component = COMPONENTS.get(type);
        if (component == null) {
            component = COMPONENTS.values().stream().filter(type::isInstance).findFirst().orElse(null);
        }
        return type.cast(component);
    }
}
