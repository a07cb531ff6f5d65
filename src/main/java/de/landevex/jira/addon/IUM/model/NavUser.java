package de.landevex.jira.addon.IUM.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * The last navigation of a user: session identifiers, request count and access times.
 */
@Preload
@Table("IUM_NAV_USER")
public interface NavUser extends Entity {
	String getUserName();
	void setUserName(String userName);
	Long getRequestCount();
	void setRequestCount(Long requestCount);
	Date getLastAccessTime();
	void setLastAccessTime(Date lastAccessTime);
	Date getCreationTime();
	void setCreationTime(Date creationTime);
	String getAsessionId();
	void setAsessionId(String asessionId);
	String getSessionId();
	void setSessionId(String sessionId);
}
