package com.ixretia.wasp.admin;

import com.ixretia.wasp.dd.DescriptorConverter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * The installed packages. Each is kept as a copy of its JAR in a directory of the repository's
 * own, and its descriptor points into that copy.
 */
public class PackageRepository {

    /**
     * An installed package.
     */
    static class Installed {
        final PackageInfo info;
        final File jar;
        final DeploymentDescriptor dd;

        Installed(PackageInfo info, File jar, DeploymentDescriptor dd) {
            this.info = info;
            this.jar = jar;
            this.dd = dd;
        }
    }

    /**
     * The directory is created on the first install and reused for all later installs on this
     * repository.
     */
    private File directory;

    /**
     * Package id to its Installed.
     */
    private final Map packages = new HashMap();

    /**
     * Installs the package JAR under the context, replacing the package of the same id.
     */
    public synchronized Package installPackage(String context, boolean disabled, File jar)
            throws IOException, DeploymentException {
        if (directory == null) {
            directory = Files.createTempDirectory("wasp_packages_").toFile();
        }
        // Each install gets its own copy, so the package no longer depends on the caller's file.
        // The descriptor location points into this copy.
        File copy = File.createTempFile("package_", ".jar", directory);
        // REPLACE_EXISTING is needed because createTempFile has already created the empty target
        // file.
        Files.copy(jar.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DeploymentDescriptor dd;
        try {
            dd = PackageHelper.getDeploymentDescriptorFromJar(Builder.createBuilder(), copy);
        } catch (DeploymentException e) {
            // An invalid descriptor leaves no copy behind and no entry in the map.
            copy.delete();
            throw e;
        }
        Package pckg = new Package(context, dd.getTargetNamespace(), dd.getName());
        // Installing a package with an existing id replaces it. The old copy is deleted only after
        // the new entry is in the map.
        Installed old = (Installed) packages.put(id(pckg), new Installed(new PackageInfo(pckg, disabled), copy, dd));
        if (old != null) {
            old.jar.delete();
        }
        return pckg;
    }

    /**
     * Installs the package JAR in place of the installed one.
     *
     * @throws PackageException without force, when the JAR is the one installed
     */
    public synchronized Package reinstallPackage(String context, boolean disabled, File jar, boolean force)
            throws IOException, DeploymentException, PackageException {
        // The descriptor is read from the caller's JAR only to find the id the package would
        // replace. installPackage reads it again from the copy.
        DeploymentDescriptor dd = PackageHelper.getDeploymentDescriptorFromJar(Builder.createBuilder(), jar);
        Installed old = get(new Package(context, dd.getTargetNamespace(), dd.getName()));
        // The comparison is byte for byte. With force, or when nothing is installed under the id,
        // the JAR is always installed.
        if (!force && old != null
            && Arrays.equals(Files.readAllBytes(old.jar.toPath()), Files.readAllBytes(jar.toPath()))) {
            throw new PackageException("The package is installed unchanged: " + old.info.pckg);
        }
        // Monitors are reentrant, so the comparison and the install happen under one lock.
        return installPackage(context, disabled, jar);
    }

    /**
     * Returns the descriptor of the installed package, or null.
     */
    public synchronized DeploymentDescriptor getPackageDDAsObject(Package pckg) {
        Installed installed = get(pckg);
        return installed == null ? null : installed.dd;
    }

    /**
     * Returns null when no package has this id.
     */
    synchronized Installed get(Package pckg) {
        return (Installed) packages.get(id(pckg));
    }

    /**
     * Uninstalls the package and deletes its copy; returns null when it is not installed.
     */
    synchronized Installed remove(Package pckg) {
        Installed installed = (Installed) packages.remove(id(pckg));
        if (installed != null) {
            installed.jar.delete();
        }
        return installed;
    }

    /**
     * Must stay equal to DeployServiceImpl.encodePackageName, or the service and the repository
     * would disagree on ids.
     */
    private static String id(Package pckg) {
        return DescriptorConverter.encodeName(pckg.context, pckg.targetNamespace, pckg.name);
    }
}
