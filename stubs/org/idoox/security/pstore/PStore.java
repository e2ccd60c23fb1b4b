/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

/**
 * The protected store of the server: its users and its keys.
 */
public class PStore {

    private static final PStore instance = new PStore();

    private final UserStore userStore = new MemoryUserStore();

    private final KeyStore keyStore = new KeyStore();

    /**
     * Returns the one store of this process.
     *
     * @param password the store's password; the in-memory store opens with any
     */
    public static PStore getInstance(String password) throws BadPasswordException {
        return instance;
    }

    public UserStore getUserStore() {
        return userStore;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }
}
