/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

/**
 * Told of the users deleted from a user store.
 */
public interface UserStoreListener {

    public void deleteUserAction(String userId);
}
