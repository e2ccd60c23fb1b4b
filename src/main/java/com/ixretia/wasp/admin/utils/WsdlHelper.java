package com.ixretia.wasp.admin.utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.util.RuntimeWrappedException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads WSDL 1.1 documents.
 */
public class WsdlHelper {

    private static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";

    /**
     * Returns every operation of the port types of the WSDL document, named in its target
     * namespace. The document is read afresh, without URL caching.
     *
     * @param context not used; may be null
     * @param location the URL of the WSDL document
     */
    public static QName[] getWsdlOperations(Object context, String location) {
        try {
            URLConnection connection = new URL(location).openConnection();
            // Every call fetches the document again.
            connection.setUseCaches(false);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getElementsByTagNameNS and getLocalName would find no
            // elements and the result would be empty.
            factory.setNamespaceAware(true);
            Element definitions;
            InputStream in = connection.getInputStream();
            try {
                definitions = factory.newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
            // A missing targetNamespace attribute gives operations with no namespace.
            String targetNamespace = definitions.getAttribute("targetNamespace");
            List result = new ArrayList();
            NodeList portTypes = definitions.getElementsByTagNameNS(WSDL_NAMESPACE, "portType");
            for (int i = 0; i < portTypes.getLength(); i++) {
                // Only direct children of each portType are read, and only by local name.
                // Operations come from all port types, and duplicates are kept.
                for (Node op = portTypes.item(i).getFirstChild(); op != null; op = op.getNextSibling()) {
                    if (op instanceof Element && "operation".equals(op.getLocalName())) {
                        result.add(new QName(targetNamespace, ((Element) op).getAttribute("name")));
                    }
                }
            }
            return (QName[]) result.toArray(new QName[0]);
        } catch (Exception e) {
            throw new RuntimeWrappedException("Unable to read WSDL operations from " + location, e);
        }
    }
}
