package org.ixretia.security.perm;

import java.security.BasicPermission;

/**
 * WSBManagePermission on the named target.
 */
public class WSBManagePermission extends BasicPermission {

    public WSBManagePermission(String name) {
        // Under BasicPermission rules, a name of "*" or one ending in ".*" implies the names under
        // it.
        super(name);
    }
}
