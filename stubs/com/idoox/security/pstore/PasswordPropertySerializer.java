/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package com.idoox.security.pstore;

import java.nio.charset.StandardCharsets;

import org.idoox.security.pstore.PropertySerializer;

/**
 * Encodes a string, such as a password, as UTF-8 bytes.
 */
public class PasswordPropertySerializer implements PropertySerializer {

    private static final PasswordPropertySerializer instance = new PasswordPropertySerializer();

    public static PasswordPropertySerializer getInstance() {
        return instance;
    }

    public byte[] encode(Object value) {
        return ((String) value).getBytes(StandardCharsets.UTF_8);
    }

    public Object decode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
