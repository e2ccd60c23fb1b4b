/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.wasp.serialization;

import org.idoox.config.Configurable;
import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;
import org.idoox.xmlrpc.MessageProcessingException;

/**
 * Reads objects of one type from plain XML messages.
 */
public interface XMLDeserializer {

    public String getMechanismType();

    public void init(Configurable conf);

    public Object deserialize(Tokenizer tokenizer, Token currentToken, Class targetClass, DeserializationContext context,
                              DeserializationChain chain) throws MessageProcessingException;
}
