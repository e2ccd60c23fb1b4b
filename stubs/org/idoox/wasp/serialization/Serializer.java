/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.wasp.serialization;

import org.idoox.config.Configurable;
import org.idoox.xmlrpc.MessageCreatingException;
import org.idoox.xmlrpc.encoding.EncodingTokenWriter;

/**
 * Writes objects of one type into encoded messages.
 */
public interface Serializer {

    public static final String MECHANISM_TYPE = "encoded";

    public String getMechanismType();

    public void init(Configurable conf);

    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos, SerializationContext context,
                          SerializationChain chain) throws MessageCreatingException;

    public void grabReferences(Object data, SerializationContext context, SerializationChain chain)
        throws MessageCreatingException;
}
