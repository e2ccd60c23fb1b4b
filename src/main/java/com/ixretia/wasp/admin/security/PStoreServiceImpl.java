/*
 * Exposes a user store, a key store and the security policy as one service, checking the invoker's
 * permissions before each call is passed on. Store access goes through the shared PStore instance
 * on every call, while the policy is fetched once and cached. Per-user methods let callers act on
 * their own user id without extra rights and otherwise demand a user-store permission; some
 * listing calls fall back to results narrowed to the invoker's own name. Property values cross the
 * interface as bytes and are turned into objects and back by the store's per-property serializers,
 * through arrayToMap and mapToArray.
 */
package com.ixretia.wasp.admin.security;

import com.idoox.debug.Category;
import com.idoox.security.pstore.PasswordPropertySerializer;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import org.idoox.security.Credentials;
import org.idoox.security.WASPPrincipal;
import org.idoox.security.pstore.AliasEntry;
import org.idoox.security.pstore.BadPasswordException;
import org.idoox.security.pstore.KeyEntry;
import org.idoox.security.pstore.KeyStore;
import org.idoox.security.pstore.KeyStoreException;
import org.idoox.security.pstore.PStore;
import org.idoox.security.pstore.PropertySerializer;
import org.idoox.security.pstore.UserEntry;
import org.idoox.security.pstore.UserIterator;
import org.idoox.security.pstore.UserStore;
import org.idoox.security.pstore.UserStoreException;
import org.idoox.security.server.Current;
import org.idoox.security.server.ReceivedCredentials;
import org.idoox.util.RuntimeWrappedException;
import org.idoox.wasp.WaspSecurity;
import org.idoox.webservice.server.Initializable;
import org.idoox.webservice.server.WebServiceContext;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.DelegatePermission;
import org.ixretia.security.perm.PStorePermission;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.RawUserEntry;
import org.ixretia.wasp.admin.security.UserProperty;

public class PStoreServiceImpl implements PStoreService, Initializable {
    private static final Category cat =
        Category.getCategory("com.ixretia.wasp.admin.security.SecureServiceImpl");

    /**
     * US_GET_PERM guards read-only user queries (getUserIds, hasUser); US_MODIFY_PERM below guards
     * listing users with their properties, deleting users and touching another user's properties.
     */
    private static final PStorePermission US_GET_PERM = new PStorePermission("userstore",
        1);
    private static final PStorePermission US_MODIFY_PERM = new PStorePermission("userstore",
        2);
    /**
     * KS_GET_PERM covers alias checks, getKey and certificate chains; KS_MODIFY_PERM covers writes
     * and deletions, and also getAlias, getAliasEntries and getKeyEntry.
     */
    private static final PStorePermission KS_GET_PERM = new PStorePermission("keystore",
        1);
    private static final PStorePermission KS_MODIFY_PERM = new PStorePermission("keystore",
        2);
    /**
     * Needed by getPrincipalsGrantedWithPermission only when checkOwnership does not accept the
     * caller.
     */
    private static final ACLPermission PERM_GET_PERM = new ACLPermission("perm",
        1);
    /**
     * Used only as a probe: checkOwnership asks whether a principal's permissions imply it.
     */
    private static final WASPDeployPermission DEPLOY_PERM = new WASPDeployPermission();


    /**
     * Filled lazily by getUpdateablePolicy and reused afterwards; several methods declare a local
     * variable with the same name.
     */
    private UpdateablePolicy policy;

    /**** INTERFACE org.idoox.webservice.server.Initializable ****/

    public void init(WebServiceContext serviceContext) {
    }

    /**
     * Init and destroy are both empty, so the cached policy stays for the life of this instance.
     */
    public void destroy() {
    }

    /**
     * Checks access security.
     * @param perm required permission
     */
    private void checkAccess(Permission perm) {
        // Returns normally only when perm is granted; getUsers and getUserIds catch the failure
        // and fall back to narrower results instead of failing.
        WaspSecurity.checkPermission(perm);
    }

