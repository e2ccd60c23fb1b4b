/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.xml;

import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.idoox.xmlrpc.MessageCreatingException;

/**
 * Writes an XML message; the namespaces of elements and attributes are declared as needed.
 */
public class TokenWriter {

    private final XMLStreamWriter writer;

    public TokenWriter(Writer out) throws MessageCreatingException {
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
        try {
            writer = factory.createXMLStreamWriter(out);
        } catch (XMLStreamException e) {
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Starts an element; an empty namespace starts it in no namespace.
     */
    public void enter(String namespaceURI, String localName) throws MessageCreatingException {
        try {
            if (namespaceURI == null || namespaceURI.length() == 0) {
                writer.writeStartElement(localName);
            } else {
                writer.writeStartElement(namespaceURI, localName);
            }
        } catch (XMLStreamException e) {
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Ends the element last started.
     */
    public void leave() throws MessageCreatingException {
        try {
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            throw new MessageCreatingException(e);
        }
    }

    public void writeNamespace(String prefix, String namespaceURI) throws MessageCreatingException {
        try {
            writer.writeNamespace(prefix, namespaceURI);
        } catch (XMLStreamException e) {
            throw new MessageCreatingException(e);
        }
    }

    public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
            throws MessageCreatingException {
        try {
            writer.writeAttribute(prefix, namespaceURI, localName, value);
        } catch (XMLStreamException e) {
            throw new MessageCreatingException(e);
        }
    }

    public void writeText(String text) throws MessageCreatingException {
        try {
            writer.writeCharacters(text);
        } catch (XMLStreamException e) {
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Writes out all that was written.
     */
    public void flush() throws MessageCreatingException {
        try {
            writer.flush();
        } catch (XMLStreamException e) {
            throw new MessageCreatingException(e);
        }
    }
}
