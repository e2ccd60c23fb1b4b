package org.ixretia.security.perm;

/**
 * WSSecurityMechsPermission on a named target; the mask selects the actions.
 */
public class WSSecurityMechsPermission extends ActionMaskPermission {

    /**
     * Implies a WSSecurityMechsPermission of the same name whose mask bits are all in this one's
     * mask.
     */
    public WSSecurityMechsPermission(String name, int mask) {
        super(name, mask);
    }
}
