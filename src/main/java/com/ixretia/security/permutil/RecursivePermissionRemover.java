package com.ixretia.security.permutil;

import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;
import java.util.Iterator;
import java.util.List;

import org.ixretia.security.policy.UpdateablePolicy;

/**
 * Removes the permission from the principal and from every other principal it was granted to.
 * After cacheActions the removals are only recorded, and processCache applies them.
 */
public class RecursivePermissionRemover implements PermissionProcessor {

    /**
     * This is null until cacheActions is called. While it is set, process only appends {principal,
     * permission} pairs.
     */
    private List cache;

    /**
     * Records later removals in the given list instead of applying them.
     */
    public void cacheActions(List cache) {
        // Passing null switches back to removing at once.
        this.cache = cache;
    }

    public void process(UpdateablePolicy policy, CodeSource cs, Principal principal, Permission permission) {
        if (cache != null) {
            // The code source is not recorded; processCache applies its own cs to every recorded
            // entry.
            cache.add(new Object[] {principal, permission});
        } else {
            remove(policy, cs, principal, permission);
        }
    }

    /**
     * Applies the recorded removals to the policy and empties the cache.
     */
    public void processCache(UpdateablePolicy policy, CodeSource cs) {
        // Throws NullPointerException if no list has been set with cacheActions.
        for (Iterator it = cache.iterator(); it.hasNext();) {
            Object[] action = (Object[]) it.next();
            remove(policy, cs, (Principal) action[0], (Permission) action[1]);
        }
        cache.clear();
    }

    private static void remove(UpdateablePolicy policy, CodeSource cs, Principal principal, Permission permission) {
        policy.removePermission(cs, principal, permission);
        // removePermission drops only an equal grant, so holders of a broader permission keep it
        for (Iterator it = policy.getPrincipalEntries(permission); it.hasNext();) {
            // The entries are a snapshot, so removing grants inside the loop does not disturb the
            // iteration.
            policy.removePermission(cs, (Principal) it.next(), permission);
        }
    }
}
