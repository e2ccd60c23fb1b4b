/*
 * Lets tests act as a named caller and inspect the installed policy. login sets a one-principal
 * Subject as the received credentials on Current, grant adds a permission for a principal, and
 * holds asks whether that principal's permissions imply a given one.
 */
package com.ixretia.wasp.admin.security;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

import org.idoox.security.WASPPrincipal;
import org.idoox.security.server.Current;
import org.idoox.security.server.ReceivedCredentials;
import org.ixretia.security.policy.UpdateablePolicy;

/**
 * The host's part in the tests: logging a caller in and granting in the installed policy.
 */
public class Callers {

    public static void login(String name) {
        Subject subject = new Subject();
        subject.getPrincipals().add(new WASPPrincipal(name));
        Current.getInstance().setReceivedCredentials(new ReceivedCredentials(subject));
    }

    public static void grant(String name, Permission permission) {
        // Grants stay in the shared policy; nothing here removes them.
        UpdateablePolicy.getUpdateablePolicy().addPermission(null, new WASPPrincipal(name), permission);
    }

    public static boolean holds(String name, Permission permission) {
        // implies counts wider grants too, so a wildcard permission satisfies a narrower check.
        return UpdateablePolicy.getUpdateablePolicy()
            .getPrincipalPermissions(null, new WASPPrincipal(name), false).implies(permission);
    }

    /**
     * Returns the names of the principals the iterator gives.
     */
    public static List names(Iterator it) {
        List result = new ArrayList();
        while (it.hasNext()) {
            // Each element must be a WASPPrincipal, else the cast throws ClassCastException.
            result.add(((WASPPrincipal) it.next()).getName());
        }
        return result;
    }
}
