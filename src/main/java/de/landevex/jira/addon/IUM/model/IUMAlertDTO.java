/*
 * Carries one alert between the IUMAlert entity, REST responses and IUMAlertRepository.save.
 * fromAO copies every column of a loaded row, ID included. The four-argument constructor builds a
 * fresh alert with no ID; save does not write the ID, so the database assigns it.
 */
package de.landevex.jira.addon.IUM.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

/**
 * JAXB-bound view of one IUMAlert row; also what IUMAlertRepository.save takes.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class IUMAlertDTO {
	private Integer ID;
	private Integer type;
	private String message;
	private String userName;
	private String groupName;
	private Boolean admin;
	private Boolean active;
	private Date creationTime;

	public IUMAlertDTO() {
	}

	/**
	 * A new active admin alert, created now.
	 */
	public IUMAlertDTO(AlertType alertType, String message, String userName, String groupName) {
		// Stores the enum's numeric value, the form the TYPE column holds.
		this.type = alertType.getValue();
		this.message = message;
		this.userName = userName;
		this.groupName = groupName;
		// New alerts are admin and active, so getAdminActiveAlerts returns them until they are
		// dismissed.
		this.admin = Boolean.TRUE;
		this.active = Boolean.TRUE;
		this.creationTime = new Date();
	}

	public static IUMAlertDTO fromAO(IUMAlert iumAlert) {
		IUMAlertDTO iumAlertDTO = new IUMAlertDTO();
		// A null row yields a DTO with all fields null rather than a null result.
		if (iumAlert != null) {
			iumAlertDTO.ID = iumAlert.getID();
			iumAlertDTO.type = iumAlert.getType();
			iumAlertDTO.message = iumAlert.getMessage();
			iumAlertDTO.userName = iumAlert.getUserName();
			iumAlertDTO.groupName = iumAlert.getGroupName();
			iumAlertDTO.admin = iumAlert.getAdmin();
			iumAlertDTO.active = iumAlert.getActive();
			iumAlertDTO.creationTime = iumAlert.getCreationTime();
		}
		return iumAlertDTO;
	}

	public Integer getID() {
		return ID;
	}

	public Integer getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getUserName() {
		return userName;
	}

	public String getGroupName() {
		return groupName;
	}

	public Boolean getAdmin() {
		return admin;
	}

	public Boolean getActive() {
		return active;
	}

	public Date getCreationTime() {
		return creationTime;
	}
}
