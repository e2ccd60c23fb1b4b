package org.ixretia.security.perm;

import java.security.BasicPermission;

/**
 * WASPUndeployPermission on the named target.
 */
public class WASPUndeployPermission extends BasicPermission {

    public WASPUndeployPermission(String name) {
        // Under BasicPermission rules, a name of "*" or one ending in ".*" implies the names under
        // it.
        super(name);
    }
}
