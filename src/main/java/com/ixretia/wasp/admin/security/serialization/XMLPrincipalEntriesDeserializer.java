/*
 * Reads a PrincipalEntries from an XML token stream and returns an iterator over the decoded
 * Principal array. After entering the current schema member, it advances past the opening element
 * token. It then lets SerializationHelper read the array from currentToken and advances past the
 * closing token. The array is wrapped in an anonymous PrincipalEntries whose next() and
 * getPrincipal() share one cursor.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.idoox.wasp.serialization.SerializationHelper;

import java.security.Principal;

import org.idoox.config.Configurable;
import org.idoox.wasp.serialization.DeserializationChain;
import org.idoox.wasp.serialization.DeserializationContext;
import org.idoox.wasp.serialization.SchemaContext;
import org.idoox.wasp.serialization.XMLDeserializer;
import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;
import org.idoox.xmlrpc.MessageProcessingException;
import org.ixretia.security.policy.PrincipalEntries;

public class XMLPrincipalEntriesDeserializer implements XMLDeserializer {

    /**
     * currentToken is reused. Each readToken call overwrites it with the token the tokenizer moved
     * to.
     */
    public Object deserialize(Tokenizer tokenizer, Token currentToken, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
        try {
            SchemaContext schemaContext = (SchemaContext) context;
            // The saved state is restored only on the success path below.
            SchemaContext.State schemaContextState = schemaContext.enterCurrentMember();

            // enter the element
            tokenizer.next();
            // next() moves the tokenizer, and readToken copies the new position into currentToken
            // for the helper.
            tokenizer.readToken(currentToken);

            // Decoding starts at the token just read.
            Principal[] entryArray = (Principal[]) SerializationHelper.deserialize(tokenizer, currentToken, Principal[].class, context);

            // leave the <structure> SOAP array
            tokenizer.next();
            // Steps over the end of the array content so the caller resumes after it.
            tokenizer.readToken(currentToken);

            schemaContext.leave(schemaContextState);
            // Wraps the array directly without copying it.
            return createPrincipalEntries(entryArray);
        }
        catch (MessageProcessingException e)
        {
           // Rethrown unchanged so that it is not wrapped twice by the generic handler.
           throw e;            
        }
        catch (Exception e)
        {
           // All other failures, such as a ClassCastException from the casts, are wrapped.
           throw new MessageProcessingException(e);
        }
    }

    public void init(Configurable conf) {}

    public String getMechanismType() {
        // Same mechanism identifier as XMLPrincipalEntriesSerializer.
        return "ixretia:xmlser/1.0";
    }

    /**
     * Returns the PrincipalEntries over the array.
     */
    private Object createPrincipalEntries(final Principal[] array) {

        // next() and getPrincipal() both advance i, so each element is returned once by whichever
        // is called. Reading past the end throws ArrayIndexOutOfBoundsException.
        return new PrincipalEntries() {
            int i = 0;

            public boolean hasNext() {
                return i < array.length;
            }

            public Object next() {
                return array[i++];
            }

            public void remove() {
                throw new UnsupportedOperationException("This iterator does not support remove");
            }

            public Principal getPrincipal() {
                return array[i++];
            }
        };
    }
}
