/*
 * Active Objects backs this interface with table IUM_LICENSE_TIER, keyed by the integer ID that
 * Entity supplies. @Preload loads every column when rows are read. There are eight tier columns: a
 * licence tier and a user tier for Jira and for JSM, each in a plain and an IUM variant.
 */
package de.landevex.jira.addon.IUM.analytical;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * One row per day with the licence tiers and the user tiers of that day.
 */
@Preload
@Table("IUM_LICENSE_TIER")
public interface LicenseTier extends Entity {
	Date getDay();
	void setDay(Date day);
	/**
	 * The tiers are Integer, so a column never set reads as null and must be checked before
	 * unboxing.
	 */
	Integer getIumJiraLicenseTier();
	void setIumJiraLicenseTier(Integer iumJiraLicenseTier);
	Integer getIumJsmLicenseTier();
	void setIumJsmLicenseTier(Integer iumJsmLicenseTier);
	Integer getJiraLicenseTier();
	void setJiraLicenseTier(Integer jiraLicenseTier);
	Integer getJsmLicenseTier();
	void setJsmLicenseTier(Integer jsmLicenseTier);
	Integer getIumJiraUserTier();
	void setIumJiraUserTier(Integer iumJiraUserTier);
	Integer getIumJsmUserTier();
	void setIumJsmUserTier(Integer iumJsmUserTier);
	Integer getJiraUserTier();
	void setJiraUserTier(Integer jiraUserTier);
	Integer getJsmUserTier();
	void setJsmUserTier(Integer jsmUserTier);
}
