package com.ixretia.security.permutil;

import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;

import org.ixretia.security.policy.UpdateablePolicy;

/**
 * An action applied to one permission of a principal in a policy.
 */
public interface PermissionProcessor {

    /**
     * An implementation may apply the change at once or record it for later.
     */
    public void process(UpdateablePolicy policy, CodeSource cs, Principal principal, Permission permission);
}
