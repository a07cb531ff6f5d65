/*
 * Turns a Base64 SAML response into a user name or null. The text is decoded leniently, parsed
 * with DTDs and external entities refused, and must hold exactly one Assertion element anywhere in
 * its tree. When the DAO setting asks for it, validateSignature runs next. It checks the direct
 * Signature children of the response root and of the assertion against the configured certificate,
 * after markIds has registered every ID attribute. Its failures escape as
 * SAMLSignatureValidationException rather than null. Only then is the user read from the first
 * NameID or from the mapped Attribute, and trimmed.
 */
package de.landevex.jira.addon.IUM.saml;

import de.landevex.jira.addon.IUM.config.DAO;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the user name out of a Base64 SAML 2.0 response: the value of the attribute named by the
 * SAML mapping setting, or the assertion's NameID when no mapping is set. When signature
 * validation is on, the response or its assertion must carry a valid enveloped XML signature made
 * with the configured certificate.
 */
public class SAMLHelper {
	private static final Logger LOG = LoggerFactory.getLogger(SAMLHelper.class);
	private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	private SAMLHelper() {
	}

	/**
	 * Returns null when the text is not a readable SAML response or names no user.
	 */
	public static String getSAMLUserFromSAMLResponse(String samlResponse) throws SAMLSignatureValidationException {
		Document document;
		try {
			// The MIME decoder skips line breaks and other non-alphabet characters, so wrapped
			// responses decode. A parse error or malformed Base64 lands in the catch and gives
			// null.
			document = parse(Base64.getMimeDecoder().decode(samlResponse));
		} catch (Exception e) {
			LOG.warn("SAML response cannot be read: " + e.getMessage());
			return null;
		}
		Element response = document.getDocumentElement();
		// The search covers every descendant, not only direct children. An EncryptedAssertion has
		// another local name and is not counted, so a response holding only an encrypted assertion
		// gives 0 and null.
		List<Element> assertions = elements(response, ASSERTION_NS, "Assertion");
		if (assertions.size() != 1) {
			LOG.warn("SAML response holds {} plain assertions, expected one", assertions.size());
			return null;
		}
		Element assertion = assertions.get(0);
		// Validation happens before any name is read, so with the setting on, a failed check
		// throws and no user comes back.
		if (DAO.getSamlValidateSignature()) {
			validateSignature(response, assertion);
		}
		String user = null;
		String mapping = DAO.getSamlMapping();
		if (StringUtils.isEmpty(mapping)) {
			// The first NameID in document order within the assertion wins.
			List<Element> nameIds = elements(assertion, ASSERTION_NS, "NameID");
			user = nameIds.isEmpty() ? null : nameIds.get(0).getTextContent();
		} else {
			for (Element attribute : elements(assertion, ASSERTION_NS, "Attribute")) {
				List<Element> values = elements(attribute, ASSERTION_NS, "AttributeValue");
				// Names compare case-sensitively. A matching Attribute without any AttributeValue
				// is passed over and the search goes on.
				if (mapping.equals(attribute.getAttribute("Name")) && !values.isEmpty()) {
					user = values.get(0).getTextContent();
					break;
				}
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("SAML user from {}: {}", StringUtils.isEmpty(mapping) ? "NameID" : mapping, user);
		}
		// A blank value gives null. For example "  jdoe\n" becomes "jdoe".
		return StringUtils.isBlank(user) ? null : user.trim();
	}

	/** No DTDs, no external entities, no XInclude. */
	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Every lookup here goes by namespace URI and local name. Without namespace awareness
		// those are null and nothing would be found.
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// Any DOCTYPE makes parsing fail, which the caller turns into a null result.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Passes when a signature placed in the response or in the assertion validates with the
	 * configured certificate and its one reference names the element it sits in. Every signature
	 * found there must validate.
	 */
	private static void validateSignature(Element response, Element assertion) throws SAMLSignatureValidationException {
		// The certificate is read on each call. A bad configured value throws before any signature
		// is examined.
		X509Certificate certificate = readCertificate(DAO.getSamlCertificate());
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		boolean assertionCovered = false;
		for (Element signed : new Element[] {response, assertion}) {
			// children() looks only one level down, so a Signature nested deeper, e.g. inside
			// Subject, is never checked.
			for (Element signatureElement : children(signed, XMLSignature.XMLNS, "Signature")) {
				try {
					DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signatureElement);
					// Asks the JDK signature provider to apply its secure-validation restrictions
					// while unmarshalling and validating.
					context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
					// Runs over the whole response for each signature. A duplicate ID anywhere
					// fails validation even if it is unreferenced.
					markIds(context, response);
					XMLSignature signature = factory.unmarshalXMLSignature(context);
					// One failing signature throws at once, even when another signature would
					// cover the assertion.
					if (!signature.validate(context)) {
						throw new SAMLSignatureValidationException("SAML signature does not validate");
					}
					List<?> references = signature.getSignedInfo().getReferences();
					String uri = references.size() == 1 ? ((Reference) references.get(0)).getURI() : null;
					String id = signed.getAttribute("ID");
					// Only a signature with exactly one reference counts. The assertion is covered
					// when that reference is "#"+ID of the element the signature sits in, or the
					// empty URI for a signature on the response root. For example, assertion ID
					// "_a1" with reference "#_a1" counts. A reference "#" on an element without ID
					// does not, because of the isEmpty guard. A valid signature pointing elsewhere
					// passes validation but leaves the flag unchanged.
					assertionCovered |= uri != null && (uri.equals("#" + id) && !id.isEmpty() || uri.isEmpty() && signed == response);
				} catch (SAMLSignatureValidationException e) {
					// Rethrown as is, so the general catch below does not wrap it a second time.
					throw e;
				} catch (Exception e) {
					throw new SAMLSignatureValidationException("SAML signature cannot be validated: " + e.getMessage(), e);
				}
			}
		}
		// With no Signature element at all, the loops do nothing and this throws.
		if (!assertionCovered) {
			throw new SAMLSignatureValidationException("SAML response carries no signature over its assertion");
		}
	}

