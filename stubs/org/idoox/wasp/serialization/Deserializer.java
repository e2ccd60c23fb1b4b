/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.wasp.serialization;

import org.idoox.config.Configurable;
import org.idoox.xmlrpc.MessageProcessingException;
import org.idoox.xmlrpc.encoding.EncodingTokenizer;

/**
 * Reads objects of one type from encoded messages.
 */
public interface Deserializer {

    public static final String MECHANISM_TYPE = "encoded";

    public String getMechanismType();

    public void init(Configurable conf);

    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext context,
                              DeserializationChain chain) throws MessageProcessingException;
}
