/*
 * Persists per-day LicenseTier rows through Active Objects and returns them as LicenseTierDTO.
 * saveOrUpdate sends a DTO that has an ID or a day to updatedBySum. updatedBySum finds the
 * matching row by ID, or else by day, and raises each stored tier to the larger of the old and new
 * values, creating a row when none fits. A DTO with neither an ID nor a day goes to save, which
 * always inserts. saveOrUpdate, save and getByPeriod first call UtilRepository.checkAO and return
 * null or an empty array when it fails.
 */
package de.landevex.jira.addon.IUM.analytical;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.jira.addon.IUM.repository.UtilRepository;
import de.landevex.jira.addon.IUM.utils.DateUtil;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService(LicenseTierRepository.class)
@Component
public class LicenseTierRepository {
	private static final Logger LOG = LoggerFactory.getLogger(LicenseTierRepository.class);

	@ComponentImport
	private final ActiveObjects ao;

	@Inject
	public LicenseTierRepository(ActiveObjects ao) {
		this.ao = ao;
	}

	/**
	 * Saves a new LicenseTier or updates the existing one with the same ID or day.
	 *
	 * @param licenseTier the LicenseTier to save or update
	 * @return the saved or updated LicenseTier
	 */
	public LicenseTierDTO saveOrUpdate(LicenseTierDTO licenseTier) {
		// A failed checkAO returns null without touching the database, so callers must handle a
		// null result.
		if (!UtilRepository.checkAO(ao))
			return null;

		LicenseTierDTO analytical = null;
		// Both this branch and the day branch call updatedBySum, which itself prefers the ID over
		// the day for the lookup; only a DTO with neither is inserted blindly through save.
		if (licenseTier.getID() != null) {
			analytical = this.updatedBySum(licenseTier);
		} else if (licenseTier.getDay() != null) {
			analytical = this.updatedBySum(licenseTier);
		} else {
			analytical = this.save(licenseTier);
		}
		return analytical;
	}

	/**
	 * Saves a new LicenseTier.
	 *
	 * @param licenseTierDTO the LicenseTier to save
	 * @return the saved LicenseTier
	 */
	public LicenseTierDTO save(LicenseTierDTO licenseTierDTO) {
		if (!UtilRepository.checkAO(ao))
			return null;
		LOG.debug("Called save for day {}", licenseTierDTO.getDay());
		// One-slot array carries the converted result out of the anonymous callback, because local
		// variables captured by it must be effectively final.
		final LicenseTierDTO[] analyticalDTO = new LicenseTierDTO[1];
		// Keys are the LicenseTier column names, and values go in as the DTO holds them, so a null
		// tier is passed straight to ao.create.
		Map<String, Object> values = new HashMap<>();
		values.put("DAY", licenseTierDTO.getDay());
		values.put("IUM_JIRA_LICENSE_TIER", licenseTierDTO.getIumJiraLicenseTier());
		values.put("IUM_JSM_LICENSE_TIER", licenseTierDTO.getIumJsmLicenseTier());
		values.put("JIRA_LICENSE_TIER", licenseTierDTO.getJiraLicenseTier());
		values.put("JSM_LICENSE_TIER", licenseTierDTO.getJsmLicenseTier());

		values.put("IUM_JIRA_USER_TIER", licenseTierDTO.getIumJiraUserTier());
		values.put("IUM_JSM_USER_TIER", licenseTierDTO.getIumJsmUserTier());
		values.put("JIRA_USER_TIER", licenseTierDTO.getJiraUserTier());
		values.put("JSM_USER_TIER", licenseTierDTO.getJsmUserTier());

		// The insert and the DTO conversion run in one transaction, so the returned DTO reflects
		// the row as created, including its generated ID.
		LicenseTier response = ao.executeInTransaction(new TransactionCallback<LicenseTier>() {
			@Override
			public LicenseTier doInTransaction() {
				LicenseTier response = ao.create(LicenseTier.class, values);
				LOG.debug("Successfully created with ID {}", response.getID());
				analyticalDTO[0] = LicenseTierDTO.fromAO(response);
				return response;
			}
		});
		LOG.debug("Successfully save for {} with ID {}", analyticalDTO[0].toString(), analyticalDTO[0].getID());
		return analyticalDTO[0];
	}

