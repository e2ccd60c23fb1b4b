package org.ixretia.wasp.admin;

/**
 * Thrown when a package can't be deployed, found or handed out.
 */
public class PackageException extends Exception {

    /**
     * Only a message is carried; no cause is chained.
     */
    public PackageException(String message) {
        super(message);
    }
}
