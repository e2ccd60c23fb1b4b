/*
 * Turns a package deployment descriptor stream into a DeploymentDescriptor. build parses the
 * document and rejects it unless the root is a package element in NAMESPACE with non-empty name
 * and targetNamespace; it then records the recognised direct children. Instances come only from
 * createBuilder, which sets up the namespace-aware parser that build relies on for its namespace
 * and local-name checks. The one DocumentBuilder is reused for every build, and DocumentBuilder is
 * not thread-safe.
 */
package org.ixretia.wasp.dd;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads deployment descriptors: a root element "package" in the package namespace with the
 * attributes name and targetNamespace, and the child elements service-instance (name),
 * service-endpoint (name, wsdlURI), transport (name) and module (name).
 */
public class Builder {

    public static final String NAMESPACE = "http://ixretia.com/wasp/package/1.0";

    private final DocumentBuilder parser;

    private Builder(DocumentBuilder parser) {
        this.parser = parser;
    }

    public static Builder createBuilder() throws DeploymentException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without this, getNamespaceURI and getLocalName return null, so every descriptor would
        // fail the root check.
        factory.setNamespaceAware(true);
        try {
            return new Builder(factory.newDocumentBuilder());
        } catch (ParserConfigurationException e) {
            throw new DeploymentException("Unable to create an XML parser: " + e);
        }
    }

    /**
     * Reads a descriptor.
     *
     * @param in the descriptor's content
     * @param location the descriptor's URL
     */
    public DeploymentDescriptor build(InputStream in, String location) throws DeploymentException, IOException {
        Element root;
        try {
            // Only parse errors are wrapped; an IOException from reading the stream passes out
            // unchanged.
            root = parser.parse(in).getDocumentElement();
        } catch (SAXException e) {
            throw new DeploymentException("Malformed deployment descriptor " + location + ": " + e.getMessage());
        }
        // getAttribute returns an empty string for a missing attribute, so the length checks below
        // catch both missing and empty values.
        String name = root.getAttribute("name");
        String targetNamespace = root.getAttribute("targetNamespace");
        if (!NAMESPACE.equals(root.getNamespaceURI()) || !"package".equals(root.getLocalName())
            || name.length() == 0 || targetNamespace.length() == 0) {
            throw new DeploymentException("Not a package descriptor with name and targetNamespace: " + location);
        }
        DeploymentDescriptor dd = new DeploymentDescriptor(name, targetNamespace, location);
        // Only direct children are visited, matched by local name without a namespace check; text
        // nodes and unknown elements are skipped.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element child = (Element) node;
            String childName = child.getAttribute("name");
            if ("service-instance".equals(child.getLocalName())) {
                // A repeated name replaces the earlier entry but, in a LinkedHashMap, keeps the
                // first entry's position.
                dd.getServiceInstances().put(childName, new ServiceInstance(childName));
            } else if ("service-endpoint".equals(child.getLocalName())) {
                dd.getServiceEndpoints().put(childName, new ServiceEndpoint(childName, child.getAttribute("wsdlURI")));
            } else if ("transport".equals(child.getLocalName())) {
                dd.getTransports().add(childName);
            } else if ("module".equals(child.getLocalName())) {
                dd.getModules().add(childName);
            }
        }
        return dd;
    }
}
