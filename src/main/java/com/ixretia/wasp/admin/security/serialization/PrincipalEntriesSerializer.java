/*
 * Writes a PrincipalEntries as a SOAP structure that wraps a Principal array. serialize first
 * drains the iterator into an array. It then opens a structure named after the current schema
 * member and typed with the PrincipalEntries QName. Next it enters that member, steps to its
 * single child member and hands the array to SerializationHelper before closing the structure.
 * grabReferences registers the whole value under the current member's type without walking its
 * entries.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.idoox.debug.Category;
import com.idoox.wasp.serialization.SerializationHelper;

import java.security.Principal;
import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.idoox.config.Configurable;
import org.idoox.wasp.serialization.ReferenceSerializationContext;
import org.idoox.wasp.serialization.SchemaContext;
import org.idoox.wasp.serialization.SerializationChain;
import org.idoox.wasp.serialization.SerializationContext;
import org.idoox.wasp.serialization.Serializer;
import org.idoox.xml.schema.Member;
import org.idoox.xml.schema.SchemaConstruct;
import org.idoox.xmlrpc.MessageCreatingException;
import org.idoox.xmlrpc.encoding.EncodingTokenWriter;
import org.ixretia.security.policy.PrincipalEntries;

/**
 * Serializer for PrincipalEntries implementations.
 */
public class PrincipalEntriesSerializer implements Serializer {

    /**
     * Logs serialization failures before they are wrapped.
     */
    private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.security.serialization.PrincipalEntriesSerializer");
    /**
     * Schema type written on the structure start. It has the same namespace and local name as the
     * type used by XMLPrincipalEntriesSerializer.
     */
    private static QName structType = new QName("http://idoox.com/security", "PrincipalEntries");

    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }

    /**
     * Serializes data to the tokenWriter. This is a responsibility of this mechanism.
     *
     */
    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos, SerializationContext context, SerializationChain chain) throws MessageCreatingException {

        try {
            // Throws ClassCastException for any other type, and that is wrapped as a
            // MessageCreatingException below.
            PrincipalEntries pEntries = (PrincipalEntries) data;
            ArrayList arrayList = new ArrayList();
            // Consumes the iterator that was passed in, so calling hasNext() afterwards on the
            // same object reports no more entries. An empty source yields an array of length zero.
            while (pEntries.hasNext()) {
                Principal princ = (Principal) pEntries.next();
                arrayList.add(princ);
            }

            // Sizing the array exactly lets toArray fill this instance rather than allocate a new
            // one.
            Principal[] entryArray = new Principal[arrayList.size()];
            arrayList.toArray(entryArray);

            // serialize only values
            Member member = (Member) ((SchemaContext) context).getCurrentMember();
            // The element is named from the current member and typed with structType. No
            // attributes are passed.
            dataWriter.writeStructureStart(((SchemaConstruct) member).getName(), structType, arrayPos, null);

            // Entering the member and calling nextMember() positions the context on the child
            // member that describes the array content.
            SchemaContext.State schemaContextState = ((SchemaContext) context).enterCurrentMember();
                // always use next() on Iterator-like not-indexed types
                ((SchemaContext) context).nextMember();
                // A null array position is passed because the array itself is not an indexed
                // element.
                SerializationHelper.serialize(dataWriter, entryArray, null, context);
            ((SchemaContext) context).leave(schemaContextState);
            // Must pair with writeStructureStart above, or the token stream stays unbalanced.
            dataWriter.writeStructureEnd();

        } catch(Exception e) {
            // Covers the casts, the iteration and the writer calls.
            cat.error("Error while serializing PrincipalEntries:", e);
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Registers the data as a reference of the current schema member's type.
     * Serialization chain is not used.
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain chain) throws MessageCreatingException {

        // The member's type is used as the reference type, so data is registered as one unit.
        Member member = (Member) ((SchemaContext) context).getCurrentMember();
        ((ReferenceSerializationContext)context).registerReference(data, member.getType());
    }


    public void init(Configurable conf) {}
}
