/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.wasp.serialization;

/**
 * The deserializers a deserializer may hand on to.
 */
public interface DeserializationChain {
}
