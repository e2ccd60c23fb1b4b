/*
 * Reads a PrincipalEntries value from an encoding tokenizer and rebuilds it as an iterator over a
 * Principal array. The current schema member is entered first. The tokens that open and close the
 * structure are skipped, and the array between them is read by SerializationHelper. The array is
 * then wrapped in an anonymous PrincipalEntries that walks it with a single cursor. The schema
 * context is left in a finally block, so it is restored even when reading fails.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.idoox.debug.Category;
import com.idoox.wasp.serialization.SerializationHelper;

import java.security.Principal;

import org.idoox.config.Configurable;
import org.idoox.wasp.serialization.DeserializationChain;
import org.idoox.wasp.serialization.DeserializationContext;
import org.idoox.wasp.serialization.Deserializer;
import org.idoox.wasp.serialization.SchemaContext;
import org.idoox.xmlrpc.MessageProcessingException;
import org.idoox.xmlrpc.encoding.EncodingTokenizer;
import org.ixretia.security.policy.PrincipalEntries;

public class PrincipalEntriesDeserializer implements Deserializer {
    /**
     * Logs the failure before it is rethrown as a MessageProcessingException.
     */
    private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.security.serialization.PrincipalEntriesDeserializer");


    public String getMechanismType() {
        return Deserializer.MECHANISM_TYPE;
    }

    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext context, DeserializationChain chain)
            throws MessageProcessingException {

        // The deserialization context must also be a SchemaContext, or this cast throws
        // ClassCastException before the try block.
        SchemaContext schemaContext = (SchemaContext) context;

        // Keeps the returned state so that leave() in the finally block can restore the schema
        // position.
        SchemaContext.State schemaContextState = schemaContext.enterCurrentMember();
        try {
            // enter the <structure> SOAP array
            dataTokenizer.nextToken();

            // The element type comes from Principal[].class, so each principal is deserialized by
            // whatever the helper picks for Principal.
            Principal[] entryArray = (Principal[]) SerializationHelper.deserialize(dataTokenizer, Principal[].class, context);

            // leave the <structure> SOAP array
            dataTokenizer.nextToken();

            return createPrincipalEntries(entryArray);

        } catch(Exception e) {
            // Every failure, including a bad cast or a tokenizer error, ends up here and is
            // wrapped.
            cat.error("Error while deserializing PrincipalEntries:", e);
            throw new MessageProcessingException(e);
        } finally {
            schemaContext.leave(schemaContextState);
        }

    }

    public void init(Configurable conf) {}

    /**
     * Returns the PrincipalEntries over the array.
     */
    private Object createPrincipalEntries(final Principal[] array) {

        // The array is shared rather than copied, and the cursor starts at the first element.
        return new PrincipalEntries() {
            int i = 0;
            public boolean hasNext() {
                return i < array.length;
            }

            public Object next() {
                // Past the end this throws ArrayIndexOutOfBoundsException, not
                // NoSuchElementException.
                return array[i++];
            }

            public void remove() {
                throw new UnsupportedOperationException("This iterator does not support remove");
            }

            // Shares the cursor with next(), so mixing the two calls skips elements. For example,
            // next() then getPrincipal() returns elements 0 and 1.
            public Principal getPrincipal() {
                return array[i++];
            }
        };
    }



}
