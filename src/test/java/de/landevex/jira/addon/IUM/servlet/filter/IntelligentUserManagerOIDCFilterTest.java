/*
 * Feeds OIDC callback requests to IntelligentUserManagerOIDCFilter on a licensed host with a pool,
 * with IdP configuration 7 selected. A callback whose state equals the pending state stored in the
 * session switches on customer logins for that configuration, while a different state leaves them
 * off. In both cases the request goes on down the chain exactly once.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.HOST;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.licensedHostWithPool;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugins.authentication.api.config.oidc.OidcConfig;

import de.landevex.jira.addon.IUM.repository.ConfigRepository;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class IntelligentUserManagerOIDCFilterTest {
	private final IntelligentUserManagerOIDCFilter filter = new IntelligentUserManagerOIDCFilter(HOST.jira, HOST.properties,
			new ConfigRepository(HOST.jira));
	/**
	 * Counts chain calls; the new instance made for each test starts the count at zero.
	 */
	private final AtomicInteger downstream = new AtomicInteger();

	@BeforeEach
	void oidcIdp() {
		licensedHostWithPool();
		set("idp_config", "7");
		HOST.jira.addIdpConfig(new OidcConfig(7L, "Company IdP", false));
	}

	@Test
	void callbackWithThePendingStateTurnsOnCustomerLogins() throws Exception {
		callback("st1");

		assertTrue(HOST.jira.getIdpConfigs().get(0).isIncludeCustomerLogins());
		assertEquals(1, downstream.get());
	}

	@Test
	void callbackWithAnotherStateLeavesCustomerLoginsOff() throws Exception {
		callback("forged");

		assertFalse(HOST.jira.getIdpConfigs().get(0).isIncludeCustomerLogins());
		assertEquals(1, downstream.get());
	}

	private void callback(String state) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/plugins/servlet/oidc/callback");
		// The session always holds "st1" as the pending state, so only callback("st1") matches it.
		request.getSession().setAttribute(IntelligentUserManagerOIDCInitFilter.SESSION_ATTR_PENDING_STATE, "st1");
		request.setParameter("code", "c1");
		request.setParameter("state", state);
		// The chain only counts, so the assertions see what the filter did before or around it.
		filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> downstream.incrementAndGet());
	}
}