    private UpdateablePolicy getUpdateablePolicy() {
        // The first call fetches the shared policy; later calls return the cached reference
        // without asking again.
        if (policy == null) {
            policy = UpdateablePolicy.getUpdateablePolicy();
        }

        return policy;
    }

    /**
     * Returns current invoker's principals.
     */
    private Iterator getCaller() {
        // Principals come from the subject of the received credentials; with no credentials or no
        // subject an empty iterator is returned, so checkOwnership then yields false.
        Current cur = Current.getInstance();
        Subject subj = null;
        ReceivedCredentials creds = cur.getReceivedCredentials();
        if (creds != null) {
            subj = ((Credentials)creds).getSubject();
        }

        if (subj != null) {
            return subj.getPrincipals().iterator();
        }
        return new ArrayList(0).iterator();
    }

    /**
     * Tells whether userId names one of the invoker's principals. A null userId matches a null or
     * nameless principal, and also matches when there is no subject; e.g. an anonymous call with
     * userId null gives true, while one with userId "u1" gives false and the caller must then pass
     * checkAccess.
     */
    private boolean calledBy(String userId) {
        Current cur = Current.getInstance();
        Subject subj = null;
        ReceivedCredentials creds = cur.getReceivedCredentials();
        if (creds != null) {
            subj = ((Credentials)creds).getSubject();
        }

        if (subj != null) {
            Iterator iter = subj.getPrincipals().iterator();
            while (iter.hasNext()) {
                Principal princ = (Principal)iter.next();

                if (userId == null) {
                    if (princ == null || princ.getName() == null)
                        return true;
                } else {
                    if (princ != null && princ.getName() != null &&
                       princ.getName().equals(userId)) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (userId == null) return true;
        return false;
    }
    
    /**
     * Accepts the caller as an owner when any of its principals has permissions implying
     * DEPLOY_PERM or holds at least one DelegatePermission of any target; the first such principal
     * ends the scan.
     */
    private boolean checkOwnership(UpdateablePolicy policy, Iterator it) {
        while (it.hasNext()) {
            Principal p = (Principal)it.next();
            PermissionCollection pc =
                policy.getPrincipalPermissions(null, p, true);

            // DEPLOY_PERM priviledge is too high (implies all perms), 
            // so we allowing it
            if (pc.implies(DEPLOY_PERM)) return true;

            Enumeration en = pc.elements();
            while (en.hasMoreElements()) {
                Object obj = en.nextElement();

                // check owners (all with DelegatePermission on
                // services they deployed).
                if (obj instanceof DelegatePermission) return true;
            }
        }
        return false;
    }

    /**** INTERFACE ****/

    public java.util.Set getPrincipalsGrantedWithPermission(Permission perm)
            throws AccessControlException {

        // Owners go on without further checks; everyone else must hold PERM_GET_PERM or the call
        // fails here.
        UpdateablePolicy policy = getUpdateablePolicy();
        Iterator itp = getCaller();

        if (!checkOwnership(policy, itp)) {
            checkAccess(PERM_GET_PERM);
        }

        // We have sufficiently high perm , so we can continue...

        HashSet result = new HashSet();
        // The policy supplies candidate principals for perm; each is kept only if one of its own
        // permissions equals perm exactly, so a principal whose permission merely implies perm is
        // left out.
        Iterator it = policy.getPrincipalEntries(perm);
        while (it.hasNext()) {
            Principal p = (Principal) it.next();
            PermissionCollection pc =
                policy.getPrincipalPermissions(null, p, false);
            Enumeration en = pc.elements();
            while (en.hasMoreElements()) {
                Permission kp = (Permission) en.nextElement();
                if (kp.equals(perm)) {
                    result.add(p);
                    break; // inner while loop.
                }
            }
        }

        return result;
    }

    public HashSet getUsers(HashSet supported) {
        // An invoker with US_MODIFY_PERM sees every user. An invoker without it but with a named
        // first principal sees only its own entry. An unnamed invoker without it gets the access
        // failure.
        Principal princ = WaspSecurity.getInvokerFirstPrincipal();

        String uName = (princ != null ? princ.getName() : null);
        if (uName == null) {
            checkAccess(US_MODIFY_PERM);
        } else { // check priviledges of name
            try {
                checkAccess(US_MODIFY_PERM);
                uName = null; // we have higher priviledges
            } catch (AccessControlException ace) {
            }
        }

        HashSet result = new HashSet();
        UserIterator iterator;

        if (uName == null) {
            iterator = getUserStore().getUsers();
        } else {
            
            // The store is asked to filter by the invoker's name, and the loop below still keeps
            // only entries whose id equals that name exactly.
            HashMap userFilter = new HashMap(1);
            userFilter.put("FILTER_STRING", uName);
            
            iterator = getUserStore().getUsers(userFilter);
        }
        
        while (iterator.hasNext()) {
            UserEntry entry = (UserEntry) iterator.next();
            if (uName != null) {
                String uid = entry.getUserId();
                if (uid == null || !uid.equals(uName)) {
                    continue;
                }
            }
            
            // Properties outside the caller's supported set leave null slots in the array.
            UserProperty[] properties =
                    mapToArray(getUserStore(), entry.getProperties(), supported);
            
            result.add(new RawUserEntry(entry.getUserId(), properties));
        }
        return result;
    }

    /**
     * Same privilege rule as the other getUsers, but the store is queried with the caller's
     * decoded property filter, and all properties are returned.
     */
    public HashSet getUsers(UserProperty[] filter) {
        Principal princ = WaspSecurity.getInvokerFirstPrincipal();

        String uName = (princ != null ? princ.getName() : null);
        if (uName == null) {
            checkAccess(US_MODIFY_PERM);
        } else { // check priviledges of name
            try {
                checkAccess(US_MODIFY_PERM);
                uName = null; // we have higher priviledges
            } catch (AccessControlException ace) {
            }
        }
        
        HashSet result = new HashSet();
        UserStore userStore = getUserStore();

        HashSet unSup = new HashSet();
        // Filter names the store cannot serialize are collected in unSup and only logged, not
        // rejected.
        Map filterMap = arrayToMap(userStore, filter, unSup);
        
        UserIterator iterator = userStore.getUsers(filterMap);

        if (uName != null) {
            filterMap.put("FILTER_STRING", uName);
        }
        if (unSup != null && unSup.size() > 0) {
            cat.warn("Unsupported properties:" + unSup);
        }
        
        while (iterator.hasNext()) {
            UserEntry entry = (UserEntry) iterator.next();
            if (uName != null) {
                String uid = entry.getUserId();
                if (uid == null || !uid.equals(uName)) {
                    continue;
                }
            }
            
            UserProperty[] properties =
                    mapToArray(getUserStore(), entry.getProperties(), null);
            
            result.add(new RawUserEntry(entry.getUserId(), properties));
        }
        return result;
    }

    /**
     * Owners and holders of US_GET_PERM get every id in the store. For others the failure is saved
     * and the list is narrowed to the invoker's own ids.
     */
    public String[] getUserIds() {
        UpdateablePolicy policy = getUpdateablePolicy();
        Iterator it = getCaller();

        SecurityException se = null;

        if (!checkOwnership(policy, it)) {
            try {
                checkAccess(US_GET_PERM);
            } catch (SecurityException e) {
                se = e;
            }
        }
        if (se == null) {
            return getUserStore().getUserIds();
        }

        String[] retVal = filterToInvokerNames(getUserStore());
        if (retVal == null) {
            // The saved access failure is thrown only when the invoker has no id of its own that
            // exists in the store.
            throw se;
        } else {
            return retVal;
        }
    }

    /**
     * Collects the names of the invoker's WASPPrincipal principals that have non-empty properties
     * in the store; returns null when there are no credentials, no subject or no such name.
     */
    private String[] filterToInvokerNames(UserStore userStore) {
        Current cur = Current.getInstance();
        Subject subj = null;
        ReceivedCredentials creds = cur.getReceivedCredentials();
        if (creds != null) {
            subj = ((Credentials)creds).getSubject();
        }

        if (subj != null) {
            String[] princNames = new String[1];
            int princNamesLength = 0;

            Iterator iter = subj.getPrincipals().iterator();
            while (iter.hasNext()) {
                Principal princ = (Principal) iter.next();
                if (princ instanceof WASPPrincipal) {
                    String userId = princ.getName();

                    try {
                        // test if not zombie
                        Map props = userStore.getUserProperties(userId);
                        // A user whose property map is missing or empty, or whose lookup throws,
                        // is treated as absent and skipped.
                        if (props == null || props.isEmpty()) continue;
                    } catch (Exception e) {
                        cat.debug("unable user attributes from "
                                    + "user store, userId: " + userId, e);
                        continue;
                    }

                    // The array starts with one slot and doubles when full; three accepted names
                    // grow it to 1, 2 and then 4 slots, and the trim below returns an array of
                    // length 3.
                    if (princNames.length == princNamesLength) {
                        String[] newPrincNames = new String[princNamesLength * 2];
                        System.arraycopy(princNames, 0, newPrincNames, 0, princNamesLength);
                        princNames = newPrincNames;
                    }
                    princNames[princNamesLength] = userId;
                    princNamesLength++;
                }
            }

            if (princNamesLength == 0) {
                return null;
            }

            if (princNames.length != princNamesLength) {
                String[] newPrincNames = new String[princNamesLength];
                System.arraycopy(princNames, 0, newPrincNames, 0, princNamesLength);
                return newPrincNames;
            }

            return princNames;
        }
        return null;
    }

    /**
     * Requires US_MODIFY_PERM whoever calls. The user is removed first; if the policy is not
     * updatable its grants are kept, otherwise every permission held by WASPPrincipal(userId) is
     * removed and the policy is refreshed once.
     */
    public void deleteUser(String userId) throws UserStoreException {
        checkAccess(US_MODIFY_PERM);
        getUserStore().deleteUser(userId);
        
        // Remove all permissions of the deleted user.
        UpdateablePolicy policy = getUpdateablePolicy();
        
        if (!policy.isUpdatable()) {
            // policy cannot be directly updated
            return;
        }
        
        WASPPrincipal principal = new WASPPrincipal(userId);
        PermissionCollection collection =
            policy.getPrincipalPermissions(null, principal, false);
        Enumeration enumeration = collection.elements();
        while(enumeration.hasMoreElements()) {
            Permission permission = (Permission)enumeration.nextElement();
            policy.removePermission(null, principal, permission);
        }
        policy.refresh();
    }

    /**
     * With null properties arrayToMap gives an empty map, so the store receives
     * setUserProperties(userId, emptyMap) and nothing is reported as unsupported.
     */
    public void addUser(String userId) throws UserStoreException {
        setUserProperties(userId, null);
    }

    /**
     * A user may read its own properties; reading another user's needs US_MODIFY_PERM.
     */
    public UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException {
        if (! calledBy(userId)) {
            checkAccess(US_MODIFY_PERM);
        }

        UserStore userStore = getUserStore();
        return mapToArray(userStore, userStore.getUserProperties(userId),supported);
    }

    /**
     * Returns null when the property is unset; otherwise the value is encoded with the serializer
     * registered for key.
     */
    public byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException {
        if (! calledBy(userId)) {
            checkAccess(US_MODIFY_PERM);
        }

        UserStore userStore = getUserStore();
        Object value = userStore.getUserProperty(userId, key);
        if (value != null) {
            return userStore.getPropertySerializer(key).encode(value);
        }
        return null;
    }

    /**
     * Returns the names the store has no serializer for. If every supplied property was
     * unsupported, the store is left untouched; a null or empty array still calls the store with
     * an empty map.
     */
    public HashSet setUserProperties(String userId,
        UserProperty[] properties) throws UserStoreException {
        if (! calledBy(userId)) {
            checkAccess(US_MODIFY_PERM);
        }

        UserStore userStore = getUserStore();
        HashSet unsupported = new HashSet();
        HashMap map = arrayToMap(userStore, properties, unsupported);

        if (map.isEmpty() && unsupported.size() > 0) return unsupported;

        userStore.setUserProperties(userId, map);
        return unsupported;
    }

    /**
     * Returns false without writing when key has no serializer; a null value is passed to the
     * store as null instead of being decoded.
     */
    public boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException {
        if (! calledBy(userId)) {
            checkAccess(US_MODIFY_PERM);
        }

        UserStore userStore = getUserStore();
        PropertySerializer ser = userStore.getPropertySerializer(key);

        if (ser == null) {
            return false; // not supported
        }

        Object oValue;
        if (value != null) {
            oValue = ser.decode(value);
        } else {
            oValue = null;
        }

        userStore.setUserProperty(userId, key, oValue);
        return true;
    }

    /**
     * Same self-or-US_MODIFY_PERM rule as the other per-user methods.
     */
    public void removeUserProperty(String userId, String key) throws UserStoreException {
        if (! calledBy(userId)) {
            checkAccess(US_MODIFY_PERM);
        }

        getUserStore().removeUserProperty(userId, key);
    }

    /**
     * No permission check; the store's attribute names are copied into a new set.
     */
    public java.util.HashSet getSupportedAttributes() {
        Iterator iterator = getUserStore().getSupportedAttributes();
        HashSet result = new HashSet();
        while(iterator.hasNext()) result.add(iterator.next());
        return result;
    }
    
    /**
     * Checking another user needs only US_GET_PERM. Unsupported filter properties are left out of
     * the map and only logged, so the check runs on the rest.
     */
    public boolean hasUser(String userId, UserProperty[] filter) {
        if (! calledBy(userId)) {
            checkAccess(US_GET_PERM);
        }

        UserStore userStore = getUserStore();

        HashSet unSup = new HashSet();
        boolean result = userStore.hasUser(userId, arrayToMap(userStore,filter,unSup));
        if (unSup != null && unSup.size() > 0) {
            cat.warn("Unsupported properties: " + unSup);

        }
        return result;
    }

    /**
     * Returns UserStore instance.
     *
     * @return UserStore instance
     */
    protected static UserStore getUserStore() {

        try {
            // Looked up on every call; a BadPasswordException is logged and rethrown unchecked, so
            // the interface methods need not declare it.
            return PStore.getInstance(null).getUserStore();
        } catch (BadPasswordException e) {
            cat.error("Unable to get user store instance:", e);
            throw new RuntimeWrappedException("Unable to get user store instance:",
                    e);
        }
    }

    public boolean containsAlias(String alias) {
        checkAccess(KS_GET_PERM);
        
        return getKeyStore().containsAlias(alias);
    }

    public String getAlias(java.security.cert.Certificate cert) {
        checkAccess(KS_MODIFY_PERM);
        
        return getKeyStore().getAlias(cert);
    }

    public String[] getAliases() {
        checkAccess(KS_GET_PERM);

        return getKeyStore().getAliases();
    }

    public AliasEntry[] getAliasEntries() {
        checkAccess(KS_MODIFY_PERM);

        return getKeyStore().getAliasEntries();
    }


    public void deleteEntry(String alias) throws KeyStoreException {
        checkAccess(KS_MODIFY_PERM);
        getKeyStore().deleteEntry(alias);
    }

    /**
     * Only KS_GET_PERM is required; the password goes straight to the key store, which may throw
     * BadPasswordException.
     */
    public java.security.Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException {
        checkAccess(KS_GET_PERM);
        
        return getKeyStore().getKey(alias, password);
    }

    public boolean isKeyEntry(String alias) {
        checkAccess(KS_GET_PERM);
        
        return getKeyStore().isKeyEntry(alias);
    }

    public void setCertificateEntry(String alias, java.security.cert.Certificate[] chain) throws BadPasswordException, KeyStoreException {
        checkAccess(KS_MODIFY_PERM);
        
        getKeyStore().setCertificateEntry(alias, chain);
    }

    public void setKeyEntry(String alias, String password, java.security.Key key, java.security.cert.Certificate[] chain) throws BadPasswordException, KeyStoreException {
        checkAccess(KS_MODIFY_PERM);
        
        getKeyStore().setKeyEntry(alias, password, key, chain);
    }
    
    public java.security.cert.Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        checkAccess(KS_GET_PERM);
        
        return getKeyStore().getCertificateChain(alias);
    }

    /**
     * Returns KeyStore instance.
     *
     * @return KeyStore instance
     */
    protected KeyStore getKeyStore() {

        try {
            // Same lookup-and-wrap handling as getUserStore, for the key store.
            return PStore.getInstance(null).getKeyStore();
        } catch (BadPasswordException e) {
            cat.error("Unable to get key store instance:", e);
            throw new RuntimeWrappedException("Unable to get key store instance:",
                    e);
        }
    }
    
    /**
     * Decodes each UserProperty into a name-to-object map. Null elements are skipped.
     * FILTER_STRING is always decoded with PasswordPropertySerializer and other names with the
     * store's serializer. Names without a serializer go into unsupported and are left out; callers
     * here always pass a set. A null byte value maps to null, and a later duplicate name
     * overwrites an earlier one.
     */
    protected static HashMap arrayToMap(UserStore ustore, UserProperty[] array, HashSet unsupported) {
        HashMap result = new HashMap();
        if (array == null) return result;

        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) continue;
            String name = array[i].getPropertyName();

            PropertySerializer ser;
            if (! name.equals("FILTER_STRING")) {
               ser = ustore.getPropertySerializer(name);

               if (ser == null && unsupported != null) {
                   unsupported.add(name);
                   continue; // skip it!
               }
            }
            else {
                ser = PasswordPropertySerializer.getInstance();
            }

            byte[] value = array[i].getPropertyValue();
            Object oValue;
            if (value != null) {
                oValue = ser.decode(value);
            } else {
                oValue = null;
            }

            result.put(name, oValue);
        }
        return result;
    }

