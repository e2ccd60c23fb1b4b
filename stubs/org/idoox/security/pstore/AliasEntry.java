/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

import java.security.cert.Certificate;

/**
 * An alias of the key store and its certificate chain.
 */
public class AliasEntry {

    private final String alias;
    private final Certificate[] chain;

    public AliasEntry(String alias, Certificate[] chain) {
        this.alias = alias;
        this.chain = chain;
    }

    public String getAlias() {
        return alias;
    }

    public Certificate[] getCertificateChain() {
        return chain;
    }
}
