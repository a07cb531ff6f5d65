package de.landevex.jira.addon.IUM.impl;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users whose seat a job took, with the time it was taken. The session tracker ends such a user's
 * HTTP session on the next request and drops the entry.
 */
public class IUMHelperCacheService {
	private static final IUMHelperCacheService instance = new IUMHelperCacheService();
	private final Map<String, Long> removalCache = new ConcurrentHashMap<>();

	private IUMHelperCacheService() {
	}

	public static IUMHelperCacheService getInstance() {
		return instance;
	}

	public void addUserToRemovalCache(String userName) {
		removalCache.put(userName.toLowerCase(Locale.ROOT), System.currentTimeMillis());
	}

	/**
	 * Drops the user's entry and returns the time the seat was taken, or null when there was none.
	 */
	public Long takeUserFromRemovalCache(String userName) {
		return removalCache.remove(userName.toLowerCase(Locale.ROOT));
	}
}
