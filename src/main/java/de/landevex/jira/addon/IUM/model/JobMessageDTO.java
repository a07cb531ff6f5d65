/*
 * Moves one job notification between the JobMessage entity, REST responses and
 * JobMessageRepository.save. fromAO copies a stored row field by field, ID included.
 * createJobMessage builds an unsaved, unread message from a ProcessResult. The message text is the
 * only field with a setter, so it can still be changed after creation.
 */
package de.landevex.jira.addon.IUM.model;

import de.landevex.jira.addon.IUM.job.MessageType;
import de.landevex.jira.addon.IUM.job.ProcessResult;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

/**
 * JAXB-bound view of one JobMessage row. The message type is kept by its name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class JobMessageDTO {
	private Integer ID;
	private String userName;
	/**
	 * Holds the MessageType constant's name(), so the stored string matches the enum constant
	 * exactly.
	 */
	private String messageType;
	private String message;
	private String process;
	private Date startTime;
	private Date endTime;
	private Date creationTime;
	private Boolean messageRead;

	public JobMessageDTO() {
	}

	public static JobMessageDTO fromAO(JobMessage jobMessage) {
		JobMessageDTO jobMessageDTO = new JobMessageDTO();
		// A null row gives a DTO whose fields are all null.
		if (jobMessage != null) {
			jobMessageDTO.ID = jobMessage.getID();
			jobMessageDTO.userName = jobMessage.getUserName();
			jobMessageDTO.messageType = jobMessage.getMessageType();
			jobMessageDTO.message = jobMessage.getMessage();
			jobMessageDTO.process = jobMessage.getProcess();
			jobMessageDTO.startTime = jobMessage.getStartTime();
			jobMessageDTO.endTime = jobMessage.getEndTime();
			jobMessageDTO.creationTime = jobMessage.getCreationTime();
			jobMessageDTO.messageRead = jobMessage.getMessageRead();
		}
		return jobMessageDTO;
	}

	/**
	 * An unread message created now; the run started at the result's start timestamp and ended
	 * elapsedTime milliseconds later.
	 */
	public static JobMessageDTO createJobMessage(ProcessResult processResult, MessageType messageType, String userName, long elapsedTime) {
		JobMessageDTO jobMessageDTO = new JobMessageDTO();
		jobMessageDTO.userName = userName;
		jobMessageDTO.messageType = messageType.name();
		jobMessageDTO.message = processResult.getMessage();
		jobMessageDTO.process = processResult.getProcess();
		jobMessageDTO.startTime = new Date(processResult.getStartTimestamp());
		// The end time is derived, not measured here: a start timestamp of 1,000,000 ms and an
		// elapsedTime of 2,500 give an endTime of 1,002,500 ms.
		jobMessageDTO.endTime = new Date(processResult.getStartTimestamp() + elapsedTime);
		// The creation time is the moment the DTO is built; JobMessageRepository.getLatestMessage
		// compares this value against its since argument.
		jobMessageDTO.creationTime = new Date();
		// Starts unread, so getLatestMessage keeps returning it until markReadMessage is called.
		jobMessageDTO.messageRead = Boolean.FALSE;
		return jobMessageDTO;
	}

	public Integer getID() {
		return ID;
	}

	public String getUserName() {
		return userName;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getProcess() {
		return process;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public Boolean getMessageRead() {
		return messageRead;
	}
}
