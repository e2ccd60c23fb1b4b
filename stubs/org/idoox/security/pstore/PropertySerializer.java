/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

/**
 * Encodes a user property value to bytes and back.
 */
public interface PropertySerializer {

    public byte[] encode(Object value);

    public Object decode(byte[] data);
}
