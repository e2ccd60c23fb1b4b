/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

import java.security.cert.Certificate;

/**
 * A key as the key store keeps it: its encoding encrypted under a password and salt, with the
 * key's algorithm and format and its certificate chain.
 */
public class KeyEntry {

    private final byte[] encryptedKey;
    private final byte[] keyAlgorithm;
    private final byte[] keyFormat;
    private final byte[] salt;
    private final Certificate[] chain;

    public KeyEntry(byte[] encryptedKey, byte[] keyAlgorithm, byte[] keyFormat, byte[] salt, Certificate[] chain) {
        this.encryptedKey = encryptedKey;
        this.keyAlgorithm = keyAlgorithm;
        this.keyFormat = keyFormat;
        this.salt = salt;
        this.chain = chain;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public byte[] getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public byte[] getKeyFormat() {
        return keyFormat;
    }

    public byte[] getSalt() {
        return salt;
    }

    public Certificate[] getCertificateChain() {
        return chain;
    }
}