	/** Registers the ID attributes so references resolve; an ID used twice is refused. */
	private static void markIds(DOMValidateContext context, Element root) throws SAMLSignatureValidationException {
		List<String> seen = new ArrayList<>();
		List<Element> all = new ArrayList<>();
		all.add(root);
		// getElementsByTagNameNS leaves out the element it is called on, hence the root is added
		// above. "*","*" matches every element in any namespace.
		all.addAll(elements(root, "*", "*"));
		for (Element element : all) {
			if (element.hasAttribute("ID")) {
				if (seen.contains(element.getAttribute("ID"))) {
					throw new SAMLSignatureValidationException("SAML response uses the ID " + element.getAttribute("ID") + " twice");
				}
				seen.add(element.getAttribute("ID"));
				// A null namespace means the unprefixed ID attribute. Registering it lets a
				// "#value" reference resolve to this element.
				context.setIdAttributeNS(element, null, "ID");
			}
		}
	}

	/** PEM text or bare Base64 of a DER X.509 certificate. */
	private static X509Certificate readCertificate(String text) throws SAMLSignatureValidationException {
		try {
			// Removes armour lines such as the BEGIN and END markers, then all whitespace, leaving
			// bare Base64. A null setting throws here and is wrapped like any other read error.
			String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
		} catch (Exception e) {
			throw new SAMLSignatureValidationException("SAML certificate cannot be read: " + e.getMessage(), e);
		}
	}

	/**
	 * Descendants of parent in document order, parent itself excluded, copied into a list.
	 */
	private static List<Element> elements(Element parent, String namespace, String localName) {
		List<Element> found = new ArrayList<>();
		org.w3c.dom.NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			found.add((Element) nodes.item(i));
		}
		return found;
	}

	/**
	 * Direct children only. Calling equals on the expected namespace also covers nodes whose
	 * namespace is null.
	 */
	private static List<Element> children(Element parent, String namespace, String localName) {
		List<Element> found = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && namespace.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
				found.add((Element) node);
			}
		}
		return found;
	}
}
