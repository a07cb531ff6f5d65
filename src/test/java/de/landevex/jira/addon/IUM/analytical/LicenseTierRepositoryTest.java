/*
 * Checks LicenseTierRepository over an in-memory H2 database. Saving a tier for a day that already
 * has a row merges into that row and keeps the larger value of each tier. A different day gets a
 * row of its own, and a period query includes rows on both of its bounds.
 */
package de.landevex.jira.addon.IUM.analytical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import host.H2ActiveObjects;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

class LicenseTierRepositoryTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so rows
	 * persist across the repository's calls. NON_KEYWORDS=DAY lets DAY be used as an identifier.
	 */
	private final LicenseTierRepository repository = new LicenseTierRepository(new H2ActiveObjects("jdbc:h2:mem:tiers;DB_CLOSE_DELAY=-1;NON_KEYWORDS=DAY"));
	/**
	 * Midnight of the current day, so every date built from it is a whole day and equal days
	 * compare equal.
	 */
	private final Date today = DateUtils.truncate(new Date(), java.util.Calendar.DATE);

	private LicenseTierDTO tier(Date day, int jiraLicense, int jiraUsers) {
		LicenseTierDTO dto = new LicenseTierDTO(day);
		dto.setJiraLicenseTier(jiraLicense);
		dto.setJiraUserTier(jiraUsers);
		return dto;
	}

	@Test
	void sameDayKeepsTheMaximumAndANewDayGetsItsOwnRow() {
		// The database outlives each test instance, so each test clears it first.
		repository.deleteAll();
		LicenseTierDTO first = repository.saveOrUpdate(tier(today, 5, 1));
		// Each field keeps the larger value: licence 5 against 3 keeps 5, and users 1 against 4
		// keeps 4.
		LicenseTierDTO merged = repository.saveOrUpdate(tier(today, 3, 4));
		assertEquals(first.getID(), merged.getID());
		assertEquals(5, merged.getJiraLicenseTier());
		assertEquals(4, merged.getJiraUserTier());

		LicenseTierDTO tomorrow = repository.saveOrUpdate(tier(DateUtils.addDays(today, 1), 2, 2));
		assertNotEquals(first.getID(), tomorrow.getID());
		assertEquals(2, tomorrow.getJiraLicenseTier());
	}

	@Test
	void periodIncludesBothEnds() {
		repository.deleteAll();
		for (int i = 0; i < 4; i++) {
			repository.saveOrUpdate(tier(DateUtils.addDays(today, -i), i, i));
		}
		// Rows exist for today and the three days before it. The period from two days back to
		// today takes today, -1 and -2, which makes 3 rows.
		assertEquals(3, repository.getByPeriod(DateUtils.addDays(today, -2), today).length);
	}
}
