package de.landevex.jira.addon.IUM.krb;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration without a file: the JDK's Krb5LoginModule as an acceptor, its keys made from
 * the computer account's password that the callback handler supplies (no keytab, no ticket cache).
 */
public class InlineJaasConfig extends Configuration {

	@Override
	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		Map<String, String> options = new HashMap<>();
		options.put("isInitiator", "false");
		options.put("storeKey", "true");
		options.put("useKeyTab", "false");
		options.put("useTicketCache", "false");
		options.put("refreshKrb5Config", "true");
		return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
	}
}
