/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.xmlrpc.encoding;

import com.idoox.wasp.serialization.SerializationHelper;

import java.io.Writer;

import javax.xml.namespace.QName;

import org.idoox.xml.TokenWriter;
import org.idoox.xmlrpc.MessageCreatingException;

/**
 * Writes an encoded message: structures are elements typed with xsi:type.
 */
public class EncodingTokenWriter extends TokenWriter {

    public EncodingTokenWriter(Writer out) throws MessageCreatingException {
        super(out);
    }

    /**
     * Starts a structure.
     *
     * @param arrayPos its position in the enclosing array, or null
     * @param id its reference id, or null; this stand-in writes no multi-references
     */
    public void writeStructureStart(QName name, QName type, int[] arrayPos, String id) throws MessageCreatingException {
        enter(name.getNamespaceURI(), name.getLocalPart());
        SerializationHelper.writeXsiType(this, type);
    }

    public void writeStructureEnd() throws MessageCreatingException {
        leave();
    }
}
