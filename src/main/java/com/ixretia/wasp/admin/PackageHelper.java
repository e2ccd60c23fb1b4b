package com.ixretia.wasp.admin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Reads package JARs.
 */
public class PackageHelper {

    /**
     * This is the entry path inside the JAR. It is also the suffix of the descriptor's location
     * URL.
     */
    static final String DESCRIPTOR = "WASP-INF/package.xml";

    /**
     * Reads the deployment descriptor of a package JAR; its location is a jar: URL into the file.
     *
     * @throws DeploymentException if the JAR holds no valid descriptor
     */
    public static DeploymentDescriptor getDeploymentDescriptorFromJar(Builder builder, File jar)
            throws IOException, DeploymentException {
        byte[] descriptor = readEntry(jar, DESCRIPTOR);
        if (descriptor == null) {
            throw new DeploymentException("No " + DESCRIPTOR + " in " + jar);
        }
        // The location comes out as, for example, "jar:file:/tmp/p.jar!/WASP-INF/package.xml".
        return builder.build(new ByteArrayInputStream(descriptor), "jar:" + jar.toURI() + "!/" + DESCRIPTOR);
    }

    /**
     * Returns the bytes of a JAR entry, or null when there is no such entry.
     */
    static byte[] readEntry(File jar, String name) throws IOException {
        JarFile jarFile = new JarFile(jar);
        try {
            ZipEntry entry = jarFile.getEntry(name);
            // The bytes are read completely before the finally block closes the JarFile, because
            // the entry's stream cannot be used after close.
            return entry == null ? null : jarFile.getInputStream(entry).readAllBytes();
        } finally {
            jarFile.close();
        }
    }
}
