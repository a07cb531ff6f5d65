package de.landevex.jira.addon.IUM.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

/**
 * A group member joined with its NavUser row. userName, ID and lastAccessTime come from the row and
 * stay null for a user never seen; userNameEx and groupNameEx are the member and the group asked for.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class NavUserDTO {
	private Integer ID;
	private String userName;
	private Date lastAccessTime;
	private String userNameEx;
	private String groupNameEx;

	public NavUserDTO() {
	}

	/**
	 * navUser may be null for a member without a NavUser row.
	 */
	public static NavUserDTO fromAO(NavUser navUser, String userNameEx, String groupNameEx) {
		NavUserDTO navUserDTO = new NavUserDTO();
		if (navUser != null) {
			navUserDTO.ID = navUser.getID();
			navUserDTO.userName = navUser.getUserName();
			navUserDTO.lastAccessTime = navUser.getLastAccessTime();
		}
		navUserDTO.userNameEx = userNameEx;
		navUserDTO.groupNameEx = groupNameEx;
		return navUserDTO;
	}

	public Integer getID() {
		return ID;
	}

	public String getUserName() {
		return userName;
	}

	public Date getLastAccessTime() {
		return lastAccessTime;
	}

	public String getUserNameEx() {
		return userNameEx;
	}

	public String getGroupNameEx() {
		return groupNameEx;
	}
}
