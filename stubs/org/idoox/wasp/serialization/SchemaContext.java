/*
 * Stand-in for the host server's serialization framework, which can't be had.
 */
package org.idoox.wasp.serialization;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.idoox.xml.schema.Member;
import org.idoox.xml.schema.SchemaConstruct;

/**
 * Walks the members of a schema while a message is written or read: the current member, its
 * siblings through nextMember, and the members of its type after enterCurrentMember. It also
 * remembers the references registered while writing.
 */
public class SchemaContext implements ReferenceSerializationContext, DeserializationContext {

    /**
     * A position in the schema, to go back to.
     */
    public static class State {
        private final Member[] members;
        private final int index;

        private State(Member[] members, int index) {
            this.members = members;
            this.index = index;
        }
    }

    private Member[] members;
    private int index;
    private final Map references = new IdentityHashMap();

    /**
     * Starts at the given member.
     */
    public SchemaContext(Member root) {
        members = new Member[] {root};
    }

    public Member getCurrentMember() {
        return members[index];
    }

    public SchemaConstruct getCurrentSchemaConstruct() {
        return members[index];
    }

    /**
     * Moves to the next member and returns it.
     */
    public Member nextMember() {
        return members[++index];
    }

    public SchemaConstruct nextSchemaConstruct() {
        return nextMember();
    }

    /**
     * Moves before the first member of the current member's type.
     *
     * @return the position to leave to
     */
    public State enterCurrentMember() {
        State state = new State(members, index);
        members = members[index].getMembers();
        index = -1;
        return state;
    }

    public void leave(State state) {
        members = state.members;
        index = state.index;
    }

    public void registerReference(Object data, QName type) {
        references.put(data, type);
    }

    /**
     * Returns the type the object was registered under, or null.
     */
    public QName getReferenceType(Object data) {
        return (QName) references.get(data);
    }
}
