/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

/**
 * Thrown when a password does not open the protected data.
 */
public class BadPasswordException extends Exception {

    public BadPasswordException(String message) {
        super(message);
    }
}
