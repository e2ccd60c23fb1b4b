/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.wasp.serialization;

import javax.xml.namespace.QName;

/**
 * A serialization context that collects the objects a message refers to.
 */
public interface ReferenceSerializationContext extends SerializationContext {

    public void registerReference(Object data, QName type);
}
