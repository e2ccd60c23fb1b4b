/*
 * Tests of PolicyManagementImpl check who may grant, revoke and read principal and role
 * permissions. Each test calls Callers.grant for some principals, makes one of them the caller
 * with Callers.login and calls the service. It then checks the result with Callers.holds or
 * Callers.names, or expects an AccessControlException. In these tests a delegate permission lets a
 * caller grant or revoke permissions of its own family on the same name. An ACLPermission on
 * "perm" or "role" lets a caller act for others, and a caller holding nothing is refused. Each
 * test uses its own principal names, so no test depends on another's grants.
 */
package com.ixretia.wasp.admin.security;

import static com.ixretia.wasp.admin.security.Callers.grant;
import static com.ixretia.wasp.admin.security.Callers.holds;
import static com.ixretia.wasp.admin.security.Callers.names;
import static com.ixretia.wasp.admin.security.Callers.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.idoox.security.WASPPrincipal;
import org.idoox.security.server.Current;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.DelegatePackagePermission;
import org.ixretia.security.perm.DelegateServiceEndpointPermission;
import org.ixretia.security.perm.DelegateServiceInstancePermission;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.perm.WASPUndeployPermission;
import org.ixretia.security.perm.WSBManagePermission;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.security.perm.WSManagePermission;
import org.ixretia.security.perm.WSMonitoringPermission;
import org.ixretia.security.perm.WSSecurityMechsPermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.policy.PrincipalEntries;
import org.junit.Test;

public class PolicyManagementImplTest {

    /**
     * JUnit 4 builds a fresh test instance, and so a fresh PolicyManagementImpl, for every test
     * method.
     */
    private final PolicyManagementImpl pm = new PolicyManagementImpl();

    @Test
    public void grantsByDelegation() {
        // The owner holds only DelegatePackagePermission on "pm-pkg", which is enough to hand
        // WASPGetPermission on that same name to another principal.
        grant("pm-owner", new DelegatePackagePermission("pm-pkg"));
        login("pm-owner");
        assertTrue(pm.addPermission(null, new WASPPrincipal("pm-friend"), new WASPGetPermission("pm-pkg")));
        assertTrue(holds("pm-friend", new WASPGetPermission("pm-pkg")));
    }

    @Test
    public void grantsWithModifyPermission() {
        // ACLPermission on "perm" with mask 2 lets this caller grant a whole set of service
        // permissions, though it holds nothing on "pm-svc" itself.
        grant("pm-admin", new ACLPermission("perm", 2));
        login("pm-admin");
        Permissions pc = new Permissions();
        pc.add(new WSManagePermission("pm-svc"));
        pc.add(new WSStatePermission("pm-svc", 1));
        pm.addPermissions(null, new WASPPrincipal("pm-grantee"), pc);
        assertTrue(holds("pm-grantee", new WSManagePermission("pm-svc")));
        assertTrue(holds("pm-grantee", new WSStatePermission("pm-svc", 1)));
    }

    @Test
    public void refusedGrantWritesNothing() {
        grant("pm-half", new DelegatePackagePermission("pm-half-pkg"));
        login("pm-half");
        // The set mixes a grant the caller may delegate ("pm-half-pkg") with one it may not
        // ("pm-other-pkg"), so addPermissions must refuse the set as a whole.
        Permissions pc = new Permissions();
        pc.add(new WASPGetPermission("pm-half-pkg"));
        pc.add(new WASPGetPermission("pm-other-pkg"));
        try {
            pm.addPermissions(null, new WASPPrincipal("pm-half-target"), pc);
            fail();
        } catch (AccessControlException expected) {
        }
        try {
            pm.addPermission(null, new WASPPrincipal("pm-half-target"), new WASPGetPermission("pm-other-pkg"));
            fail();
        } catch (AccessControlException expected) {
        }
        // The allowed half of the refused set must not have been written, so the grant is all or
        // nothing.
        assertFalse(holds("pm-half-target", new WASPGetPermission("pm-half-pkg")));
        assertFalse(holds("pm-half-target", new WASPGetPermission("pm-other-pkg")));
    }

