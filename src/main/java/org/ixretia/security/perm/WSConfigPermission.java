package org.ixretia.security.perm;

/**
 * WSConfigPermission on a named target; the mask selects the actions.
 */
public class WSConfigPermission extends ActionMaskPermission {

    /**
     * Implies a WSConfigPermission of the same name whose mask bits are all in this one's mask.
     */
    public WSConfigPermission(String name, int mask) {
        super(name, mask);
    }
}
