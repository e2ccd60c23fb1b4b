package org.ixretia.security.perm;

import java.security.BasicPermission;

/**
 * WASPGetPermission on the named target.
 */
public class WASPGetPermission extends BasicPermission {

    public WASPGetPermission(String name) {
        // Under BasicPermission rules, a name of "*" or one ending in ".*" implies the names under
        // it.
        super(name);
    }
}
