/*
 * Carries one day's license and user tier counts between the LicenseTier entity and callers, and
 * is annotated for JAXB binding through its getter/setter properties. fromAO and fromAOs copy
 * entity rows into DTOs, while LicenseTierRepository reads the DTO getters to build insert values
 * or merge into an existing row. The eight tier fields are four license counts and four user
 * counts, each split into ium-prefixed and plain Jira and Jsm variants, and ID and day identify
 * the row.
 */
package de.landevex.jira.addon.IUM.analytical;

import de.landevex.jira.addon.IUM.utils.DateUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LicenseTierDTO {
	/**
	 * Null means the row is not known by ID, so LicenseTierRepository.saveOrUpdate falls back to
	 * matching the row by day, or inserts when day is null too.
	 */
	private Integer ID;
	private Date day;

	private Integer iumJiraLicenseTier;
	private Integer iumJsmLicenseTier;
	private Integer jiraLicenseTier;
	private Integer jsmLicenseTier;

	private Integer iumJiraUserTier;
	private Integer iumJsmUserTier;
	private Integer jiraUserTier;
	private Integer jsmUserTier;

	/**
	 * Values are stored as given, so a null tier stays null here, unlike the shorter constructors,
	 * which set every tier to 0.
	 */
	public LicenseTierDTO(Integer ID, Date day, Integer iumJiraLicenseTier, Integer iumJsmLicenseTier, Integer jiraLicenseTier, Integer jsmLicenseTier,
			Integer iumJiraUserTier, Integer iumJsmUserTier, Integer jiraUserTier, Integer jsmUserTier) {
		super();
		this.ID = ID;
		this.day = day;
		this.iumJiraLicenseTier = iumJiraLicenseTier;
		this.iumJsmLicenseTier = iumJsmLicenseTier;
		this.jiraLicenseTier = jiraLicenseTier;
		this.jsmLicenseTier = jsmLicenseTier;
		this.iumJiraUserTier = iumJiraUserTier;
		this.iumJsmUserTier = iumJsmUserTier;
		this.jiraUserTier = jiraUserTier;
		this.jsmUserTier = jsmUserTier;
	}

	/**
	 * All eight tiers start at 0, so passing this DTO to updatedBySum against an existing row
	 * leaves non-negative stored counts unchanged, since each merged field takes the maximum with
	 * 0.
	 */
	public LicenseTierDTO(Integer ID, Date day) {
		this(ID, day, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * With a null ID, LicenseTierRepository.saveOrUpdate matches an existing row by this day
	 * instead of by ID.
	 */
	public LicenseTierDTO(Date day) {
		this(null, day);
	}

	/**
	 * No-argument constructor, which JAXB needs for unmarshalling; ID and day stay null while
	 * every tier starts at 0, which is also what fromAO returns for a null entity.
	 */
	public LicenseTierDTO() {
		this.jsmLicenseTier = 0;
		this.jiraLicenseTier = 0;
		this.iumJsmLicenseTier = 0;
		this.iumJiraLicenseTier = 0;

		this.jsmUserTier = 0;
		this.jiraUserTier = 0;
		this.iumJsmUserTier = 0;
		this.iumJiraUserTier = 0;
	}

	/**
	 * Copies each entity field through its getter; a null entity yields the default instance with
	 * null ID and day and zero tiers instead of null, so callers never receive null.
	 */
	public static LicenseTierDTO fromAO(LicenseTier licenseTier) {
		LicenseTierDTO licenseTierDTO = new LicenseTierDTO();
		if (licenseTier != null) {
			licenseTierDTO.setID(licenseTier.getID());
			licenseTierDTO.setDay(licenseTier.getDay());
			licenseTierDTO.setIumJiraLicenseTier(licenseTier.getIumJiraLicenseTier());
			licenseTierDTO.setIumJsmLicenseTier(licenseTier.getIumJsmLicenseTier());

			licenseTierDTO.setIumJiraUserTier(licenseTier.getIumJiraUserTier());
			licenseTierDTO.setIumJsmUserTier(licenseTier.getIumJsmUserTier());

			licenseTierDTO.setJiraUserTier(licenseTier.getJiraUserTier());
			licenseTierDTO.setJsmUserTier(licenseTier.getJsmUserTier());

			licenseTierDTO.setJiraLicenseTier(licenseTier.getJiraLicenseTier());
			licenseTierDTO.setJsmLicenseTier(licenseTier.getJsmLicenseTier());
		}
		return licenseTierDTO;
	}

	/**
	 * A null array gives an empty list; every slot, including a null one, maps through fromAO, so
	 * the list has one entry per slot in the same order.
	 */
	public static List<LicenseTierDTO> fromAOs(LicenseTier[] licenseTier) {
		List<LicenseTierDTO> licenseTierList = new ArrayList<LicenseTierDTO>();
		if (licenseTier != null) {
			for (LicenseTier la : licenseTier) {
				licenseTierList.add(fromAO(la));
			}
		}
		return licenseTierList;
	}

	/**
	 * Compares all ten fields with null-aware Objects.equals; Date equality is by millisecond
	 * value, so two DTOs for the same calendar day at different times are unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass())
			return false;

		LicenseTierDTO that = (LicenseTierDTO) o;

		if (!Objects.equals(ID, that.ID))
			return false;
		if (!Objects.equals(day, that.day))
			return false;
		if (!Objects.equals(iumJiraLicenseTier, that.iumJiraLicenseTier))
			return false;
		if (!Objects.equals(iumJsmLicenseTier, that.iumJsmLicenseTier))
			return false;
		if (!Objects.equals(jiraLicenseTier, that.jiraLicenseTier))
			return false;
		if (!Objects.equals(jsmLicenseTier, that.jsmLicenseTier))
			return false;
		if (!Objects.equals(iumJiraUserTier, that.iumJiraUserTier))
			return false;
		if (!Objects.equals(iumJsmUserTier, that.iumJsmUserTier))
			return false;
		if (!Objects.equals(jiraUserTier, that.jiraUserTier))
			return false;
		return Objects.equals(jsmUserTier, that.jsmUserTier);
	}

	/**
	 * Combines the same ten fields as equals, in the same order, with the usual 31 multiplier, so
	 * equal DTOs hash alike; a null field contributes 0.
	 */
	@Override
	public int hashCode() {
		int result = Objects.hashCode(ID);
		result = 31 * result + Objects.hashCode(day);
		result = 31 * result + Objects.hashCode(iumJiraLicenseTier);
		result = 31 * result + Objects.hashCode(iumJsmLicenseTier);
		result = 31 * result + Objects.hashCode(jiraLicenseTier);
		result = 31 * result + Objects.hashCode(jsmLicenseTier);
		result = 31 * result + Objects.hashCode(iumJiraUserTier);
		result = 31 * result + Objects.hashCode(iumJsmUserTier);
		result = 31 * result + Objects.hashCode(jiraUserTier);
		result = 31 * result + Objects.hashCode(jsmUserTier);
		return result;
	}

	public Integer getID() {
		return ID;
	}

	public void setID(Integer ID) {
		this.ID = ID;
	}

	public Date getDay() {
		return day;
	}

	public void setDay(Date day) {
		this.day = day;
	}

	public Integer getIumJiraLicenseTier() {
		return iumJiraLicenseTier;
	}

	public void setIumJiraLicenseTier(Integer iumJiraLicenseTier) {
		this.iumJiraLicenseTier = iumJiraLicenseTier;
	}

	public Integer getIumJsmLicenseTier() {
		return iumJsmLicenseTier;
	}

	public void setIumJsmLicenseTier(Integer iumJsmLicenseTier) {
		this.iumJsmLicenseTier = iumJsmLicenseTier;
	}

	public Integer getJiraLicenseTier() {
		return jiraLicenseTier;
	}

	public void setJiraLicenseTier(Integer jiraLicenseTier) {
		this.jiraLicenseTier = jiraLicenseTier;
	}

	public Integer getJsmLicenseTier() {
		return jsmLicenseTier;
	}

	public void setJsmLicenseTier(Integer jsmLicenseTier) {
		this.jsmLicenseTier = jsmLicenseTier;
	}

	public Integer getIumJiraUserTier() {
		return iumJiraUserTier;
	}

	public void setIumJiraUserTier(Integer iumJiraUserTier) {
		this.iumJiraUserTier = iumJiraUserTier;
	}

	public Integer getIumJsmUserTier() {
		return iumJsmUserTier;
	}

	public void setIumJsmUserTier(Integer iumJsmUserTier) {
		this.iumJsmUserTier = iumJsmUserTier;
	}

	public Integer getJiraUserTier() {
		return jiraUserTier;
	}

	public void setJiraUserTier(Integer jiraUserTier) {
		this.jiraUserTier = jiraUserTier;
	}

	public Integer getJsmUserTier() {
		return jsmUserTier;
	}

	public void setJsmUserTier(Integer jsmUserTier) {
		this.jsmUserTier = jsmUserTier;
	}

	/**
	 * The int form comes entirely from DateUtil.getDayFromDate applied to the stored day.
	 */
	public int getDayAsInt() {
		return DateUtil.getDayFromDate(day);
	}

	@Override
	public String toString() {
		return "LicenseTierDTO{" + "ID=" + ID + ", day=" + day + ", iumJiraLicenseTier=" + iumJiraLicenseTier + ", iumJsmLicenseTier=" + iumJsmLicenseTier
				+ ", jiraLicenseTier=" + jiraLicenseTier + ", jsmLicenseTier=" + jsmLicenseTier + ", iumJiraUserTier=" + iumJiraUserTier + ", iumJsmUserTier="
				+ iumJsmUserTier + ", jiraUserTier=" + jiraUserTier + ", jsmUserTier=" + jsmUserTier + '}';
	}
}
