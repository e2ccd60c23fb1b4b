/*
 * Stand-in for the host server runtime, which can't be had: thrown when a caller's security context
 * has expired and the call may be repeated.
 */
package org.idoox.security;

public class ContextExpiredException extends RuntimeException {

    public ContextExpiredException(String message) {
        super(message);
    }
}
