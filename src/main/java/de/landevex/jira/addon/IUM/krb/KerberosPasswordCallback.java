/*
 * Supplies a fixed account name and password to a JAAS login: handle fills every NameCallback and
 * PasswordCallback it is passed with the two values given to the constructor.
 */
package de.landevex.jira.addon.IUM.krb;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the login module's name and password callbacks with the given account.
 */
public class KerberosPasswordCallback implements CallbackHandler {
	private final String name;
	private final String password;

	public KerberosPasswordCallback(String name, String password) {
		this.name = name;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(name);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(password.toCharArray());
			} else {
				// Any other callback type aborts the whole call, even when earlier callbacks in
				// the array were already filled.
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
