/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.wasp.serialization;

/**
 * The state of writing one message.
 */
public interface SerializationContext {
}
