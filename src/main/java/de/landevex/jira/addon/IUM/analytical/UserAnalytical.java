/*
 * Active Objects entity mapped to table IUM_USER_ACTIVITY. Each row holds a username, an action
 * hour and an action date, plus int fields for Jira, JSM, their ium variants, admin, banned and
 * job banned. @Preload loads every column when rows are fetched, and the composite index covers
 * username, action hour and action date in that order.
 */
package de.landevex.jira.addon.IUM.analytical;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.Table;

@Preload
@Table("IUM_USER_ACTIVITY")
@Indexes(
		@Index(
				name = "idx_user_action_date",
				methodNames = {"getUsername", "getActionHour", "getActionDate"}
		))
public interface UserAnalytical extends Entity {

	// Upper-case names matching each accessor pair, such as IUM_JIRA for getIumJira, available as
	// plain strings for building queries.
	String ID = "ID";

	String USERNAME = "USERNAME";
	String JIRA = "JIRA";

	String JSM = "JSM";

	String IUM_JIRA = "IUM_JIRA";

	String IUM_JSM = "IUM_JSM";

	String ADMIN = "ADMIN";
	String BANNED = "BANNED";
	String JOB_BANNED = "JOB_BANNED";

	String ACTION_HOUR = "ACTION_HOUR";
	String ACTION_DATE = "ACTION_DATE";
	String getUsername();
	void setUsername(String username);
	int getJira();
	void setJira(int jira);
	int getJsm();
	void setJsm(int jsm);
	int getIumJira();
	void setIumJira(int iumJira);
	int getIumJsm();
	void setIumJsm(int iumJsm);
	int getAdmin();
	void setAdmin(int admin);
	int getBanned();
	void setBanned(int banned);
	int getJobBanned();
	void setJobBanned(int jobBanned);
	int getActionHour();
	void setActionHour(int actionHour);
	Date getActionDate();
	void setActionDate(Date actionDate);
}
