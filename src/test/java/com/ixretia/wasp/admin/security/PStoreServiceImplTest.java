/*
 * Tests PStoreServiceImpl both directly and through a UserStoreProxy built on the same instance,
 * writing fixtures straight into the PStore user store and switching callers with Callers.login.
 * The cases cover who may list, add, delete and edit users, key-store access by permission mask,
 * lookup of principals granted exactly a permission, and how the proxy treats properties
 * registered after its first call. The store and policy are shared by all tests, so each test uses
 * its own user, principal and alias names.
 */
package com.ixretia.wasp.admin.security;

import static com.ixretia.wasp.admin.security.Callers.grant;
import static com.ixretia.wasp.admin.security.Callers.holds;
import static com.ixretia.wasp.admin.security.Callers.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.AccessControlException;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.idoox.security.WASPPrincipal;
import org.idoox.security.pstore.BadPasswordException;
import org.idoox.security.pstore.KeyEntry;
import org.idoox.security.pstore.PStore;
import org.idoox.security.pstore.PropertySerializer;
import org.idoox.security.pstore.UserIterator;
import org.idoox.security.pstore.UserStore;
import org.ixretia.security.perm.DelegatePackagePermission;
import org.ixretia.security.perm.PStorePermission;
import org.ixretia.security.perm.WSManagePermission;
import org.ixretia.wasp.admin.security.UserProperty;
import org.ixretia.wasp.admin.security.UserStoreProxy;
import org.junit.Test;

public class PStoreServiceImplTest {

    private final PStoreServiceImpl service = new PStoreServiceImpl();
    /**
     * The proxy takes decoded values and Map filters, while the service itself deals in encoded
     * bytes and UserProperty arrays.
     */
    private final UserStoreProxy proxy = new UserStoreProxy(service);

    private static UserStore store() throws Exception {
        // Fixtures written here skip the service and its permission checks.
        return PStore.getInstance(null).getUserStore();
    }

    private static List userIds(UserIterator it) {
        List result = new ArrayList();
        while (it.hasNext()) {
            result.add(it.next().getUserId());
        }
        return result;
    }

    /**
     * The proxy filters on the FILTER_STRING entry; in these tests it matches substrings, as "has"
     * matches "ps-has".
     */
    private static Map filter(String value) {
        Map filter = new HashMap();
        filter.put("FILTER_STRING", value);
        return filter;
    }

    /**
     * A minimal certificate whose encoding is the string's bytes; since Certificate.equals
     * compares encodings, two such certificates built from the same string are equal.
     */
    private static Certificate cert(final String data) {
        return new Certificate("test") {
            public byte[] getEncoded() { return data.getBytes(); }
            public void verify(PublicKey key) { }
            public void verify(PublicKey key, String provider) { }
            public String toString() { return data; }
            public PublicKey getPublicKey() { return null; }
        };
    }

    @Test
    public void listsAllUsersWithModifyPermissionElseOwnEntry() throws Exception {
        store().setUserProperty("ps-list-1", "password", "one");
        store().setUserProperty("ps-list-2", "password", "two");
        // Mask 3 on the user store lets this caller list every user, filtered or not.
        grant("ps-list-admin", new PStorePermission("userstore", 3));
        login("ps-list-admin");
        assertTrue(userIds(proxy.getUsers()).containsAll(List.of("ps-list-1", "ps-list-2")));
        assertTrue(userIds(proxy.getUsers(filter("ps-list-"))).containsAll(List.of("ps-list-1", "ps-list-2")));

        // A plain user sees only its own entry, with the filter too.
        login("ps-list-1");
        UserIterator own = proxy.getUsers();
        // The proxy decodes the stored password back to the string written.
        assertEquals("one", own.next().getProperty("password"));
        assertFalse(own.hasNext());
        assertEquals(List.of("ps-list-1"), userIds(proxy.getUsers(filter("ps-list-"))));
    }

