/*
 * Carries a job result between the JobResult entity and the REST layer. fromAO copies a stored
 * row, ID included. createJobResult turns a ProcessResult into an unsaved record without an ID,
 * taking its counts, groups, process and error over unchanged. The class has no setters, so its
 * values are fixed by these two factories.
 */
package de.landevex.jira.addon.IUM.model;

import de.landevex.jira.addon.IUM.job.ProcessResult;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

/**
 * JAXB-bound view of one saved JobResult row.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class JobResultDTO {
	private Integer ID;
	private String userName;
	/**
	 * The counts are Long objects rather than primitives, so a row that holds no value gives null
	 * here instead of zero.
	 */
	private Long userCopied;
	private Long userRemoved;
	private String sourceGroups;
	private String targetGroup;
	private Date startTime;
	private Date endTime;
	private String process;
	private String error;

	public JobResultDTO() {
	}

	public static JobResultDTO fromAO(JobResult jobResult) {
		JobResultDTO jobResultDTO = new JobResultDTO();
		// A null row gives a DTO whose fields are all null instead of a null result.
		if (jobResult != null) {
			jobResultDTO.ID = jobResult.getID();
			jobResultDTO.userName = jobResult.getUserName();
			jobResultDTO.userCopied = jobResult.getUserCopied();
			jobResultDTO.userRemoved = jobResult.getUserRemoved();
			jobResultDTO.sourceGroups = jobResult.getSourceGroups();
			jobResultDTO.targetGroup = jobResult.getTargetGroup();
			jobResultDTO.startTime = jobResult.getStartTime();
			jobResultDTO.endTime = jobResult.getEndTime();
			jobResultDTO.process = jobResult.getProcess();
			jobResultDTO.error = jobResult.getError();
		}
		return jobResultDTO;
	}

	/**
	 * The run started at the result's start timestamp and ended elapsedTime milliseconds later.
	 */
	public static JobResultDTO createJobResult(ProcessResult processResult, String userName, long elapsedTime) {
		JobResultDTO jobResultDTO = new JobResultDTO();
		jobResultDTO.userName = userName;
		jobResultDTO.userCopied = processResult.getUserCopied();
		jobResultDTO.userRemoved = processResult.getUserRemoved();
		jobResultDTO.sourceGroups = processResult.getSourceGroups();
		jobResultDTO.targetGroup = processResult.getTargetGroup();
		// Both dates come from the same start timestamp, and endTime adds elapsedTime in
		// milliseconds: a start of 5,000 and an elapsedTime of 750 give an end of 5,750.
		jobResultDTO.startTime = new Date(processResult.getStartTimestamp());
		jobResultDTO.endTime = new Date(processResult.getStartTimestamp() + elapsedTime);
		jobResultDTO.process = processResult.getProcess();
		jobResultDTO.error = processResult.getError();
		return jobResultDTO;
	}

	public Integer getID() {
		return ID;
	}

	public String getUserName() {
		return userName;
	}

	public Long getUserCopied() {
		return userCopied;
	}

	public Long getUserRemoved() {
		return userRemoved;
	}

	public String getSourceGroups() {
		return sourceGroups;
	}

	public String getTargetGroup() {
		return targetGroup;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getProcess() {
		return process;
	}

	public String getError() {
		return error;
	}
}
