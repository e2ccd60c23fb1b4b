/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

/**
 * Thrown when a user store operation fails.
 */
public class UserStoreException extends RuntimeException {

    public UserStoreException(String message) {
        super(message);
    }
}
