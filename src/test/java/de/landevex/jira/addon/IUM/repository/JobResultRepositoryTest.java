/*
 * Exercises JobResultRepository against an in-memory H2 database: each test starts from five
 * seeded job results and checks paging order and filtering by process name and by removed-user
 * count. The database is static, and DB_CLOSE_DELAY=-1 keeps it open between tests, so the seed
 * step has to clear it first.
 */
package de.landevex.jira.addon.IUM.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.landevex.jira.addon.IUM.job.ProcessResult;
import de.landevex.jira.addon.IUM.model.JobResult;
import de.landevex.jira.addon.IUM.model.JobResultDTO;

import host.H2ActiveObjects;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JobResultRepositoryTest {
	private static final H2ActiveObjects ao = new H2ActiveObjects("jdbc:h2:mem:results;DB_CLOSE_DELAY=-1;NON_KEYWORDS=DAY");
	private final JobResultRepository repository = new JobResultRepository(ao);

	@BeforeEach
	void seed() {
		// Clearing before seeding keeps the table at exactly five rows per test, since the static
		// H2 store outlives each test instance.
		ao.clear();
		for (int i = 0; i < 5; i++) {
			// Even i gives SyncJob (target0, target2, target4) and odd i gives ClusterJob
			// (target1, target3).
			ProcessResult result = new ProcessResult(i % 2 == 0 ? "SyncJob" : "ClusterJob", "src", "target" + i);
			// The removed count equals i, so target0 is the only row with zero removed users.
			result.setUserRemoved(i);
			repository.save(JobResultDTO.createJobResult(result, "admin", 10));
		}
	}

	private static String[] targets(JobResult[] rows) {
		return Arrays.stream(rows).map(JobResult::getTargetGroup).toArray(String[]::new);
	}

	@Test
	void findAllPagesNewestFirst() {
		// Newest first the rows run target4 to target0, so skipping one and taking two yields
		// target3 then target2.
		assertArrayEquals(new String[] {"target3", "target2"}, targets(repository.findAll(1, 2)));
		assertEquals("admin", repository.findAll(0, 1)[0].getUserName());
	}

	@Test
	void findAllByProcessesAndWithUsersRemoved() {
		// "LevelJob" matches no seeded row, so only the three SyncJob rows come back, newest
		// first.
		assertArrayEquals(new String[] {"target4", "target2", "target0"}, targets(repository.findAll(new String[] {"SyncJob", "LevelJob"}, 0, 10)));
		// Every row is listed except target0, the one whose removed-user count is 0.
		assertArrayEquals(new String[] {"target4", "target3", "target2", "target1"},
				targets(repository.findWithUserRemovedAll(new String[] {"SyncJob", "ClusterJob"}, 0, 10)));
	}
}
