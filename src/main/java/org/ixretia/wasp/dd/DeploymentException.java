package org.ixretia.wasp.dd;

/**
 * Thrown when a deployment descriptor is missing or invalid.
 */
public class DeploymentException extends Exception {

    /**
     * Only a message is carried; throwers fold any cause into the text.
     */
    public DeploymentException(String message) {
        super(message);
    }
}
