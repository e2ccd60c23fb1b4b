package org.ixretia.security.perm;

/**
 * DelegatePackagePermission: its holder may grant the permissions on the named target.
 */
public class DelegatePackagePermission extends DelegatePermission {

    /**
     * BasicPermission requires the same class, so this implies no other Delegate permission.
     */
    public DelegatePackagePermission(String name) {
        super(name);
    }
}
