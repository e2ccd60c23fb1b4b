/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package com.idoox.wasp.serialization;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;

import org.idoox.security.WASPPrincipal;
import org.idoox.wasp.serialization.DeserializationContext;
import org.idoox.wasp.serialization.SchemaContext;
import org.idoox.wasp.serialization.SerializationContext;
import org.idoox.xml.Token;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.schema.SchemaConstruct;
import org.idoox.xmlrpc.MessageCreatingException;
import org.idoox.xmlrpc.MessageProcessingException;
import org.idoox.xmlrpc.encoding.EncodingTokenWriter;
import org.idoox.xmlrpc.encoding.EncodingTokenizer;

/**
 * Writes and reads the values serializers hand on: a Principal[] is an element named by the
 * current schema member holding an "item" element with each principal's name; it is read back as
 * WASPPrincipals.
 */
public class SerializationHelper {

    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Types the element just started with xsi:type.
     */
    public static void writeXsiType(TokenWriter writer, QName type) throws MessageCreatingException {
        writer.writeNamespace("t", type.getNamespaceURI());
        writer.writeAttribute("xsi", XSI_NAMESPACE, "type", "t:" + type.getLocalPart());
    }

    public static void serialize(EncodingTokenWriter writer, Object data, int[] arrayPos, SerializationContext context)
            throws MessageCreatingException {
        serialize(writer, data, context);
    }

    public static void serialize(TokenWriter writer, Object data, SerializationContext context)
            throws MessageCreatingException {
        SchemaConstruct member = ((SchemaContext) context).getCurrentSchemaConstruct();
        Principal[] principals = (Principal[]) data;
        writer.enter(member.getName().getNamespaceURI(), member.getName().getLocalPart());
        for (int i = 0; i < principals.length; i++) {
            writer.enter("", "item");
            writer.writeText(principals[i].getName());
            writer.leave();
        }
        writer.leave();
    }

    public static Object deserialize(EncodingTokenizer tokenizer, Class targetClass, DeserializationContext context)
            throws MessageProcessingException {
        return deserialize(tokenizer, null, targetClass, context);
    }

    /**
     * Reads the array whose start tag is the current token, up to its end tag.
     */
    public static Object deserialize(Tokenizer tokenizer, Token currentToken, Class targetClass,
                                     DeserializationContext context) throws MessageProcessingException {
        List principals = new ArrayList();
        Token text = new Token();
        while (tokenizer.next() == XMLStreamConstants.START_ELEMENT) {
            String name = "";
            if (tokenizer.next() != XMLStreamConstants.END_ELEMENT) {
                tokenizer.readToken(text);
                name = text.getText();
                tokenizer.next();
            }
            principals.add(new WASPPrincipal(name));
        }
        return principals.toArray(new Principal[0]);
    }
}
