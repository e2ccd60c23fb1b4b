package org.ixretia.security.policy;

import java.security.Principal;
import java.util.Iterator;

/**
 * An iterator over principals of a policy.
 */
public interface PrincipalEntries extends Iterator {

    /**
     * Returns the next principal.
     */
    public Principal getPrincipal();
}
