// The host's event publisher: calls the @EventListener methods of registered objects whose parameter fits the event.
package host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostEventPublisher implements EventPublisher {
    private static final Logger LOG = LoggerFactory.getLogger(HostEventPublisher.class);
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    @Override
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Class<?> c = listener.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.isAnnotationPresent(EventListener.class) && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isInstance(event)) {
                        invoke(listener, m, event);
                    }
                }
            }
        }
    }

    private static void invoke(Object listener, Method m, Object event) {
        try {
            m.setAccessible(true);
            m.invoke(listener, event);
        } catch (InvocationTargetException e) {
            LOG.error("Listener {} failed on {}", m, event, e.getCause());
        } catch (ReflectiveOperationException e) {
            LOG.error("Listener {} not callable", m, e);
        }
    }
}
