package org.ixretia.security.perm;

/**
 * Permission to deploy packages. Mask bits: 1 allows packages with modules, 2 packages with
 * transports; 0 allows only packages with neither.
 */
public class WASPDeployPermission extends ActionMaskPermission {

    /**
     * Permission to deploy any package.
     */
    public WASPDeployPermission() {
        // Mask 3 sets both bits, so it implies every deploy mask from 0 to 3.
        this(3);
    }

    public WASPDeployPermission(int mask) {
        // The name is always "deploy", so deploy permissions differ only by mask.
        super("deploy", mask);
    }
}
