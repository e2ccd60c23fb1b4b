package org.ixretia.security.perm;

/**
 * WSStatePermission on a named target; the mask selects the actions.
 */
public class WSStatePermission extends ActionMaskPermission {

    /**
     * Implies a WSStatePermission of the same name whose mask bits are all in this one's mask.
     */
    public WSStatePermission(String name, int mask) {
        super(name, mask);
    }
}