    @Test
    public void revokesOwnByDelegationOrRefuses() {
        grant("pm-rev", new WASPGetPermission("pm-rev-a"));
        grant("pm-rev", new WASPGetPermission("pm-rev-b"));
        grant("pm-rev", new WASPGetPermission("pm-rev-c"));
        login("pm-rev");
        // A principal may remove a permission from itself without any delegate permission.
        assertTrue(pm.removePermission(null, new WASPPrincipal("pm-rev"), new WASPGetPermission("pm-rev-a")));

        grant("pm-rev-owner", new DelegatePackagePermission("pm-rev-b"));
        login("pm-rev-owner");
        // Another caller may revoke b from pm-rev only through its delegate permission on
        // "pm-rev-b". It holds none for "pm-rev-c", so that removal is refused and c stays
        // granted.
        assertTrue(pm.removePermission(null, new WASPPrincipal("pm-rev"), new WASPGetPermission("pm-rev-b")));
        try {
            pm.removePermission(null, new WASPPrincipal("pm-rev"), new WASPGetPermission("pm-rev-c"));
            fail();
        } catch (AccessControlException expected) {
        }
        assertFalse(holds("pm-rev", new WASPGetPermission("pm-rev-a")));
        assertFalse(holds("pm-rev", new WASPGetPermission("pm-rev-b")));
        assertTrue(holds("pm-rev", new WASPGetPermission("pm-rev-c")));
    }

    @Test
    public void viewsOwnOrWithReadPermission() {
        grant("pm-view", new WSManagePermission("pm-view-svc"));
        login("pm-view");
        // Reading one's own permissions needs nothing more. Reading pm-reader's permissions below
        // is refused until the caller holds ACLPermission on "perm" with mask 1.
        assertTrue(pm.getPrincipalPermissions(null, new WASPPrincipal("pm-view")).implies(new WSManagePermission("pm-view-svc")));
        try {
            pm.getPrincipalPermissions(null, new WASPPrincipal("pm-reader"), false);
            fail();
        } catch (AccessControlException expected) {
        }
        grant("pm-reader", new ACLPermission("perm", 1));
        login("pm-reader");
        assertTrue(pm.getPrincipalPermissions(null, new WASPPrincipal("pm-view"), false).implies(new WSManagePermission("pm-view-svc")));
    }

    @Test
    public void principalEntriesForOwnersOrReaders() {
        // pm-ent-1 holds this exact permission, while pm-ent-2 holds the wildcard "pm-ent.*",
        // which implies it.
        Permission get = new WASPGetPermission("pm-ent.pkg");
        grant("pm-ent-1", get);
        grant("pm-ent-2", new WASPGetPermission("pm-ent.*"));
        grant("pm-ent-owner", new DelegateServiceInstancePermission("pm-ent-si"));
        // The owner holds a delegate permission only on the unrelated name "pm-ent-si", and that
        // is enough here to read the entries.
        login("pm-ent-owner");
        // getPrincipalEntries reports both holders, the wildcard one included, while
        // getPrincipalsOwningPermission reports only pm-ent-1, whose grant is the same permission.
        assertTrue(names(pm.getPrincipalEntries(get)).containsAll(List.of("pm-ent-1", "pm-ent-2")));
        assertEquals(List.of("pm-ent-1"), names(pm.getPrincipalsOwningPermission(get)));
        // One PrincipalEntries comes back per requested permission, in the same order, so all[1]
        // belongs to "pm-none", which nobody holds.
        PrincipalEntries[] all = pm.getPrincipalsEntries(new Permission[] {get, new WASPGetPermission("pm-none")});
        assertEquals(2, all.length);
        assertFalse(names(all[1]).contains("pm-ent-1"));
        assertTrue(names(pm.getPrincipalEntries()).contains("pm-ent-owner"));

        login("pm-ent-stranger");
        try {
            pm.getPrincipalEntries(get);
            fail();
        } catch (AccessControlException expected) {
        }
        // With the received credentials set to null, the lookup is refused just as it was for the
        // stranger.
        Current.getInstance().setReceivedCredentials(null);
        try {
            pm.getPrincipalsOwningPermission(get);
            fail();
        } catch (AccessControlException expected) {
        }
        grant("pm-ent-reader", new ACLPermission("perm", 1));
        login("pm-ent-reader");
        // ACLPermission on "perm" with mask 1 is enough to read the owners, with no delegate
        // permission.
        assertEquals(List.of("pm-ent-1"), names(pm.getPrincipalsOwningPermission(get)));
    }

