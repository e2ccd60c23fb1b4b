/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.wasp.serialization;

import org.idoox.config.Configurable;
import org.idoox.xml.TokenWriter;
import org.idoox.xmlrpc.MessageCreatingException;

/**
 * Writes objects of one type into plain XML messages.
 */
public interface XMLSerializer {

    public String getMechanismType();

    public void init(Configurable conf);

    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next)
        throws MessageCreatingException;

    public void grabReferences(Object data, SerializationContext context, SerializationChain chain)
        throws MessageCreatingException;
}
