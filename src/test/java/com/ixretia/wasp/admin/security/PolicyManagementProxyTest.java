/*
 * Tests of PolicyManagementProxy check that it hands calls on to the wrapped service and repeats a
 * call once when the service throws ContextExpiredException. ExpiringService counts calls to
 * addPermission and throws on the first given number of them, so its count shows how often the
 * proxy called through.
 */
package com.ixretia.wasp.admin.security;

import static com.ixretia.wasp.admin.security.Callers.grant;
import static com.ixretia.wasp.admin.security.Callers.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;

import org.idoox.security.ContextExpiredException;
import org.idoox.security.WASPPrincipal;
import org.ixretia.security.perm.DelegateServiceInstancePermission;
import org.ixretia.security.perm.WSManagePermission;
import org.junit.Test;

public class PolicyManagementProxyTest {

    /**
     * A service whose security context expires on the given number of first calls.
     */
    private static class ExpiringService extends PolicyManagementImpl {
        /**
         * Calls still left to throw; counted down on every call.
         */
        int expiries;
        int calls;

        ExpiringService(int expiries) {
            this.expiries = expiries;
        }

        public boolean addPermission(CodeSource cs, Principal p, Permission permission) {
            calls++;
            // The post-decrement tests the old value. With 1, the first call sees 1 and throws,
            // and the second sees 0 and forwards to the real service.
            if (expiries-- > 0) {
                throw new ContextExpiredException("expired");
            }
            return super.addPermission(cs, p, permission);
        }
    }

    @Test
    public void forwardsToTheService() {
        grant("px-user", new WSManagePermission("px-svc"));
        login("px-user");
        PolicyManagementProxy proxy = new PolicyManagementProxy(new PolicyManagementImpl());
        assertTrue(proxy.getPrincipalPermissions(null, new WASPPrincipal("px-user")).implies(new WSManagePermission("px-svc")));
        assertTrue(proxy.isUpdatable());
    }

    @Test
    public void retriesOnceAfterExpiry() {
        grant("px-owner", new DelegateServiceInstancePermission("px-own"));
        login("px-owner");
        ExpiringService service = new ExpiringService(1);
        assertTrue(new PolicyManagementProxy(service).addPermission(null, new WASPPrincipal("px-target"), new WSManagePermission("px-own")));
        // Two calls means one expiry and one successful retry, and the grant then reached the
        // policy.
        assertEquals(2, service.calls);
        assertTrue(Callers.holds("px-target", new WSManagePermission("px-own")));

        ExpiringService twice = new ExpiringService(2);
        try {
            // Expiring twice outlasts the single retry, so the second ContextExpiredException
            // reaches the caller.
            new PolicyManagementProxy(twice).addPermission(null, new WASPPrincipal("px-target"), new WSManagePermission("px-own"));
            fail();
        } catch (ContextExpiredException expected) {
        }
        // The count stops at two, so the proxy does not try a third time.
        assertEquals(2, twice.calls);
    }
}
