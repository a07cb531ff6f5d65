/*
 * Active Objects entity in IUM_JOB_RESULT, one row per ProcessResult of a job run: users copied
 * and removed, source groups and target group, the run's start and end, the process name and any
 * error text.
 */
package de.landevex.jira.addon.IUM.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * One row per ProcessResult of a job run.
 */
@Preload
@Table("IUM_JOB_RESULT")
public interface JobResult extends Entity {
	String getUserName();
	void setUserName(String userName);
	Long getUserCopied();
	void setUserCopied(Long userCopied);
	Long getUserRemoved();
	void setUserRemoved(Long userRemoved);
	String getSourceGroups();
	void setSourceGroups(String sourceGroups);
	String getTargetGroup();
	void setTargetGroup(String targetGroup);
	Date getStartTime();
	void setStartTime(Date startTime);
	Date getEndTime();
	void setEndTime(Date endTime);
	String getProcess();
	void setProcess(String process);
	String getError();
	void setError(String error);
}