    /**
     * Encodes each map entry back to bytes, in the map's iteration order, into an array of
     * map.size() slots. A stored key with no serializer throws RuntimeException. When supported is
     * given, keys outside it are logged and their slot stays null. A null map gives an empty
     * array.
     */
    protected static UserProperty[] mapToArray(UserStore ustore, Map map,
        HashSet supported) {

        if (map == null) {
            return new UserProperty[0];
        }

        Iterator iterator = map.entrySet().iterator();
        UserProperty[] result = new UserProperty[map.size()];
        for (int i = 0; i < result.length; i++) {

            final Map.Entry entry = (Map.Entry) iterator.next();
            String propertyName = (String) entry.getKey();
            UserProperty prop = new UserProperty();
            PropertySerializer ser = ustore.getPropertySerializer(propertyName);

            if (ser == null) {
                throw new RuntimeException("Internal: "
                    + "no serializer: " + propertyName);
            }

            if (supported != null && ! supported.contains(propertyName)) {
                cat.warn("Caller does not support property " +
                    "type: " + propertyName);
            } else {
                prop.setPropertyName(propertyName);
                Object value = entry.getValue();
                if (value != null) {
                    prop.setPropertyValue(ser.encode(value));
                } else {
                    prop.setPropertyValue(null);
                }
                result[i] = prop;
            }

        }
        return result;
    }

    /**** KEYSTORE TO KEYSTOREIMPL BRIDGE METHODS ****/

    public KeyEntry getKeyEntry(String alias) throws KeyStoreException {
        checkAccess(KS_MODIFY_PERM);

        return getKeyStore().getKeyEntry(alias);
    }

    /**
     * Stores key material that is already encoded; like the other key store writes, it needs
     * KS_MODIFY_PERM.
     */
    public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg,
            byte[] keyFormat, byte[] salt, java.security.cert.Certificate[] chain) throws KeyStoreException, BadPasswordException {
        checkAccess(KS_MODIFY_PERM);

        getKeyStore().setKeyEntry(alias, encKey, keyAlg, keyFormat, salt, chain);
    }
    
    /**
     * Always throws, so the key store source cannot be replaced through this service.
     */
    public void setKeyStoreSoure(org.idoox.security.pstore.KeyStoreSource keyStoreSource) {
      throw new RuntimeException("Unsupported!");
    }
}