    @Test
    public void rolesNeedRolePermissions() {
        assertTrue(pm.isUpdatable());
        assertTrue(pm.isRoleManager());
        login("pm-role-user");
        try {
            // Without ACLPermission on "role", a caller may not change roles, not even the role
            // named after itself.
            pm.addPermissionToRole("pm-role-user", new WSManagePermission("pm-role-svc"));
            fail();
        } catch (AccessControlException expected) {
        }
        // ACLPermission on "role" with mask 3 lets this caller both add and remove role
        // permissions.
        grant("pm-role-admin", new ACLPermission("role", 3));
        login("pm-role-admin");
        assertTrue(pm.addPermissionToRole("pm-role-user", new WSManagePermission("pm-role-svc")));
        assertTrue(pm.addPermissionToRole("pm-role-user", new WSManagePermission("pm-role-other")));
        assertTrue(pm.removePermissionFromRole("pm-role-user", new WSManagePermission("pm-role-other")));
        // getRoleNames returns a raw Iterator, so its names are copied into a list to be searched.
        List roles = new ArrayList();
        for (Iterator it = pm.getRoleNames(); it.hasNext();) {
            roles.add(it.next());
        }
        assertTrue(roles.contains("pm-role-user"));
        PermissionCollection rolePerms = pm.getRolePermissions("pm-role-user");
        assertTrue(rolePerms.implies(new WSManagePermission("pm-role-svc")));
        assertFalse(rolePerms.implies(new WSManagePermission("pm-role-other")));

        login("pm-role-user");
        // The role shares the user's name. The two-argument lookup reports the role's permission,
        // while passing false leaves it out.
        assertTrue(pm.getPrincipalPermissions(null, new WASPPrincipal("pm-role-user")).implies(new WSManagePermission("pm-role-svc")));
        assertFalse(pm.getPrincipalPermissions(null, new WASPPrincipal("pm-role-user"), false).implies(new WSManagePermission("pm-role-svc")));
    }

    @Test
    public void eachFamilyIsDelegatedByItsDelegatePermission() {
        // Each row pairs a delegate permission with a permission of the family it delegates, all
        // on "pm-d". Rows 0–1 are the package family, 2–3 service instance, 4–6 service endpoint
        // and 7 ACL.
        Permission[][] cases = {
            {new DelegatePackagePermission("pm-d"), new WASPGetPermission("pm-d")},
            {new DelegatePackagePermission("pm-d"), new WASPUndeployPermission("pm-d")},
            {new DelegateServiceInstancePermission("pm-d"), new WSConfigPermission("pm-d", 3)},
            {new DelegateServiceInstancePermission("pm-d"), new WSStatePermission("pm-d", 31)},
            {new DelegateServiceEndpointPermission("pm-d"), new WSMonitoringPermission("pm-d", 15)},
            {new DelegateServiceEndpointPermission("pm-d"), new WSSecurityMechsPermission("pm-d", 3)},
            {new DelegateServiceEndpointPermission("pm-d"), new WSBManagePermission("pm-d")},
            {new WSManageACLPermission("pm-d"), new WSInvokePermission("pm-d", "op")},
        };
        for (int i = 0; i < cases.length; i++) {
            // A fresh owner per round stops delegate permissions given in earlier rounds from
            // letting a later refusal pass.
            String owner = "pm-delegator-" + i;
            WASPPrincipal grantee = new WASPPrincipal("pm-delegatee-" + i);
            grant(owner, cases[i][0]);
            login(owner);
            assertTrue(pm.addPermission(null, grantee, cases[i][1]));
            // the delegate permission of one family does not delegate another family's
            Permission other = cases[(i + 3) % cases.length][1];
            try {
                pm.addPermission(null, grantee, other);
                fail(owner + " granted " + other);
            } catch (AccessControlException expected) {
            }
        }
    }
}
