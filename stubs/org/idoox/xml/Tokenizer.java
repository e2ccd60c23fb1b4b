/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.xml;

import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.idoox.xmlrpc.MessageProcessingException;

/**
 * Reads an XML message token by token: start tags, end tags and text that is not blank.
 */
public class Tokenizer {

    private final XMLStreamReader reader;

    public Tokenizer(Reader in) throws MessageProcessingException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        try {
            reader = factory.createXMLStreamReader(in);
        } catch (XMLStreamException e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Moves to the next token.
     *
     * @return its type, one of the XMLStreamConstants
     */
    public int next() throws MessageProcessingException {
        try {
            int type;
            do {
                type = reader.next();
            } while (type != XMLStreamConstants.START_ELEMENT && type != XMLStreamConstants.END_ELEMENT
                && type != XMLStreamConstants.END_DOCUMENT && (type != XMLStreamConstants.CHARACTERS || reader.isWhiteSpace()));
            return type;
        } catch (XMLStreamException e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Fills the token with the current one.
     */
    public void readToken(Token token) {
        token.text = reader.hasText() ? reader.getText() : null;
    }
}