    @Test
    public void userIdsForOwnersElseOwnIds() throws Exception {
        store().setUserProperty("ps-ids-user", "password", "x");
        // A delegate grant on a package, here unrelated to the user, is enough to list every user
        // id.
        grant("ps-ids-owner", new DelegatePackagePermission("ps-ids-pkg"));
        login("ps-ids-owner");
        assertTrue(List.of(proxy.getUserIds()).contains("ps-ids-user"));
        login("ps-ids-user");
        assertArrayEquals(new String[] {"ps-ids-user"}, proxy.getUserIds());
        login("ps-ids-stranger");
        try {
            proxy.getUserIds();
            fail();
        } catch (AccessControlException expected) {
        }
    }

    @Test
    public void addsAndDeletesUsersWithTheirGrants() throws Exception {
        // ps-del-user holds a grant so the deletion can be checked to revoke it.
        grant("ps-del-admin", new PStorePermission("userstore", 2));
        grant("ps-del-user", new WSManagePermission("ps-del-svc"));
        login("ps-del-admin");
        service.addUser("ps-del-user");
        assertTrue(store().hasUser("ps-del-user", null));
        final List deleted = new ArrayList();
        // The listener records the id of each user the proxy deletes.
        proxy.addUserStoreListener(deleted::add);
        proxy.deleteUser("ps-del-user");
        assertEquals(List.of("ps-del-user"), deleted);
        assertFalse(store().hasUser("ps-del-user", null));
        assertFalse(holds("ps-del-user", new WSManagePermission("ps-del-svc")));

        login("ps-del-other");
        try {
            // Without a user-store grant, adding another user is refused.
            service.addUser("ps-del-victim");
            fail();
        } catch (AccessControlException expected) {
        }
    }

    @Test
    public void readsWritesAndRemovesOwnProperties() throws Exception {
        // This caller has no grants and works only on its own entry.
        login("ps-prop");
        Map props = new HashMap();
        props.put("password", "secret");
        proxy.setUserProperties("ps-prop", props);
        assertEquals(props, proxy.getUserProperties("ps-prop"));
        proxy.setUserProperty("ps-prop", "password", "changed");
        assertEquals("changed", proxy.getUserProperty("ps-prop", "password"));
        proxy.removeUserProperty("ps-prop", "password");
        assertNull(proxy.getUserProperty("ps-prop", "password"));

        UserProperty unknown = new UserProperty();
        unknown.setPropertyName("ps-unknown");
        // An unsupported name comes back in the result set, and nothing is written for it.
        assertEquals(Set.of("ps-unknown"), service.setUserProperties("ps-prop", new UserProperty[] {unknown}));
        assertFalse(service.setUserProperty("ps-prop", "ps-unknown", new byte[1]));
        assertTrue(service.getSupportedAttributes().contains("password"));
        try {
            proxy.setUserProperty("ps-prop-other", "password", "x");
            fail();
        } catch (AccessControlException expected) {
        }
        // The refused write must not create the other user.
        assertFalse(store().hasUser("ps-prop-other", null));
    }

    @Test
    public void hasUserMatchesTheFilter() throws Exception {
        store().setUserProperty("ps-has", "password", "x");
        login("ps-has");
        assertTrue(proxy.hasUser("ps-has", filter("has")));
        assertFalse(proxy.hasUser("ps-has", filter("nothing")));
        try {
            // Asking about another user is refused even with no filter.
            proxy.hasUser("ps-has-other", null);
            fail();
        } catch (AccessControlException expected) {
        }
    }

