/*
 * Stand-in for the host server runtime, which can't be had: the security checks of the server,
 * made against the installed UpdateablePolicy.
 */
package org.idoox.wasp;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.idoox.security.server.Current;
import org.idoox.security.server.ReceivedCredentials;
import org.ixretia.security.policy.UpdateablePolicy;

public class WaspSecurity {

    private static Subject getInvokerSubject() {
        ReceivedCredentials creds = Current.getInstance().getReceivedCredentials();
        return creds == null ? null : creds.getSubject();
    }

    /**
     * Returns an iterator over the current caller's principals, or null with no caller.
     */
    public static Iterator getInvokerPrincipals() {
        Subject subject = getInvokerSubject();
        return subject == null ? null : subject.getPrincipals().iterator();
    }

    /**
     * Returns the first of the current caller's principals, or null.
     */
    public static Principal getInvokerFirstPrincipal() {
        Iterator it = getInvokerPrincipals();
        return it != null && it.hasNext() ? (Principal) it.next() : null;
    }

    /**
     * Passes when the installed policy grants the permission to the current caller.
     *
     * @throws AccessControlException otherwise
     */
    public static void checkPermission(Permission perm) {
        Subject subject = getInvokerSubject();
        if (!UpdateablePolicy.getUpdateablePolicy().getPermissions(subject, null).implies(perm)) {
            throw new AccessControlException("access denied " + perm, perm);
        }
    }
}
