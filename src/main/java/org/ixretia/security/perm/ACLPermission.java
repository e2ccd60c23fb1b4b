package org.ixretia.security.perm;

/**
 * ACLPermission on a named target; the mask selects the actions.
 */
public class ACLPermission extends ActionMaskPermission {

    /**
     * Implies an ACLPermission of the same name whose mask bits are all in this one's mask.
     */
    public ACLPermission(String name, int mask) {
        super(name, mask);
    }
}
