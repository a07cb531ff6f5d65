/*
 * Runs a Kerberos KDC in process with Apache Kerby, obtains a SPNEGO token for a user through a
 * JAAS password login, and sends it to the Kerberos filter. The test then checks that the pooled
 * user is seated and that the filter chain ran. The KDC is started once for the class, with a
 * krb5.conf written to a temporary directory and set as a system property before any Kerberos use.
 * The plugin settings name the service principal, its password, the realm and the KDC for
 * KerberosSystemConfig.
 */
package de.landevex.jira.addon.IUM.krb;

import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.HOST;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.licensedHostWithPool;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.seated;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.listener.IUMListener;
import de.landevex.jira.addon.IUM.repository.NavUserRepository;

import host.Registry;

import jakarta.servlet.ServletException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A real KDC on 127.0.0.1. The JDK reads the KDC setting as host names only, so the KDC listens on
 * Kerberos' own port 88 (TCP; Kerby serves no UDP, hence udp_preference_limit = 1).
 */
class IntelligentUserManagerKbrFilterTest {
	/**
	 * One KDC for all tests of the class, started before them and stopped after them.
	 */
	private static SimpleKdcServer kdc;

	@BeforeAll
	static void startKdc(@TempDir Path dir) throws Exception {
		// A minimal config whose only setting makes Kerberos use TCP. The system property must be
		// set before the JDK first reads the Kerberos config.
		Path krb5Conf = Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\nudp_preference_limit = 1\n");
		System.setProperty("java.security.krb5.conf", krb5Conf.toString());
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir.toFile());
		kdc.setKdcHost("127.0.0.1");
		kdc.setKdcRealm("EXAMPLE.ORG");
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(88);
		kdc.init();
		kdc.start();
		// The service principal that tokens are issued for, and the user principal whose token is
		// sent. Both must match the plugin settings and the names used in spnegoToken.
		kdc.createPrincipal("HTTP/jira.example.org@EXAMPLE.ORG", "service-secret");
		kdc.createPrincipal("alice@EXAMPLE.ORG", "alice-secret");
	}

	@AfterAll
	static void stopKdc() throws Exception {
		kdc.stop();
	}

	@Test
	void spnegoTokenOfAPooledUserIsAcceptedAndTheUserGetsSeat() throws Exception {
		licensedHostWithPool();
		set("kbr_computer_account", "HTTP/jira.example.org");
		set("kbr_computer_password", "service-secret");
		set("kbr_realm", "EXAMPLE.ORG");
		set("kbr_kdc", "127.0.0.1");
		// Applies the plugin's Kerberos settings to the JVM before the filter checks a token.
		KerberosSystemConfig.configure();
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/secure/Dashboard.jspa");
		// Each request gets its own token from a new login.
		request.addHeader("Authorization", "Negotiate " + Base64.getEncoder().encodeToString(spnegoToken("alice", "alice-secret")));
		AtomicInteger downstream = new AtomicInteger();
		NavUserRepository navUserRepository = new NavUserRepository(HOST.activeObjects);
		// Registered so the NavUser rows written during filtering are visible to the final
		// assertion.
		Registry.register(navUserRepository);

		IntelligentUserManagerKbrFilter filter = new IntelligentUserManagerKbrFilter(HOST.renderer, HOST.properties);
		MockHttpServletRequest again = new MockHttpServletRequest("GET", "/secure/Dashboard.jspa");
		again.addHeader("Authorization", "Negotiate " + Base64.getEncoder().encodeToString(spnegoToken("alice", "alice-secret")));

		// The static flag is set only around the filter calls and reset in finally, so it does not
		// carry over to other tests.
		IUMListener.PLUGIN_ENABLED = true;
		try {
			filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> downstream.incrementAndGet());
			// A downstream failure reaches the container, and the chain runs once.
			assertThrows(ServletException.class, () -> filter.doFilter(again, new MockHttpServletResponse(), (req, res) -> {
				downstream.incrementAndGet();
				throw new ServletException("downstream failed");
			}));
		} finally {
			IUMListener.PLUGIN_ENABLED = false;
		}

		assertTrue(seated("alice"));
		// Two chain calls in all, one for each request.
		assertEquals(2, downstream.get());
		// Two requests for the same user leave a single NavUser row.
		assertEquals(1, navUserRepository.getByUserName("alice").length);
	}

	/** What a browser sends: the user's SPNEGO token for the service, from the user's own login. */
	private static byte[] spnegoToken(String user, String password) throws Exception {
		// Client-side JAAS configuration with only the Kerberos login module. refreshKrb5Config
		// makes it reread the krb5.conf written above.
		Configuration initiator = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("refreshKrb5Config", "true"))};
			}
		};
		// The user's name and password reach the login through the callback handler.
		LoginContext login = new LoginContext("browser", null, new KerberosPasswordCallback(user, password), initiator);
		login.login();
		// The context is created inside the logged-in subject, so GSS uses that subject's
		// credentials.
		return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
			GSSManager manager = GSSManager.getInstance();
			// The first OID is the name type of the service name and the second is the mechanism.
			// Credentials and lifetime are the defaults.
			GSSContext context = manager.createContext(
					manager.createName("HTTP/jira.example.org@EXAMPLE.ORG", new Oid("1.2.840.113554.1.2.2.1")),
					new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
			// An empty input token starts the exchange, and the returned bytes are the first token
			// the client sends.
			return context.initSecContext(new byte[0], 0, 0);
		});
	}
}
