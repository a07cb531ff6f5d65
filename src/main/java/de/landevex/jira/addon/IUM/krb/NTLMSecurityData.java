/*
 * Holds the domain, user name and workstation read from one NTLM authenticate message; the three
 * values are set once in the constructor and only read afterwards.
 */
package de.landevex.jira.addon.IUM.krb;

/**
 * The names an NTLM type 3 (authenticate) message carries.
 */
public class NTLMSecurityData {
	private final String domain;
	private final String username;
	private final String workstation;

	public NTLMSecurityData(String domain, String username, String workstation) {
		this.domain = domain;
		this.username = username;
		this.workstation = workstation;
	}

	public String getDomain() {
		return domain;
	}

	public String getUsername() {
		return username;
	}

	public String getWorkstation() {
		return workstation;
	}
}
