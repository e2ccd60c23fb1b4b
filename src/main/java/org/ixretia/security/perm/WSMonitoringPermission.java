package org.ixretia.security.perm;

/**
 * WSMonitoringPermission on a named target; the mask selects the actions.
 */
public class WSMonitoringPermission extends ActionMaskPermission {

    /**
     * Implies a WSMonitoringPermission of the same name whose mask bits are all in this one's
     * mask.
     */
    public WSMonitoringPermission(String name, int mask) {
        super(name, mask);
    }
}
