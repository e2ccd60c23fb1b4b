/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

import java.util.Iterator;
import java.util.Map;

/**
 * The users of the protected store and their properties. Property values are encoded by the
 * serializer registered for their name; the supported attributes are those names.
 */
public interface UserStore {

    public void deleteUser(String userId) throws UserStoreException;

    /**
     * Returns the user's properties, or null for an unknown user.
     */
    public Map getUserProperties(String userId) throws UserStoreException;

    public Object getUserProperty(String userId, String key) throws UserStoreException;

    public void removeUserProperty(String userId, String key) throws UserStoreException;

    /**
     * Sets the given properties, creating the user if it is missing.
     */
    public void setUserProperties(String userId, Map properties) throws UserStoreException;

    /**
     * Sets one property, creating the user if it is missing.
     */
    public void setUserProperty(String userId, String key, Object value) throws UserStoreException;

    public UserIterator getUsers();

    /**
     * Returns the users matching every filter entry; "FILTER_STRING" matches the user ids
     * containing its value.
     */
    public UserIterator getUsers(Map filter);

    public String[] getUserIds();

    public Iterator getSupportedAttributes();

    public PropertySerializer getPropertySerializer(String propertyKey) throws UserStoreException;

    public void setPropertySerializer(String propertyKey, PropertySerializer serializer) throws UserStoreException;

    /**
     * Tells whether the user exists and matches every filter entry.
     */
    public boolean hasUser(String userId, Map filter);

    public void setUserStoreSource(UserStoreSource source);
}
