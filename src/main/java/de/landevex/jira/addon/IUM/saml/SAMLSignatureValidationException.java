package de.landevex.jira.addon.IUM.saml;

/**
 * The XML signature of a SAML response is missing, invalid, or does not cover the assertion.
 */
public class SAMLSignatureValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public SAMLSignatureValidationException(String message) {
		super(message);
	}

	public SAMLSignatureValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
