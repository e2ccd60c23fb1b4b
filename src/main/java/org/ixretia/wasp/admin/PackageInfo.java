package org.ixretia.wasp.admin;

/**
 * Information about a deployed package.
 */
public class PackageInfo {

    public Package pckg;

    /**
     * Whether the package was deployed without being enabled.
     */
    public boolean disabled;

    /**
     * Keeps the given Package itself, so later changes to its public fields show here.
     */
    public PackageInfo(Package pckg, boolean disabled) {
        this.pckg = pckg;
        this.disabled = disabled;
    }
}
