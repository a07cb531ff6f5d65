package de.landevex.jira.addon.IUM.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A notification left by a job run, e.g. the licence job's findings, until an admin reads it.
 */
@Preload
@Table("IUM_JOB_MESSAGE")
public interface JobMessage extends Entity {
	String getUserName();
	void setUserName(String userName);
	String getMessageType();
	void setMessageType(String messageType);
	String getMessage();
	void setMessage(String message);
	String getProcess();
	void setProcess(String process);
	Date getStartTime();
	void setStartTime(Date startTime);
	Date getEndTime();
	void setEndTime(Date endTime);
	Date getCreationTime();
	void setCreationTime(Date creationTime);
	Boolean getMessageRead();
	void setMessageRead(Boolean messageRead);
}
