/*
 * Checks SAMLSecurityNoticeResource with SAML configured through an IdP URL and an email mapping
 * and no saml_certificate: the status shows the notice to an admin and hides it from an ordinary
 * user.
 */
package de.landevex.jira.addon.IUM.side;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import de.landevex.jira.addon.IUM.config.DAO;

import host.Host;
import host.InMemoryJira;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SAMLSecurityNoticeResourceTest {
	private final InMemoryJira jira = Host.get().jira;

	@BeforeEach
	void samlWithoutCertificate() {
		Host.get().reset();
		PluginSettings settings = Host.get().pluginSettings.createGlobalSettings();
		settings.put(DAO.PREFIX + "saml_idp", "https://idp.example/sso");
		settings.put(DAO.PREFIX + "saml_mapping", "email");
		jira.addUser("admin", "Admin", "admin@example.org", true);
		jira.join("admin", InMemoryJira.ADMIN_GROUP);
		jira.addUser("alice", "Alice", "alice@example.org", true);
	}

	@Test
	void adminSeesTheNotice() {
		jira.setLoggedInUser(jira.getUserByName("admin"));
		// The resource takes no constructor arguments, so the logged-in user and settings it
		// judges come from host state.
		assertEquals(Map.of("show", true), new SAMLSecurityNoticeResource().getStatus().getEntity());
	}

	@Test
	void nonAdminDoesNot() {
		jira.setLoggedInUser(jira.getUserByName("alice"));
		assertEquals(Map.of("show", false), new SAMLSecurityNoticeResource().getStatus().getEntity());
	}
}
