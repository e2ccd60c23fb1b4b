/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.wasp.serialization;

/**
 * The serializers a serializer may hand on to.
 */
public interface SerializationChain {
}
