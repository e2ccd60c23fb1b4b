/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keys and certificates of the protected store, held in memory. A key is kept encrypted under
 * its password and a fresh salt (AES-GCM under a PBKDF2 key), so a wrong password never opens it.
 */
public class KeyStore {

    /**
     * Alias to its KeyEntry or, for a certificate entry, its Certificate[] chain.
     */
    private final Map entries = new LinkedHashMap();

    private final SecureRandom random = new SecureRandom();

    public synchronized boolean containsAlias(String alias) {
        return entries.containsKey(alias);
    }

    /**
     * Returns the alias whose chain starts with the certificate, or null.
     */
    public synchronized String getAlias(Certificate cert) {
        for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
            String alias = (String) it.next();
            Certificate[] chain = chain(alias);
            if (chain != null && chain.length > 0 && chain[0].equals(cert)) {
                return alias;
            }
        }
        return null;
    }

    public synchronized String[] getAliases() {
        return (String[]) entries.keySet().toArray(new String[0]);
    }

    public synchronized AliasEntry[] getAliasEntries() {
        List result = new ArrayList();
        for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
            String alias = (String) it.next();
            result.add(new AliasEntry(alias, chain(alias)));
        }
        return (AliasEntry[]) result.toArray(new AliasEntry[0]);
    }

    public synchronized void deleteEntry(String alias) throws KeyStoreException {
        if (entries.remove(alias) == null) {
            throw new KeyStoreException("No such alias: " + alias);
        }
    }

    /**
     * Returns the key under the alias, or null when the alias holds no key.
     *
     * @throws BadPasswordException when the password does not open the key
     */
    public synchronized Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException {
        KeyEntry entry = getKeyEntry(alias);
        if (entry == null) {
            return null;
        }
        String algorithm = new String(entry.getKeyAlgorithm(), StandardCharsets.UTF_8);
        String format = new String(entry.getKeyFormat(), StandardCharsets.UTF_8);
        try {
            byte[] encoded = cipher(Cipher.DECRYPT_MODE, password, entry.getSalt()).doFinal(entry.getEncryptedKey());
            if ("RAW".equals(format)) {
                return new SecretKeySpec(encoded, algorithm);
            } else if ("PKCS#8".equals(format)) {
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
            } else if ("X.509".equals(format)) {
                return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
            }
            throw new KeyStoreException("Unknown key format: " + format);
        } catch (AEADBadTagException e) {
            throw new BadPasswordException("Wrong password for alias: " + alias);
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Unable to read key: " + alias, e);
        }
    }

    public synchronized boolean isKeyEntry(String alias) {
        return entries.get(alias) instanceof KeyEntry;
    }

    public synchronized void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException {
        entries.put(alias, chain);
    }

    /**
     * Keeps the key encrypted under the password and a fresh salt.
     */
    public synchronized void setKeyEntry(String alias, String password, Key key, Certificate[] chain) throws BadPasswordException, KeyStoreException {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        try {
            byte[] encKey = cipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(key.getEncoded());
            setKeyEntry(alias, encKey, key.getAlgorithm().getBytes(StandardCharsets.UTF_8),
                key.getFormat().getBytes(StandardCharsets.UTF_8), salt, chain);
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Unable to encrypt key: " + alias, e);
        }
    }

    public synchronized Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        return chain(alias);
    }

    /**
     * Returns the key entry as it is kept, or null when the alias holds no key.
     */
    public synchronized KeyEntry getKeyEntry(String alias) throws KeyStoreException {
        Object entry = entries.get(alias);
        return entry instanceof KeyEntry ? (KeyEntry) entry : null;
    }

    /**
     * Keeps an already encrypted key as it is given.
     */
    public synchronized void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt,
                                         Certificate[] chain) throws KeyStoreException, BadPasswordException {
        entries.put(alias, new KeyEntry(encKey, keyAlg, keyFormat, salt, chain));
    }

    private Certificate[] chain(String alias) {
        Object entry = entries.get(alias);
        return entry instanceof KeyEntry ? ((KeyEntry) entry).getCertificateChain() : (Certificate[]) entry;
    }

    private static Cipher cipher(int mode, String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 128);
        byte[] secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, Arrays.copyOf(salt, 12)));
        return cipher;
    }
}