	/**
	 * Updates an existing LicenseTier by keeping the maximum of the stored and new values,
	 * or creates a new one if none matches.
	 *
	 * @param licenseTierDTO the LicenseTier to update
	 * @return the updated LicenseTier
	 */
	public LicenseTierDTO updatedBySum(final LicenseTierDTO licenseTierDTO) {
		LOG.debug("Called updatedBySum for day {}", licenseTierDTO.getDay());
		final LicenseTierDTO[] analyticalDTO = new LicenseTierDTO[1];
		LicenseTier response = ao.executeInTransaction(new TransactionCallback<LicenseTier>() {
			@Override
			public LicenseTier doInTransaction() {
				LicenseTier licenseTier = null;
				// The lookup runs inside the same transaction as the following update or insert.
				if (licenseTierDTO.getID() != null) {
					licenseTier = ao.get(LicenseTier.class, licenseTierDTO.getID());
				} else {
					licenseTier = getByDay(licenseTierDTO.getDay());
				}

				// A new row is created when nothing was found, when the found row has ID 0, or
				// when its stored day is not the same day as the DTO's per DateUtil.isSameDay; in
				// the last case an ID that points at another day's row leaves that row untouched
				// and adds a new one.
				if (licenseTier == null || licenseTier.getID() == 0 || !DateUtil.isSameDay(licenseTier.getDay(), licenseTierDTO.getDay())) {
					Map<String, Object> values = new HashMap<>();
					values.put("DAY", licenseTierDTO.getDay());
					values.put("IUM_JIRA_LICENSE_TIER", licenseTierDTO.getIumJiraLicenseTier());
					values.put("IUM_JSM_LICENSE_TIER", licenseTierDTO.getIumJsmLicenseTier());
					values.put("JIRA_LICENSE_TIER", licenseTierDTO.getJiraLicenseTier());
					values.put("JSM_LICENSE_TIER", licenseTierDTO.getJsmLicenseTier());

					values.put("IUM_JIRA_USER_TIER", licenseTierDTO.getIumJiraUserTier());
					values.put("IUM_JSM_USER_TIER", licenseTierDTO.getIumJsmUserTier());
					values.put("JIRA_USER_TIER", licenseTierDTO.getJiraUserTier());
					values.put("JSM_USER_TIER", licenseTierDTO.getJsmUserTier());

					licenseTier = ao.create(LicenseTier.class, values);
				} else {
					// The merge keeps the larger of the stored and incoming values per field:
					// stored jiraUserTier 5 with incoming 3 stays 5, stored 2 with incoming 7
					// becomes 7, and an incoming null counts as 0. The stored day is overwritten
					// with the DTO's Date.
					licenseTier.setDay(licenseTierDTO.getDay());
					licenseTier.setIumJiraLicenseTier(getMax(licenseTier.getIumJiraLicenseTier(), licenseTierDTO.getIumJiraLicenseTier()));
					licenseTier.setIumJsmLicenseTier(getMax(licenseTier.getIumJsmLicenseTier(), licenseTierDTO.getIumJsmLicenseTier()));
					licenseTier.setJiraLicenseTier(getMax(licenseTier.getJiraLicenseTier(), licenseTierDTO.getJiraLicenseTier()));
					licenseTier.setJsmLicenseTier(getMax(licenseTier.getJsmLicenseTier(), licenseTierDTO.getJsmLicenseTier()));

					licenseTier.setIumJiraUserTier(getMax(licenseTier.getIumJiraUserTier(), licenseTierDTO.getIumJiraUserTier()));
					licenseTier.setIumJsmUserTier(getMax(licenseTier.getIumJsmUserTier(), licenseTierDTO.getIumJsmUserTier()));
					licenseTier.setJiraUserTier(getMax(licenseTier.getJiraUserTier(), licenseTierDTO.getJiraUserTier()));
					licenseTier.setJsmUserTier(getMax(licenseTier.getJsmUserTier(), licenseTierDTO.getJsmUserTier()));
					licenseTier.save();
				}
				analyticalDTO[0] = LicenseTierDTO.fromAO(licenseTier);
				return licenseTier;
			}
		});
		LOG.debug("Successfully updatedBySum for {} with ID {}", analyticalDTO[0].toString(), analyticalDTO[0].getID());
		return analyticalDTO[0];
	}

	/**
	 * Retrieves the first LicenseTier for a given day.
	 *
	 * @param date the date to get the LicenseTier for
	 * @return the LicenseTier, or null if none exists
	 */
	public LicenseTier getByDay(Date date) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Called getAll ");
		}
		// Filters on DAY = ? against the given Date; with several matches, only the first in the
		// database's unordered result is returned, and a null or empty result gives null.
		LicenseTier[] queryResult = ao.find(LicenseTier.class, Query.select().where("DAY = ?", date));
		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully fetch result for getByDay");
		}
		if (queryResult != null && queryResult.length > 0)
			return queryResult[0];
		return null;
	}

	/**
	 * Retrieves all LicenseTiers between start date and end date
	 *
	 * @param startDate start date
	 * @param endDate end date
	 * @return array of LicenseTiers
	 */
	public LicenseTier[] getByPeriod(Date startDate, Date endDate) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Called getByPeriod ");
		}
		if (!UtilRepository.checkAO(ao))
			return new LicenseTier[0];

		// SQL BETWEEN includes both ends, so rows dated exactly startDate or endDate are returned.
		LicenseTier[] queryResult = ao.find(LicenseTier.class, Query.select().where("DAY BETWEEN ? AND ?", startDate, endDate));
		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully fetch result for getByPeriod ");
		}
		return queryResult;
	}

	public int deleteAll() {
		try {
			// The always-true 1=1 condition matches every row, so the table is emptied. The method
			// returns the row count from deleteWithSQL, or -1 after any exception, which is logged
			// rather than rethrown.
			return ao.deleteWithSQL(LicenseTier.class, "1=1");
		} catch (Exception e) {
			LOG.error("Error while deleting all records", e);
			return -1;
		}
	}

	/**
	 * A null on either side counts as 0, so getMax(null, 4) gives 4 and getMax(null, null) gives
	 * 0; merged rows therefore never receive a null tier.
	 */
	private Integer getMax(Integer tier1, Integer tier2) {
		int m1 = tier1 == null ? 0 : tier1;
		int m2 = tier2 == null ? 0 : tier2;
		return Math.max(m1, m2);
	}
}
