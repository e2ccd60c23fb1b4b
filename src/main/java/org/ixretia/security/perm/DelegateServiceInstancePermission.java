package org.ixretia.security.perm;

/**
 * DelegateServiceInstancePermission: its holder may grant the permissions on the named target.
 */
public class DelegateServiceInstancePermission extends DelegatePermission {

    /**
     * BasicPermission requires the same class, so this implies no other Delegate permission.
     */
    public DelegateServiceInstancePermission(String name) {
        super(name);
    }
}
