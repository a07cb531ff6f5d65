/*
 * Carries the outcome of one named process run as a JAXB root element, marshalled through its
 * getter and setter pairs because the access type is PROPERTY. Each argument constructor stamps
 * the start time from the system clock. The source/target form also zeroes the counters and
 * elapsed time, the seat form records a message and seat count, and the target-only form leaves
 * sourceGroups null. Callers fill in counts, users, error and elapsed time afterwards through the
 * setters.
 */
package de.landevex.jira.addon.IUM.job;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ProcessResult {
	private String process;
	private long userCopied;
	private long userRemoved;
	private String sourceGroups;
	private String targetGroup;
	private String error;
	/**
	 * Starts as an empty list, so getUsers is not null unless setUsers is given null; callers can
	 * add names to the returned list directly.
	 */
	private List<String> users = new ArrayList<String>();
	/**
	 * Milliseconds since the epoch, taken from System.currentTimeMillis in every argument
	 * constructor; the no-argument constructor leaves it 0.
	 */
	private long startTimestamp;
	private long elapsedTime;
	private String message;
	private int adjustSeats;

	/**
	 * JAXB needs a no-argument constructor to build instances when unmarshalling; every field
	 * keeps its Java default here.
	 */
	public ProcessResult() {

	}

	public ProcessResult(String process, String sourceGroups, String targetGroup) {
		super();
		this.process = process;
		this.sourceGroups = sourceGroups;
		this.targetGroup = targetGroup;
		this.userRemoved = 0;
		this.userCopied = 0;
		this.startTimestamp = System.currentTimeMillis();
		this.elapsedTime = 0;

	}

	public ProcessResult(String process, String message, int adjustSeats) {
		super();
		this.process = process;
		this.message = message;
		this.adjustSeats = adjustSeats;
		this.startTimestamp = System.currentTimeMillis();
		this.elapsedTime = 0;

	}

	public ProcessResult(String process, String targetGroup) {
		super();
		this.process = process;
		this.targetGroup = targetGroup;
		this.userRemoved = 0;
		this.userCopied = 0;
		this.startTimestamp = System.currentTimeMillis();
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public long getUserCopied() {
		return userCopied;
	}

	public void setUserCopied(long userCopied) {
		this.userCopied = userCopied;
	}

	public long getUserRemoved() {
		return userRemoved;
	}

	public void setUserRemoved(long userRemoved) {
		this.userRemoved = userRemoved;
	}

	public String getSourceGroups() {
		return sourceGroups;
	}

	public void setSourceGroups(String sourceGroups) {
		this.sourceGroups = sourceGroups;
	}

	public String getTargetGroup() {
		return targetGroup;
	}

	public void setTargetGroup(String targetGroup) {
		this.targetGroup = targetGroup;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public List<String> getUsers() {
		return users;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getAdjustSeats() {
		return adjustSeats;
	}

	public void setAdjustSeats(int adjustSeats) {
		this.adjustSeats = adjustSeats;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

}
