/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.xml.schema;

import javax.xml.namespace.QName;

/**
 * A member of a schema type: an element of a name and type, with the members of that type.
 */
public class Member implements SchemaConstruct {

    private final QName name;
    private final QName type;
    private final Member[] members;

    public Member(QName name, QName type, Member[] members) {
        this.name = name;
        this.type = type;
        this.members = members;
    }

    public QName getName() {
        return name;
    }

    public QName getType() {
        return type;
    }

    /**
     * Returns the members of this member's type.
     */
    public Member[] getMembers() {
        return members;
    }
}
