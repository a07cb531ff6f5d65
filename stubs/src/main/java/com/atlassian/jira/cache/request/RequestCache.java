// Stand-in for Jira's per-request cache: values live per thread until the request ends (JiraThreadLocalUtils).
package com.atlassian.jira.cache.request;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

public class RequestCache<K, V> {
    private static final Set<RequestCache<?, ?>> ALL = ConcurrentHashMap.newKeySet();
    private final Map<Thread, Map<K, V>> byThread = Collections.synchronizedMap(new WeakHashMap<>()); // ended threads drop out
    private final Function<K, V> loader;

    public RequestCache(Function<K, V> loader) {
        this.loader = loader;
        ALL.add(this);
    }

    public V get(K key) {
        return get(key, () -> loader.apply(key));
    }

    public V get(K key, Supplier<V> supplier) {
        return byThread.computeIfAbsent(Thread.currentThread(), t -> new ConcurrentHashMap<>())
                .computeIfAbsent(key, k -> supplier.get());
    }

    /** Drops the key in every running request, so no request keeps a stale value. */
    public void remove(K key) {
        byThread.values().forEach(m -> m.remove(key));
    }

    public void removeAll() {
        byThread.clear();
    }

    /** Ends the current thread's request: its cached values are dropped in every cache. */
    public static void endRequest() {
        Thread t = Thread.currentThread();
        ALL.forEach(c -> c.byThread.remove(t));
    }
}
