package org.ixretia.security.perm;

import java.security.BasicPermission;

/**
 * WSManageACLPermission on the named target.
 */
public class WSManageACLPermission extends BasicPermission {

    public WSManageACLPermission(String name) {
        // Under BasicPermission rules, a name of "*" or one ending in ".*" implies the names under
        // it.
        super(name);
    }
}
