package de.landevex.jira.addon.IUM.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Values kept between two requests of one node, e.g. the SAML filter's login destination per
 * session id; each is read once.
 */
@Component
public class SharedCacheService {

	private final Map<String, String> cache = new ConcurrentHashMap<>();

	public void put(String key, String value) {
		cache.put(key, value);
	}

	/**
	 * The value, removed from the cache, or null when none is kept.
	 */
	public String getAndRemove(String key) {
		return cache.remove(key);
	}
}
