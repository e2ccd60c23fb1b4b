/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

import com.idoox.security.pstore.PasswordPropertySerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The protected store's user store, held in memory.
 */
class MemoryUserStore extends AbstractUserStore {

    /**
     * User id to its property map.
     */
    private final Map users = new HashMap();

    private final Map serializers = new HashMap();

    MemoryUserStore() {
        serializers.put("password", PasswordPropertySerializer.getInstance());
    }

    public synchronized void deleteUser(String userId) {
        if (users.remove(userId) == null) {
            throw new UserStoreException("No such user: " + userId);
        }
        fireDeleteUserAction(userId);
    }

    public synchronized Map getUserProperties(String userId) {
        Map properties = (Map) users.get(userId);
        return properties == null ? null : new HashMap(properties);
    }

    public synchronized Object getUserProperty(String userId, String key) {
        Map properties = (Map) users.get(userId);
        return properties == null ? null : properties.get(key);
    }

    public synchronized void removeUserProperty(String userId, String key) {
        Map properties = (Map) users.get(userId);
        if (properties != null) {
            properties.remove(key);
        }
    }

    public synchronized void setUserProperties(String userId, Map properties) {
        user(userId).putAll(properties);
    }

    public synchronized void setUserProperty(String userId, String key, Object value) {
        user(userId).put(key, value);
    }

    private Map user(String userId) {
        Map properties = (Map) users.get(userId);
        if (properties == null) {
            properties = new HashMap();
            users.put(userId, properties);
        }
        return properties;
    }

    public UserIterator getUsers() {
        return getUsers(null);
    }

    public synchronized UserIterator getUsers(Map filter) {
        final List entries = new ArrayList();
        for (Iterator it = users.keySet().iterator(); it.hasNext();) {
            final String userId = (String) it.next();
            if (hasUser(userId, filter)) {
                final Map properties = getUserProperties(userId);
                entries.add(new UserEntry() {
                    public String getUserId() { return userId; }
                    public Map getProperties() { return properties; }
                    public Object getProperty(String key) { return properties.get(key); }
                });
            }
        }
        return new UserIterator() {
            private final Iterator it = entries.iterator();
            public boolean hasNext() { return it.hasNext(); }
            public UserEntry next() throws NoSuchElementException { return (UserEntry) it.next(); }
        };
    }

    public synchronized String[] getUserIds() {
        return (String[]) users.keySet().toArray(new String[0]);
    }

    public synchronized Iterator getSupportedAttributes() {
        return new ArrayList(serializers.keySet()).iterator();
    }

    public synchronized PropertySerializer getPropertySerializer(String propertyKey) {
        return (PropertySerializer) serializers.get(propertyKey);
    }

    public synchronized void setPropertySerializer(String propertyKey, PropertySerializer serializer) {
        serializers.put(propertyKey, serializer);
    }

    public synchronized boolean hasUser(String userId, Map filter) {
        Map properties = (Map) users.get(userId);
        if (properties == null) {
            return false;
        }
        if (filter != null) {
            for (Iterator it = filter.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                boolean matches = "FILTER_STRING".equals(entry.getKey())
                    ? userId.indexOf((String) entry.getValue()) >= 0
                    : java.util.Objects.equals(entry.getValue(), properties.get(entry.getKey()));
                if (!matches) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The data of this store is held in memory only.
     */
    public void setUserStoreSource(UserStoreSource source) {
        throw new UserStoreException("The in-memory user store has no source to set");
    }
}
