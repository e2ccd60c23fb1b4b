/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.xml.schema;

import javax.xml.namespace.QName;

/**
 * A named construct of a schema.
 */
public interface SchemaConstruct {

    public QName getName();
}
