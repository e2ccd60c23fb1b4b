/*
 * Writes a PrincipalEntries as an XML element that holds a Principal array. serialize drains the
 * iterator into an array. It then opens an element named after the current schema construct and
 * marks it with the PrincipalEntries xsi:type. Next it enters the member, moves to its child
 * construct and lets SerializationHelper write the array before closing the element.
 * grabReferences registers nothing.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.idoox.wasp.serialization.SerializationHelper;

import java.security.Principal;
import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.idoox.config.Configurable;
import org.idoox.wasp.serialization.SchemaContext;
import org.idoox.wasp.serialization.SerializationChain;
import org.idoox.wasp.serialization.SerializationContext;
import org.idoox.wasp.serialization.XMLSerializer;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.schema.Member;
import org.idoox.xml.schema.SchemaConstruct;
import org.idoox.xmlrpc.MessageCreatingException;
import org.ixretia.security.policy.PrincipalEntries;

/**
 * XMLSerializer for PrincipalEntries implementations.
 */
public class XMLPrincipalEntriesSerializer implements XMLSerializer {
    /**
     * Written as the xsi:type of the enclosing element.
     */
    private static QName schemaType = new QName("http://idoox.com/security", "PrincipalEntries");

    public void serialize(TokenWriter dataWriter, Object data,
                          SerializationContext context, SerializationChain next)
            throws MessageCreatingException {

        // lets read all results into array
        try {
            // A value of any other type throws ClassCastException, which is wrapped below.
            PrincipalEntries principalEntries = (PrincipalEntries) data;
            ArrayList arrayList = new ArrayList();
            // Exhausts the iterator that was passed in. With no entries an empty array is written.
            while (principalEntries.hasNext()) {
                Principal princ = (Principal) principalEntries.next();
                arrayList.add(princ);
            }

            // The zero-length argument only fixes the runtime type to Principal[], and toArray
            // allocates the right size.
            Principal[] entryArray = (Principal[]) arrayList.toArray(new Principal[0]);

            // serialize only values
            Member member = (Member) ((SchemaContext) context).getCurrentSchemaConstruct();

            // The element takes both the namespace URI and the local part from the current
            // construct's QName.
            dataWriter.enter(((SchemaConstruct) member).getName().getNamespaceURI(),
                    ((SchemaConstruct) member).getName().getLocalPart());
            // The type attribute has to be written right after enter(), before any child content.
            SerializationHelper.writeXsiType(dataWriter, schemaType);

            // Entering the member and stepping to the next construct makes the helper see the
            // array's member rather than the enclosing one.
            SchemaContext.State schemaContextState = ((SchemaContext) context).enterCurrentMember();
            // always use next() on Iterator-like not-indexed types
            member = (Member) ((SchemaContext) context).nextSchemaConstruct();
            // The array is written as the element's content.
            SerializationHelper.serialize(dataWriter, entryArray, context);
            ((SchemaContext) context).leave(schemaContextState);

            // Closes the element opened by enter() above.
            dataWriter.leave();

        } catch (MessageCreatingException e) {
            // Passed on unchanged so that it is not wrapped again.
            throw e;
        } catch (Exception e) {
            // Wraps casts and writer errors.
            throw new MessageCreatingException(e);
        }

    }

    /**
     * Does nothing. Serialization chain is not used.
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain chain) throws MessageCreatingException {

        // there are no refernces to be grabbed in array content
    }

    /**
     * No configuration is read.
     */
    public void init(Configurable conf) {
    }

    public String getMechanismType() {
        // Matches the identifier returned by XMLPrincipalEntriesDeserializer.
        return "ixretia:xmlser/1.0";
    }

}
