/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.config;

/**
 * The configuration the framework hands a serializer when it creates it.
 */
public interface Configurable {
}
