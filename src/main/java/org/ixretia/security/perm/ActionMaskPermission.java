package org.ixretia.security.perm;

import java.security.Permission;

/**
 * A permission on a named target with an action mask. One permission implies another of its class
 * with the same name when its mask holds all of the other's bits.
 * The default (hash-based) permission collection is kept, so two masks under one name both stay.
 */
public abstract class ActionMaskPermission extends Permission {

    private final int mask;

    protected ActionMaskPermission(String name, int mask) {
        super(name);
        this.mask = mask;
    }

    public boolean implies(Permission p) {
        // The exact class is compared, so two subclasses never imply each other even with the same
        // name and mask.
        if (p == null || p.getClass() != getClass()) {
            return false;
        }
        ActionMaskPermission other = (ActionMaskPermission) p;
        // For example, mask 3 implies masks 0, 1, 2 and 3, while mask 1 does not imply mask 2.
        return getName().equals(other.getName()) && (mask & other.mask) == other.mask;
    }

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ActionMaskPermission other = (ActionMaskPermission) o;
        return getName().equals(other.getName()) && mask == other.mask;
    }

    public int hashCode() {
        // Permissions that are equal share both name and mask, so they get the same hash.
        return getName().hashCode() * 31 + mask;
    }

    /**
     * Returns the action mask as a decimal number.
     */
    public String getActions() {
        return String.valueOf(mask);
    }
}
