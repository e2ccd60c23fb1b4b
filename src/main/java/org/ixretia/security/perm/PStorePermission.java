package org.ixretia.security.perm;

/**
 * PStorePermission on a named target; the mask selects the actions.
 */
public class PStorePermission extends ActionMaskPermission {

    /**
     * Implies a PStorePermission of the same name whose mask bits are all in this one's mask.
     */
    public PStorePermission(String name, int mask) {
        super(name, mask);
    }
}
