/*
 * Logs in once per instance to the JAAS entry ium-kerberos-server as a computer account, then
 * validates SPNEGO Negotiate tokens as that account. The constructor sets the JVM realm and KDC
 * before logging in.
 */
package de.landevex.jira.addon.IUM.krb;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosAuthenticator {

    private static final Logger LOG = LoggerFactory.getLogger(KerberosAuthenticator.class);
    private final Subject subject;

    public KerberosAuthenticator(String computerAccount, String password) throws Exception {
        KerberosSystemConfig.configure();

        LoginContext loginContext = new LoginContext(
                "ium-kerberos-server",
                null,
                new KerberosPasswordCallback(computerAccount, password),
                new InlineJaasConfig()
        );
        loginContext.login();
        this.subject = loginContext.getSubject();
    }

    public String authenticate(String authorizationHeader) throws Exception {
        // A null header, or one without the exact Negotiate prefix and space, returns null rather
        // than throwing; bad Base64 throws IllegalArgumentException to the caller.
        if (authorizationHeader != null && authorizationHeader.startsWith("Negotiate ")) {
            final byte[] token = Base64.getDecoder().decode(authorizationHeader.substring("Negotiate ".length()));
            return Subject.doAs(subject, (PrivilegedExceptionAction<String>) () -> {
                final GSSManager mgr = GSSManager.getInstance();
                // A null credential makes this an acceptor using the default credentials, found
                // here through the Subject given to doAs; the finally disposes the context even
                // when acceptance throws.
                final GSSContext context = mgr.createContext((GSSCredential) null);
                try {
                    context.acceptSecContext(token, 0, token.length);
                    return context.getSrcName().toString();
                } finally {
                    context.dispose();
                }
            });
        }
        return null;
    }
}
