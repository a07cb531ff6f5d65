package de.landevex.jira.addon.IUM.impl;

import com.atlassian.jira.user.ApplicationUser;

/**
 * The outcome of a seat request: the user when a seat was granted, else null with the number of
 * members the enabled group holds now.
 */
public class CurrentUser {
	public ApplicationUser user;
	public int noOfUsers;

	public CurrentUser(ApplicationUser user, int noOfUsers) {
		this.user = user;
		this.noOfUsers = noOfUsers;
	}
}
