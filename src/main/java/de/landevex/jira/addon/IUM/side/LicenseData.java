package de.landevex.jira.addon.IUM.side;

import java.util.Date;

/**
 * The terms of a side licence: valid until the due date, for a number of users.
 */
public class LicenseData {
	private final Date dueDate;
	private final int users;
	private final String ssn;
	private final String customer;

	public LicenseData(Date dueDate, int users, String ssn, String customer) {
		this.dueDate = dueDate;
		this.users = users;
		this.ssn = ssn;
		this.customer = customer;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public int getUsers() {
		return users;
	}

	public String getSSN() {
		return ssn;
	}

	public String getCustomer() {
		return customer;
	}
}
