/*
 * Mutable tally of four counters, action, activated, banned and jobBanned, plus a list of distinct
 * group names. Callers raise the counters with the inc methods or set them directly, and both
 * constructors leave the group list unset.
 */
package de.landevex.jira.addon.IUM.analytical;

import java.util.ArrayList;
import java.util.List;

public class UserActivity {

	private int action;
	private int activated;
	private int banned;
	private int jobBanned;

	/**
	 * Stays null until updateGroupName receives the first non-null name.
	 */
	private List<String> groupNames;

	public UserActivity(int action, int activated, int banned, int jobBanned) {
		this.action = action;
		this.activated = activated;
		this.banned = banned;
		this.jobBanned = jobBanned;
	}

	public UserActivity() {
		this.action = 0;
		this.activated = 0;
		this.banned = 0;
		this.jobBanned = 0;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getActivated() {
		return activated;
	}

	public void setActivated(int activated) {
		this.activated = activated;
	}

	public int getBanned() {
		return banned;
	}

	public void setBanned(int banned) {
		this.banned = banned;
	}

	public int getJobBanned() {
		return jobBanned;
	}

	public void setJobBanned(int jobBanned) {
		this.jobBanned = jobBanned;
	}

	public void incAction() {
		this.action++;
	}

	public void incActivated() {
		this.activated++;
	}

	public void incBanned() {
		this.banned++;
	}

	public void incJobBanned() {
		this.jobBanned++;
	}

	/**
	 * Null names are ignored, and the list is created on the first name. Later names are added
	 * only if a linear contains check does not find them, so insertion order is kept without
	 * duplicates.
	 */
	public void updateGroupName(String groupName) {
		if (groupName == null)
			return;

		if (this.groupNames == null) {
			this.groupNames = new ArrayList<String>();
			this.groupNames.add(groupName);
			return;
		}

		if (!this.groupNames.contains(groupName))
			this.groupNames.add(groupName);
	}
}
