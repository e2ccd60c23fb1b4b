package org.ixretia.security.perm;

import java.security.BasicPermission;

/**
 * WSManagePermission on the named target.
 */
public class WSManagePermission extends BasicPermission {

    public WSManagePermission(String name) {
        // Under BasicPermission rules, a name of "*" or one ending in ".*" implies the names under
        // it.
        super(name);
    }
}
