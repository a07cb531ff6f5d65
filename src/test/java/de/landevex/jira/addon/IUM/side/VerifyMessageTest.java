/*
 * Checks VerifyMessage.getLicenseStatus against a host with three users. Null license data gives
 * none, and a date one day back gives expired. A date one day ahead gives either too many users or
 * valid, depending on the second LicenseData argument.
 */
package de.landevex.jira.addon.IUM.side;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.landevex.jira.addon.IUM.side.VerifyMessage.License_Result;

import host.Host;

import java.util.Date;

import org.junit.jupiter.api.Test;

class VerifyMessageTest {
	private static final long DAY = 24L * 3600 * 1000;

	@Test
	void sideLicenceStatusRules() {
		// Reset first so that users left by other tests don't change the count.
		Host.get().reset();
		Host.get().jira.addUser("alice", "Alice", "alice@example.org", true);
		Host.get().jira.addUser("bob", "Bob", "bob@example.org", true);
		Host.get().jira.addUser("carol", "Carol", "carol@example.org", false);
		Date tomorrow = new Date(System.currentTimeMillis() + DAY);

		assertEquals(License_Result.LICENSE_NONE, VerifyMessage.getLicenseStatus(null));
		assertEquals(License_Result.LICENSE_EXPIRED,
				VerifyMessage.getLicenseStatus(new LicenseData(new Date(System.currentTimeMillis() - DAY), 10, "1", "ACME")));
		// Only carol is inactive, so the test expects 1 to be exceeded and 2 to suffice.
		assertEquals(License_Result.LICENSE_TOO_MANY_USERS, VerifyMessage.getLicenseStatus(new LicenseData(tomorrow, 1, "1", "ACME")));
		assertEquals(License_Result.LICENSE_VALID, VerifyMessage.getLicenseStatus(new LicenseData(tomorrow, 2, "1", "ACME")));
	}
}
