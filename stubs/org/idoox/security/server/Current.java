/*
 * Stand-in for the host server runtime, which can't be had: the server's security current, which
 * holds per thread the credentials of the caller being served.
 */
package org.idoox.security.server;

public class Current {

    private static final Current instance = new Current();

    private final ThreadLocal credentials = new ThreadLocal();

    public static Current getInstance() {
        return instance;
    }

    /**
     * Returns the credentials of the current caller, or null when no caller is set.
     */
    public ReceivedCredentials getReceivedCredentials() {
        return (ReceivedCredentials) credentials.get();
    }

    /**
     * Sets the credentials of the caller served by this thread; null clears them.
     */
    public void setReceivedCredentials(ReceivedCredentials creds) {
        credentials.set(creds);
    }
}
