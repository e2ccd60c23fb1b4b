/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.xml;

/**
 * A token read by a Tokenizer.
 */
public class Token {

    String text;

    /**
     * Returns the text of a text token, or null.
     */
    public String getText() {
        return text;
    }
}
