package org.ixretia.security.perm;

import java.security.BasicPermission;

/**
 * Base of the permissions whose holder may grant the permissions on the same target to others.
 */
public abstract class DelegatePermission extends BasicPermission {

    /**
     * The name follows BasicPermission rules: a null name or an empty name is rejected.
     */
    protected DelegatePermission(String name) {
        super(name);
    }
}
