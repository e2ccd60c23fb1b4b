/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

/**
 * Where a key store keeps its data.
 */
public interface KeyStoreSource {
}
