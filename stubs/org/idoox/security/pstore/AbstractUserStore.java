/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of user stores: keeps the listeners told of deleted users.
 */
public abstract class AbstractUserStore implements UserStore {

    private final List listeners = new ArrayList();

    public void addUserStoreListener(UserStoreListener listener) {
        listeners.add(listener);
    }

    /**
     * Tells every listener that the user was deleted.
     */
    protected void fireDeleteUserAction(String userId) {
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            ((UserStoreListener) it.next()).deleteUserAction(userId);
        }
    }
}
