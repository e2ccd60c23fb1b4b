package org.ixretia.wasp.dd;

/**
 * A service endpoint declared by a deployment descriptor, with its WSDL file relative to the
 * package's WASP-INF/wsdl/ folder.
 */
public class ServiceEndpoint {

    private final String name;
    private final String wsdlURI;

    /**
     * wsdlURI is "" when the descriptor's element lacks the attribute; it isn't resolved here.
     */
    public ServiceEndpoint(String name, String wsdlURI) {
        this.name = name;
        this.wsdlURI = wsdlURI;
    }

    public String getName() {
        return name;
    }

    public String getWsdlURI() {
        return wsdlURI;
    }
}
