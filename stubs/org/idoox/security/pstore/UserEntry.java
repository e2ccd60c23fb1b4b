/*
 * Stand-in for the host server runtime, which can't be had: part of its protected store.
 */
package org.idoox.security.pstore;

import java.util.Map;

/**
 * A user and its properties.
 */
public interface UserEntry {

    public String getUserId();

    public Map getProperties();

    public Object getProperty(String key);
}
