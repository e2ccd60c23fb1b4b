package com.ixretia.wasp.dd;

/**
 * Conversions of deployment descriptor names.
 */
public class DescriptorConverter {

    /**
     * Returns the id of the package of the given name and target namespace deployed under the
     * context, as "context/{targetNamespace}name".
     */
    public static String encodeName(String context, String targetNamespace, String name) {
        // A null part appears as the text "null", so a null context does not throw.
        return context + "/{" + targetNamespace + "}" + name;
    }
}
