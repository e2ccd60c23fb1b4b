/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.xmlrpc;

/**
 * Thrown when a message can't be read.
 */
public class MessageProcessingException extends Exception {

    public MessageProcessingException(Throwable cause) {
        super(cause);
    }
}
