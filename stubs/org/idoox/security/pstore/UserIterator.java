/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

import java.util.NoSuchElementException;

/**
 * Iterates over user entries.
 */
public interface UserIterator {

    public boolean hasNext();

    public UserEntry next() throws NoSuchElementException;
}
