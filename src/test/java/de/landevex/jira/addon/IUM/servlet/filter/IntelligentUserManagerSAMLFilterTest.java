/*
 * Runs IntelligentUserManagerSAMLFilter on SAML responses posted to the consumer URL, each signed
 * with an RSA key that keytool makes once for the class. The tests check seat assignment, the
 * queue page, refusal of a bad signature, and pass-through without a licence. Every test starts
 * from licensedHostWithPool, where alice waits in pool for a seat in seated with a queue of one,
 * plus SAML settings that turn on signature validation against the IdP certificate. The chain
 * records each request it gets and writes a fixed HTML page, so a test can tell whether the filter
 * answered itself or passed the request on.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.HOST;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.licensedHostWithPool;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.seated;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.cache.SharedCacheService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.Cookie;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class IntelligentUserManagerSAMLFilterTest {
	private static PrivateKey idpKey;
	/**
	 * PEM text of the IdP certificate, written into saml_certificate before each test.
	 */
	private static String idpCertificate;

	/**
	 * A new filter and response come with each test instance, so no test sees another's response.
	 */
	private final IntelligentUserManagerSAMLFilter filter = new IntelligentUserManagerSAMLFilter(HOST.pluginLicenses, HOST.properties,
			HOST.renderer, new SharedCacheService());
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	private final List<ServletRequest> downstream = new ArrayList<>();
	/**
	 * Records the request it receives and writes a fixed page, which
	 * unlicensedRequestPassesThroughUnchanged expects to find in the response.
	 */
	private final FilterChain chain = (request, response) -> {
		downstream.add(request);
		response.getWriter().write("<html>dashboard</html>");
	};

	/** The IdP's key pair, made by the JDK's keytool. */
	@BeforeAll
	static void idpKeys(@TempDir Path dir) throws Exception {
		Path store = dir.resolve("idp.p12");
		// Uses the keytool of the running JDK to write a 2048-bit RSA key pair, valid for two
		// days, into a PKCS12 store in the temporary directory; inheritIO sends its output to the
		// test console.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "idp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=idp", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.toString(), "-storepass", "secret").inheritIO().start();
		// A non-zero exit fails here with a clear message, instead of later when the store is
		// loaded.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keyStore.load(in, "secret".toCharArray());
		}
		idpKey = (PrivateKey) keyStore.getKey("idp", "secret".toCharArray());
		// The MIME encoder breaks the Base64 text into lines, giving the usual PEM layout between
		// the markers.
		idpCertificate = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(keyStore.getCertificate("idp").getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	@BeforeEach
	void samlSettings() {
		// Rebuilds the shared host before each test, so seats taken in one test do not carry over.
		licensedHostWithPool();
		set("saml_idp", "https://idp.example.org/sso");
		set("saml_validate_signature", "true");
		set("saml_certificate", idpCertificate);
	}

	@Test
	void pooledUserGetsSeatAndIsRedirectedToTheStoredDestination() throws Exception {
		// The login request shares JSESSIONID s1 with samlPost, so the os_destination it carries
		// can be tied to the later SAML post.
		MockHttpServletRequest login = new MockHttpServletRequest("GET", "/login.jsp");
		login.setCookies(new Cookie("JSESSIONID", "s1"));
		login.setParameter("os_destination", "/browse/SD-1");
		filter.doFilter(login, new MockHttpServletResponse(), chain);

		filter.doFilter(samlPost(signedResponse("alice")), response, chain);

		assertTrue(seated("alice"));
		// After the seat is given, the redirect goes to the destination recorded by the earlier
		// login request.
		assertEquals("/browse/SD-1", response.getRedirectedUrl());
	}

	@Test
	void fullGroupShowsTheQueuePage() throws Exception {
		// With bob already in seated, the group counts as full in this setup, so alice has to
		// wait.
		HOST.jira.addUser("bob", "Bob", "bob@example.org", true);
		HOST.jira.join("bob", "seated");
		set("queue_message", "Waiting for a seat");

		filter.doFilter(samlPost(signedResponse("alice")), response, chain);

		assertFalse(seated("alice"));
		assertTrue(downstream.isEmpty());
		// The configured queue message must appear in the page the filter renders; the second
		// argument prints the body if the check fails.
		assertTrue(response.getContentAsString().contains("Waiting for a seat"), response.getContentAsString());
	}

	@Test
	void responseWithBadSignatureIsRefused() throws Exception {
		// Changing the NameID after signing breaks the digest over the signed assertion, so
		// validation must fail.
		filter.doFilter(samlPost(signedResponse("alice").replace(">alice<", ">mallory<")), response, chain);

		assertEquals(403, response.getStatus());
		assertTrue(downstream.isEmpty());
		assertFalse(seated("alice"));
	}

	@Test
	void unlicensedRequestPassesThroughUnchanged() throws Exception {
		// Clearing the licence, instead of the empty Option used by licensedHostWithPool, makes
		// the filter step aside.
		HOST.pluginLicenses.setLicenseForTest(null);
		MockHttpServletRequest post = samlPost(signedResponse("alice"));

		filter.doFilter(post, response, chain);

		// assertSame shows the chain got the original request object, not a wrapper.
		assertSame(post, downstream.get(0));
		assertFalse(seated("alice"));
		assertEquals("<html>dashboard</html>", response.getContentAsString());
	}

	private static MockHttpServletRequest samlPost(String xml) {
		MockHttpServletRequest post = new MockHttpServletRequest("POST", "/plugins/servlet/samlconsumer");
		post.setCookies(new Cookie("JSESSIONID", "s1"));
		// Uses the basic Base64 encoder, so the parameter carries no line breaks.
		post.setParameter("SAMLResponse", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
		return post;
	}

	/** A SAML response whose assertion carries an enveloped signature by the IdP key. */
	private static String signedResponse(String user) throws Exception {
		// A minimal response: one assertion with ID a1 whose NameID is the given user, with no
		// whitespace between elements.
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"r1\">"
				+ "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"a1\"><saml:Subject><saml:NameID>" + user
				+ "</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The XML signature API works on namespaced DOM nodes, so the parser must be namespace
		// aware.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		// The first child is the assertion only because the XML string has no whitespace text
		// nodes.
		Element assertion = (Element) document.getDocumentElement().getFirstChild();
		// Marking ID as an ID attribute lets the reference "#a1" resolve to this element.
		assertion.setIdAttribute("ID", true);
		XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
		// The enveloped transform keeps the signature element out of its own digest, and exclusive
		// canonicalization fixes the byte form that is hashed.
		Reference reference = signatures.newReference("#a1", signatures.newDigestMethod(DigestMethod.SHA256, null),
				List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = signatures.newSignedInfo(
				signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
		// Using the assertion as the sign context's parent appends the Signature element inside
		// it, making the signature enveloped.
		signatures.newXMLSignature(signedInfo, null).sign(new DOMSignContext(idpKey, assertion));
		StringWriter out = new StringWriter();
		// Serializes the whole signed document back to text for the POST parameter.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}
}
