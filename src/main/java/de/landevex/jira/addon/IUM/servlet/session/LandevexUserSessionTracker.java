/*
 * Keeps one in-memory LandevexUserSession per session id and mirrors activity into
 * NavUserRepository. record takes the id from the JSESSIONID cookie, else from an existing
 * HttpSession, and never creates one. It then finds the user and ends sessions opened before the
 * user entered IUMHelperCacheService's removal cache. Next it updates the entry under its own
 * lock. For a named user it writes to the repository when forced, or when the last successful
 * write for that user is a minute or more old. lastDBWrite is set only after a non-null update, so
 * a failed write is tried again on the next request.
 */
package de.landevex.jira.addon.IUM.servlet.session;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.session.currentusers.JiraUserSession;

import de.landevex.jira.addon.IUM.impl.IUMHelperCacheService;
import de.landevex.jira.addon.IUM.repository.NavUserRepository;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the HTTP sessions of the add-on's users in memory, keyed by session id, and writes each
 * user's last access to NavUserRepository at most once a minute.
 */
public class LandevexUserSessionTracker {
	private static final Logger LOG = LoggerFactory.getLogger(LandevexUserSessionTracker.class);
	/**
	 * Throttling is per user name, so two sessions of one user share the same one-minute window.
	 */
	private static final long DB_WRITE_INTERVAL = TimeUnit.MINUTES.toMillis(1);
	private static final LandevexUserSessionTracker instance = new LandevexUserSessionTracker();

	private final Map<String, LandevexUserSession> sessions = new ConcurrentHashMap<>();
	private final Map<String, Long> lastDBWrite = new ConcurrentHashMap<>();

	private LandevexUserSessionTracker() {
	}

	public static LandevexUserSessionTracker getInstance() {
		return instance;
	}

	public static void recordInteraction(HttpServletRequest request) {
		instance.record(request, false);
	}

	public static void forceRecordDBInteraction(HttpServletRequest request) {
		instance.record(request, true);
	}

	public List<JiraUserSession> getLandevexSnapshot() {
		// A copy of the values, so callers can iterate while requests keep adding. The session
		// objects in it are the live ones.
		return new ArrayList<>(sessions.values());
	}

	private void record(HttpServletRequest request, boolean forceDB) {
		// false keeps tracking from creating sessions for requests that have none.
		HttpSession httpSession = request.getSession(false);
		String sessionId = getCookie(request, "JSESSIONID");
		if (sessionId == null && httpSession != null) {
			sessionId = httpSession.getId();
		}
		if (sessionId == null) {
			return;
		}
		String userName = getUserName(request);
		// A user whose seat a job took loses the session that was open before; a newer one stays.
		if (userName != null) {
			Long removedAt = IUMHelperCacheService.getInstance().takeUserFromRemovalCache(userName);
			// Times are epoch milliseconds. Example: removal at 1000 and session created at 900
			// means invalidated, while a session created at 1200 is kept. With no HttpSession,
			// e.g. an id from the cookie alone, nothing is invalidated.
			if (removedAt != null && httpSession != null && httpSession.getCreationTime() <= removedAt) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Session of removed user {} invalidated", userName);
				}
				sessions.remove(sessionId);
				httpSession.invalidate();
				return;
			}
		}
		// computeIfAbsent yields one entry per id even with concurrent requests. Locking on it
		// keeps the field updates and the increment together, and requestCount is copied inside
		// the lock for the write below.
		LandevexUserSession session = sessions.computeIfAbsent(sessionId, LandevexUserSession::new);
		long requestCount;
		synchronized (session) {
			session.aSessionId = getCookie(request, "ASESSIONID");
			session.userName = userName;
			session.ipAddress = request.getRemoteAddr();
			session.lastAccessTime = new Date();
			requestCount = ++session.requestCount;
		}
		// Anonymous sessions are tracked in memory but never written.
		if (userName == null) {
			return;
		}
		long now = System.currentTimeMillis();
		Long last = lastDBWrite.get(userName);
		// Example: last write at t, a request at t+30s is skipped and one at t+61s writes. forceDB
		// bypasses the check.
		if (!forceDB && last != null && now - last < DB_WRITE_INTERVAL) {
			return;
		}
		NavUserRepository navUserRepository = ComponentAccessor.getOSGiComponentInstanceOfType(NavUserRepository.class);
		// aSessionId is read outside the lock, so it may already hold a later request's value.
		if (navUserRepository != null && navUserRepository.update(null, session.aSessionId, sessionId, requestCount, userName) != null) {
			lastDBWrite.put(userName, now);
			if (LOG.isDebugEnabled()) {
				LOG.debug("NavUser written for {} requests={}", userName, requestCount);
			}
		}
	}

	private static String getUserName(HttpServletRequest request) {
		// The servlet remote user comes first, then Jira's logged-in user, then the session
		// attribute.
		if (request.getRemoteUser() != null) {
			return request.getRemoteUser();
		}
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		if (user != null) {
			return user.getUsername();
		}
		// the sign-in filters mark the user they seated in the session before Jira knows it
		HttpSession session = request.getSession(false);
		return session != null ? (String) session.getAttribute("IUMUSER") : null;
	}

	/**
	 * The first cookie with a matching name wins. A request without cookies gives null.
	 */
	private static String getCookie(HttpServletRequest request, String name) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Read-only view handed out by getLandevexSnapshot. creationTime is when the tracker first saw
	 * the id, not when the HttpSession was created.
	 */
	static class LandevexUserSession implements JiraUserSession {
		private final String id;
		private final Date creationTime = new Date();
		private volatile String aSessionId;
		private volatile String userName;
		private volatile String ipAddress;
		private volatile long requestCount;
		private volatile Date lastAccessTime;

		LandevexUserSession(String id) {
			this.id = id;
		}

		public String getId() { return id; }
		public String getASessionId() { return aSessionId; }
		public String getUserName() { return userName; }
		public String getIpAddress() { return ipAddress; }
		public long getRequestCount() { return requestCount; }
		public Date getCreationTime() { return creationTime; }
		public Date getLastAccessTime() { return lastAccessTime; }
	}
}
