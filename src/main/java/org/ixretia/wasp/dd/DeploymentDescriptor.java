package org.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The deployment descriptor of a package (its WASP-INF/package.xml).
 */
public class DeploymentDescriptor {

    private final String name;
    private final String targetNamespace;
    private final String location;
    /**
     * Linked maps iterate in descriptor order. A name seen twice keeps its first position and
     * takes the last value.
     */
    private final Map serviceInstances = new LinkedHashMap();
    private final Map serviceEndpoints = new LinkedHashMap();
    /**
     * Lists keep document order and duplicates.
     */
    private final Collection transports = new ArrayList();
    private final Collection modules = new ArrayList();

    public DeploymentDescriptor(String name, String targetNamespace, String location) {
        this.name = name;
        this.targetNamespace = targetNamespace;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    /**
     * Returns the URL of the descriptor, ending in WASP-INF/package.xml.
     */
    public String getLocation() {
        return location;
    }

    /**
     * Returns the service instances by name.
     */
    public Map getServiceInstances() {
        // This is the live map, not a copy: Builder fills it through this getter, and changes by
        // any caller alter the descriptor.
        return serviceInstances;
    }

    /**
     * Returns the service endpoints by name.
     */
    public Map getServiceEndpoints() {
        return serviceEndpoints;
    }

    /**
     * Returns the names of the transports the package brings.
     */
    public Collection getTransports() {
        return transports;
    }

    /**
     * Returns the names of the modules the package brings.
     */
    public Collection getModules() {
        return modules;
    }
}
