package de.landevex.jira.addon.IUM.side;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

/**
 * The side licence: its verification and its status.
 */
public class VerifyMessage {

	public enum License_Result {
		LICENSE_NONE,
		LICENSE_EXPIRED,
		LICENSE_TOO_MANY_USERS,
		LICENSE_VALID
	}

	private VerifyMessage() {
	}

	/**
	 * A side licence text is signed with the maker's private key and verifies only against the
	 * matching public key. That key is not part of this source, so no text verifies: the answer is
	 * always null, "not verified".
	 */
	public static LicenseData verify(String licenseText) {
		return null;
	}

	/**
	 * None without data, expired once the due date has passed, too many users when more active
	 * Jira users exist than licensed, else valid.
	 */
	public static License_Result getLicenseStatus(LicenseData licenseData) {
		if (licenseData == null) {
			return License_Result.LICENSE_NONE;
		}
		if (licenseData.getDueDate() == null || licenseData.getDueDate().before(new Date())) {
			return License_Result.LICENSE_EXPIRED;
		}
		long activeUsers = ComponentAccessor.getUserManager().getAllUsers().stream().filter(ApplicationUser::isActive).count();
		if (activeUsers > licenseData.getUsers()) {
			return License_Result.LICENSE_TOO_MANY_USERS;
		}
		return License_Result.LICENSE_VALID;
	}
}
