// Stand-in for the event system's EventPublisher: only the members the add-on calls.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);
    void register(Object listener);
    void unregister(Object listener);
}
