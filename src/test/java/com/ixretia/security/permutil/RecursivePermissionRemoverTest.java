/*
 * Checks that a RecursivePermissionRemover in caching mode defers its work: process only queues a
 * removal, and processCache applies it to the shared installed policy.
 */
package com.ixretia.security.permutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Permission;
import java.util.LinkedList;

import org.idoox.security.WASPPrincipal;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.policy.UpdateablePolicy;
import org.junit.Test;

public class RecursivePermissionRemoverTest {

    @Test
    public void cachedRemovalsWaitForProcessCache() {
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        WASPPrincipal owner = new WASPPrincipal("rm-owner");
        WASPPrincipal friend = new WASPPrincipal("rm-friend");
        WASPPrincipal broad = new WASPPrincipal("rm-broad");
        Permission perm = new WASPGetPermission("rm.pkg");
        Permission wildcard = new WASPGetPermission("rm.*");
        new PermissionAdder().process(policy, null, owner, perm);
        policy.addPermission(null, friend, perm);
        // Besides the owner, one principal holds the same permission and another holds a wildcard
        // that implies it.
        policy.addPermission(null, broad, wildcard);

        RecursivePermissionRemover remover = new RecursivePermissionRemover();
        LinkedList cache = new LinkedList();
        remover.cacheActions(cache);
        remover.process(policy, null, owner, perm);
        // One action is queued, and the owner's grant is still in place.
        assertEquals(1, cache.size());
        assertTrue(policy.getPrincipalPermissions(null, owner).implies(perm));

        remover.processCache(policy, null);
        assertTrue(cache.isEmpty());
        assertFalse(policy.getPrincipalPermissions(null, owner).implies(perm));
        // The removal also reaches another principal holding the identical permission, but leaves
        // the wider wildcard grant alone.
        assertFalse(policy.getPrincipalPermissions(null, friend).implies(perm));
        assertTrue(policy.getPrincipalPermissions(null, broad).implies(wildcard));
    }
}
