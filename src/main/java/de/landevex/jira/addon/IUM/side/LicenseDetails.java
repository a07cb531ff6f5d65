/*
 * Immutable carrier of the side licence's status, due date as text, user count, SSN, customer and
 * licence text for one response. Its values are stored without any checks.
 */
package de.landevex.jira.addon.IUM.side;

/**
 * The side licence as /sidelicense returns it.
 */
public class LicenseDetails {
	private final VerifyMessage.License_Result status;
	private final String dueDate;
	private final int users;
	private final String ssn;
	private final String customer;
	/**
	 * The licence text is kept beside the values read from it, so a response can show both.
	 */
	private final String license;

	public LicenseDetails(VerifyMessage.License_Result status, String dueDate, int users, String ssn, String customer, String license) {
		this.status = status;
		this.dueDate = dueDate;
		this.users = users;
		this.ssn = ssn;
		this.customer = customer;
		this.license = license;
	}

	public VerifyMessage.License_Result getStatus() {
		return status;
	}

	public String getDueDate() {
		return dueDate;
	}

	public int getUsers() {
		return users;
	}

	public String getSsn() {
		return ssn;
	}

	public String getCustomer() {
		return customer;
	}

	public String getLicense() {
		return license;
	}
}