    @Test
    public void keepsKeysAndCertificatesBehindKeyStorePermissions() throws Exception {
        // Mask 3 on the key store allows the writes and deletes below.
        grant("ks-admin", new PStorePermission("keystore", 3));
        login("ks-admin");
        Key key = new SecretKeySpec(new byte[16], "AES");
        Certificate cert = cert("ks-cert");
        service.setKeyEntry("ks-key", "pw", key, new Certificate[] {cert("ks-key-cert")});
        assertEquals(key, service.getKey("ks-key", "pw"));
        try {
            // A wrong password gives BadPasswordException, not an access error.
            service.getKey("ks-key", "wrong");
            fail();
        } catch (BadPasswordException expected) {
        }
        KeyEntry raw = service.getKeyEntry("ks-key");
        // Copying the raw fields to a new alias keeps the key under its original password.
        service.setKeyEntry("ks-moved", raw.getEncryptedKey(), raw.getKeyAlgorithm(), raw.getKeyFormat(), raw.getSalt(),
            raw.getCertificateChain());
        assertEquals(key, service.getKey("ks-moved", "pw"));

        service.setCertificateEntry("ks-ca", new Certificate[] {cert});
        assertEquals("ks-ca", service.getAlias(cert));
        assertTrue(service.isKeyEntry("ks-key"));
        assertFalse(service.isKeyEntry("ks-ca"));
        // Equality here rests on the certificate encodings, not object identity.
        assertEquals(cert, service.getCertificateChain("ks-ca")[0]);
        assertTrue(List.of(service.getAliases()).containsAll(List.of("ks-key", "ks-moved", "ks-ca")));
        // The count is at least three, since other entries may already sit in the shared store.
        assertTrue(service.getAliasEntries().length >= 3);
        service.deleteEntry("ks-moved");
        assertFalse(service.containsAlias("ks-moved"));

        // Mask 1 allows lookups but not deletion.
        grant("ks-reader", new PStorePermission("keystore", 1));
        login("ks-reader");
        assertTrue(service.containsAlias("ks-key"));
        try {
            service.deleteEntry("ks-key");
            fail();
        } catch (AccessControlException expected) {
        }
        login("ks-nobody");
        try {
            service.getKey("ks-key", "pw");
            fail();
        } catch (AccessControlException expected) {
        }
        try {
            // Replacing the key-store or user-store source is expected to throw a RuntimeException
            // for this caller.
            service.setKeyStoreSoure(null);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            proxy.setUserStoreSource(null);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void listsPrincipalsGrantedExactlyThePermission() {
        grant("ps-gr-1", new WSManagePermission("ps-gr.svc"));
        grant("ps-gr-2", new WSManagePermission("ps-gr.*"));
        grant("ps-gr-owner", new DelegatePackagePermission("ps-gr-pkg"));
        login("ps-gr-owner");
        // ps-gr-2's wildcard implies the permission but is not listed; only the exact grant
        // counts.
        assertEquals(Set.of(new WASPPrincipal("ps-gr-1")),
            service.getPrincipalsGrantedWithPermission(new WSManagePermission("ps-gr.svc")));
        // Without a delegate grant the lookup is refused.
        login("ps-gr-stranger");
        try {
            service.getPrincipalsGrantedWithPermission(new WSManagePermission("ps-gr.svc"));
            fail();
        } catch (AccessControlException expected) {
        }
    }

    @Test
    public void proxySkipsPropertiesAddedAfterItCachedItsSupportedSet() throws Exception {
        store().setUserProperty("ps-slip", "password", "x");
        login("ps-slip");
        assertEquals("x", proxy.getUserProperties("ps-slip").get("password"));
        // email gets a serializer only after the proxy's first call, which cached the supported
        // names.
        store().setPropertySerializer("email", new PropertySerializer() {
            public byte[] encode(Object value) { return ((String) value).getBytes(); }
            public Object decode(byte[] data) { return new String(data); }
        });
        store().setUserProperty("ps-slip", "email", "slip@example.org");
        // The new email value is skipped, so the proxy still reports only the password.
        assertEquals(Map.of("password", "x"), proxy.getUserProperties("ps-slip"));
        // The cached set limits the user listing in the same way.
        assertEquals("x", proxy.getUsers().next().getProperty("password"));
    }
}
