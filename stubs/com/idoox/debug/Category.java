/*
 * Stand-in for the host server runtime, which can't be had: its logging category, handing on to
 * java.util.logging.
 */
package com.idoox.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logging category.
 */
public class Category {

    private final Logger logger;

    private Category(String name) {
        logger = Logger.getLogger(name);
    }

    /**
     * Returns the category of the given name.
     */
    public static Category getCategory(String name) {
        return new Category(name);
    }

    public void warn(Object message) {
        logger.warning(String.valueOf(message));
    }

    public void warn(Object message, Throwable t) {
        logger.log(Level.WARNING, String.valueOf(message), t);
    }

    public void error(Object message, Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(message), t);
    }

    public void debug(Object message, Throwable t) {
        logger.log(Level.FINE, String.valueOf(message), t);
    }
}
