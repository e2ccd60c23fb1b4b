package org.ixretia.security.perm;

/**
 * DelegateServiceEndpointPermission: its holder may grant the permissions on the named target.
 */
public class DelegateServiceEndpointPermission extends DelegatePermission {

    /**
     * BasicPermission requires the same class, so this implies no other Delegate permission.
     */
    public DelegateServiceEndpointPermission(String name) {
        super(name);
    }
}
