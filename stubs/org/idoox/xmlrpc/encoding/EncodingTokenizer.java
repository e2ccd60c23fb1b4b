/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.xmlrpc.encoding;

import java.io.Reader;

import org.idoox.xml.Tokenizer;
import org.idoox.xmlrpc.MessageProcessingException;

/**
 * Reads an encoded message token by token.
 */
public class EncodingTokenizer extends Tokenizer {

    public EncodingTokenizer(Reader in) throws MessageProcessingException {
        super(in);
    }

    /**
     * Moves to the next token and returns its type.
     */
    public int nextToken() throws MessageProcessingException {
        return next();
    }
}
