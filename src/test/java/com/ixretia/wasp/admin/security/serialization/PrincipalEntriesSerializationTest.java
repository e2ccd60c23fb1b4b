/*
 * Round-trip tests for the encoded and plain XML PrincipalEntries serializers. Two principals are
 * granted PERM in the updateable policy, the entries for PERM are written under SCHEMA and read
 * back, and the names must match in order. One test also parses the XML output with DOM to check
 * the element name and xsi:type. Another feeds unbalanced markup to both readers, and a last one
 * checks that grabReferences records the entries' type in the SchemaContext.
 */
package com.ixretia.wasp.admin.security.serialization;

import static com.ixretia.wasp.admin.security.Callers.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.Permission;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.security.WASPPrincipal;
import org.idoox.wasp.serialization.SchemaContext;
import org.idoox.xml.Token;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.schema.Member;
import org.idoox.xmlrpc.MessageProcessingException;
import org.idoox.xmlrpc.encoding.EncodingTokenWriter;
import org.idoox.xmlrpc.encoding.EncodingTokenizer;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.policy.UpdateablePolicy;
import org.junit.Test;
import org.w3c.dom.Element;

public class PrincipalEntriesSerializationTest {

    private static final QName TYPE = new QName("http://idoox.com/security", "PrincipalEntries");
    /**
     * The member the serializers write under: element "entries" of type TYPE, with one child
     * member "principals" of type ArrayOfPrincipal.
     */
    private static final Member SCHEMA = new Member(new QName("urn:msg", "entries"), TYPE,
        new Member[] {new Member(new QName("urn:msg", "principals"), new QName("urn:msg", "ArrayOfPrincipal"), null)});
    private static final Permission PERM = new WASPGetPermission("se.pkg");

    /**
     * Grants PERM to se-a and se-b and returns the names the policy then reports, which is the
     * list each round trip must reproduce.
     */
    private static List grantedNames() {
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        policy.addPermission(null, new WASPPrincipal("se-a"), PERM);
        policy.addPermission(null, new WASPPrincipal("se-b"), PERM);
        return names(policy.getPrincipalEntries(PERM));
    }

    private static Object readEncoded(String xml) throws Exception {
        // The encoded reader is handed no current token, so nextToken first moves the tokenizer
        // onto the root element.
        EncodingTokenizer tokenizer = new EncodingTokenizer(new StringReader(xml));
        tokenizer.nextToken();
        return new PrincipalEntriesDeserializer().deserialize(tokenizer, null, new SchemaContext(SCHEMA), null);
    }

    private static Object readXml(String xml) throws Exception {
        EncodingTokenizer tokenizer = new EncodingTokenizer(new StringReader(xml));
        // The XML reader takes the root start tag as a Token, so next moves onto it and readToken
        // fills this one.
        Token token = new Token();
        tokenizer.next();
        tokenizer.readToken(token);
        return new XMLPrincipalEntriesDeserializer().deserialize(tokenizer, token, null, new SchemaContext(SCHEMA), null);
    }

    @Test
    public void encodedRoundTrip() throws Exception {
        List expected = grantedNames();
        StringWriter out = new StringWriter();
        EncodingTokenWriter writer = new EncodingTokenWriter(out);
        new PrincipalEntriesSerializer().serialize(writer,
            UpdateablePolicy.getUpdateablePolicy().getPrincipalEntries(PERM), null, new SchemaContext(SCHEMA), null);
        writer.flush();
        // The deserializer's result is cast to an Iterator over the entries, so names can read it
        // like the policy's own result.
        assertEquals(expected, names((Iterator) readEncoded(out.toString())));
    }

    @Test
    public void xmlRoundTripWritesATypedElementNamedByTheMember() throws Exception {
        List expected = grantedNames();
        StringWriter out = new StringWriter();
        TokenWriter writer = new TokenWriter(out);
        new XMLPrincipalEntriesSerializer().serialize(writer,
            UpdateablePolicy.getUpdateablePolicy().getPrincipalEntries(PERM), new SchemaContext(SCHEMA), null);
        writer.flush();
        assertEquals(expected, names((Iterator) readXml(out.toString())));

        // Parsing the same output with a namespace-aware DOM checks the wire form directly. The
        // root must be named by the member and typed with TYPE.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.toString().getBytes("UTF-8")))
            .getDocumentElement();
        assertEquals(new QName("urn:msg", "entries"), new QName(root.getNamespaceURI(), root.getLocalName()));
        // xsi:type holds prefix:local, so the prefix is split off and resolved against the root's
        // namespace declarations before comparing with TYPE.
        String[] type = root.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type").split(":");
        assertEquals(TYPE, new QName(root.lookupNamespaceURI(type[0]), type[1]));
    }

    @Test
    public void malformedInputIsAProcessingError() throws Exception {
        // principals is never closed before </entries>, so the markup is unbalanced and both
        // readers must report MessageProcessingException.
        String xml = "<entries><principals><item>a</item></entries>";
        try {
            readEncoded(xml);
            fail();
        } catch (MessageProcessingException expected) {
        }
        try {
            readXml(xml);
            fail();
        } catch (MessageProcessingException expected) {
        }
    }

    @Test
    public void grabReferencesRegistersTheEntriesUnderTheMemberType() throws Exception {
        SchemaContext context = new SchemaContext(SCHEMA);
        Object entries = UpdateablePolicy.getUpdateablePolicy().getPrincipalEntries(PERM);
        // grabReferences must record the entries object in the context under the member's type
        // TYPE.
        new PrincipalEntriesSerializer().grabReferences(entries, context, null);
        assertEquals(TYPE, context.getReferenceType(entries));
    }
}
