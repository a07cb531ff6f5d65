/*
 * Active Objects entity for admin alerts in table IUM_ALERT; each getter/setter pair maps one
 * column, and Preload loads all columns with each row. ACTIVE decides whether the alert is still
 * shown.
 */
package de.landevex.jira.addon.IUM.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * An alert for the administrators, shown while active. TYPE holds an AlertType value.
 */
@Preload
@Table("IUM_ALERT")
public interface IUMAlert extends Entity {
	Integer getType();
	void setType(Integer type);
	String getMessage();
	void setMessage(String message);
	String getUserName();
	void setUserName(String userName);
	String getGroupName();
	void setGroupName(String groupName);
	Boolean getAdmin();
	void setAdmin(Boolean admin);
	Boolean getActive();
	void setActive(Boolean active);
	Date getCreationTime();
	void setCreationTime(Date creationTime);
}
