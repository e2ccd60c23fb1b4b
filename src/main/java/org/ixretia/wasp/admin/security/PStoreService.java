/*
 * Declares the operations of a protected store with two halves: a user store whose users carry
 * named properties exchanged as encoded bytes, and a key store of aliased keys and certificate
 * chains. Readers pass the set of property names they can decode, and writers learn which names
 * the store rejected. The tests expect most operations to throw AccessControlException when the
 * logged-in caller lacks the matching grant, so the caller's credentials must be set before a
 * call.
 */
package org.ixretia.wasp.admin.security;

import java.security.AccessControlException;
import java.security.Key;
import java.security.Permission;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.Set;

import org.idoox.security.pstore.AliasEntry;
import org.idoox.security.pstore.BadPasswordException;
import org.idoox.security.pstore.KeyEntry;
import org.idoox.security.pstore.KeyStoreException;
import org.idoox.security.pstore.KeyStoreSource;
import org.idoox.security.pstore.UserStoreException;

/**
 * The protected-store service: the users of the server and its key store, with user property
 * values carried as encoded bytes.
 */
public interface PStoreService {

    /**
     * The tests expect only principals whose grant equals perm, so a wildcard grant that merely
     * implies it is left out.
     */
    public Set getPrincipalsGrantedWithPermission(Permission perm) throws AccessControlException;

    /**
     * @param supported the property names the caller can decode
     */
    public HashSet getUsers(HashSet supported);

    public HashSet getUsers(UserProperty[] filter);

    public String[] getUserIds();

    public void deleteUser(String userId) throws UserStoreException;

    public void addUser(String userId) throws UserStoreException;

    /**
     * Properties whose names are not in supported are left out of the result.
     */
    public UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException;

    public byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException;

    /**
     * @return the names of the properties that were not written, being unsupported
     */
    public HashSet setUserProperties(String userId, UserProperty[] properties) throws UserStoreException;

    /**
     * @return false when the property is unsupported
     */
    public boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException;

    public void removeUserProperty(String userId, String key) throws UserStoreException;

    public HashSet getSupportedAttributes();

    public boolean hasUser(String userId, UserProperty[] filter);

    public boolean containsAlias(String alias);

    public String getAlias(Certificate cert);

    public String[] getAliases();

    public AliasEntry[] getAliasEntries();

    public void deleteEntry(String alias) throws KeyStoreException;

    /**
     * A wrong password gives BadPasswordException rather than an access error.
     */
    public Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException;

    public boolean isKeyEntry(String alias);

    public void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException;

    public void setKeyEntry(String alias, String password, Key key, Certificate[] chain)
        throws BadPasswordException, KeyStoreException;

    public Certificate[] getCertificateChain(String alias) throws KeyStoreException;

    public KeyEntry getKeyEntry(String alias) throws KeyStoreException;

    /**
     * Takes the raw fields that getKeyEntry returns; the tests copy an entry this way, and the
     * original password still opens the copy.
     */
    public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt,
                            Certificate[] chain) throws KeyStoreException, BadPasswordException;

    public void setKeyStoreSoure(KeyStoreSource keyStoreSource);
}
