package org.ixretia.wasp.admin;

/**
 * Identifies a deployed package: the context it is deployed under, and its target namespace and
 * name from its deployment descriptor.
 */
public class Package {

    /**
     * Files that use this class import it by name, because its simple name matches
     * java.lang.Package.
     */
    public String context;
    public String targetNamespace;
    public String name;

    /**
     * Every field is public and unchecked, so any may be null; toString then prints "null" for it.
     */
    public Package(String context, String targetNamespace, String name) {
        this.context = context;
        this.targetNamespace = targetNamespace;
        this.name = name;
    }

    public String toString() {
        return "Package[context=" + context + ", targetNamespace=" + targetNamespace + ", name=" + name + "]";
    }
}
