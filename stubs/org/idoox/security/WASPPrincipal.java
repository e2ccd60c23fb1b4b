/*
 * Stand-in for the host server runtime, which can't be had: the principal of a server user.
 */
package org.idoox.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user principal, equal to and hashed as any other of the same name.
 */
public class WASPPrincipal implements Principal, Serializable {

    private final String name;

    public WASPPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        if (!(o instanceof WASPPrincipal)) {
            return false;
        }
        String other = ((WASPPrincipal) o).name;
        return name == null ? other == null : name.equals(other);
    }

    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public String toString() {
        return "WASPPrincipal[" + name + "]";
    }
}
