/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.xmlrpc;

/**
 * Thrown when a message can't be written.
 */
public class MessageCreatingException extends Exception {

    public MessageCreatingException(Throwable cause) {
        super(cause);
    }
}
