/*
 * Stand-in for the host server runtime, which can't be had: an unchecked wrapper of a checked
 * exception.
 */
package org.idoox.util;

public class RuntimeWrappedException extends RuntimeException {

    public RuntimeWrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
