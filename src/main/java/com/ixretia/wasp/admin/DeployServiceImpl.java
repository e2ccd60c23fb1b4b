package com.ixretia.wasp.admin;

import com.ixretia.wasp.dd.DescriptorConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.idoox.wasp.types.MessageAttachment;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.dd.Builder;

/**
 * The package deployment service, without security checks.
 */
public class DeployServiceImpl {

    /**
     * Each service instance has its own repository, so two instances do not see each other's
     * packages.
     */
    private final PackageRepository repository = new PackageRepository();

    protected PackageRepository getPackageRepository() {
        return repository;
    }

    /**
     * Returns the package's id.
     */
    protected String encodePackageName(Package pckg) {
        // This is the same id the repository keys on. For example, context "/hello", namespace
        // "urn:x" and name "p" give "/hello/{urn:x}p".
        return DescriptorConverter.encodeName(pckg.context, pckg.targetNamespace, pckg.name);
    }

    /**
     * Returns information about the package, or null when it is not deployed.
     */
    public PackageInfo getPackage(Package pckg) {
        return info(pckg);
    }

    /**
     * The arguments come in a different order from the Package constructor, which takes context,
     * targetNamespace, name.
     */
    public PackageInfo findPackage(String targetNamespace, String name, String context) {
        return info(new Package(context, targetNamespace, name));
    }

    private PackageInfo info(Package pckg) {
        PackageRepository.Installed installed = repository.get(pckg);
        return installed == null ? null : installed.info;
    }

    /**
     * Sets the package's descriptor in the attachment.
     *
     * @param namespace the namespace the descriptor is wanted in; only its own is offered
     */
    public void getPackageDD(Package pckg, MessageAttachment attach, String namespace) throws PackageException {
        // A null namespace is also rejected, because equals is called on the constant.
        if (!Builder.NAMESPACE.equals(namespace)) {
            throw new PackageException("Descriptors are offered in " + Builder.NAMESPACE + " only, not in " + namespace);
        }
        try {
            // The descriptor is read from the repository's copy of the JAR, not from the file
            // originally deployed.
            attach.setData(new ByteArrayInputStream(PackageHelper.readEntry(installed(pckg).jar, PackageHelper.DESCRIPTOR)));
        } catch (IOException e) {
            throw new PackageException("Unable to read the descriptor of " + pckg + ": " + e);
        }
    }

    /**
     * Sets the package's JAR in the attachment.
     */
    public void getPackage(Package pckg, MessageAttachment attach) throws PackageException {
        try {
            // The whole JAR is loaded into memory.
            attach.setData(new ByteArrayInputStream(Files.readAllBytes(installed(pckg).jar.toPath())));
        } catch (IOException e) {
            throw new PackageException("Unable to read the JAR of " + pckg + ": " + e);
        }
    }

    /**
     * Undeploys the package.
     *
     * @param force whether a package that is not deployed is passed over
     */
    public void undeployPackage(Package pckg, boolean force) throws PackageException {
        // With force, a package that is not deployed is passed over silently. Otherwise the
        // repository has already deleted its copy.
        if (repository.remove(pckg) == null && !force) {
            throw new PackageException("No such package: " + pckg);
        }
    }

    private PackageRepository.Installed installed(Package pckg) throws PackageException {
        PackageRepository.Installed installed = repository.get(pckg);
        if (installed == null) {
            throw new PackageException("No such package: " + pckg);
        }
        return installed;
    }
}
