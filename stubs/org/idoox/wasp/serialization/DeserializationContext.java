/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.wasp.serialization;

/**
 * The state of reading one message.
 */
public interface DeserializationContext {
}
