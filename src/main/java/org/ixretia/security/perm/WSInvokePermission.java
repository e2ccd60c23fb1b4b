package org.ixretia.security.perm;

import java.security.Permission;

/**
 * Permission to invoke one method of a service endpoint. The name is the endpoint (binding) id and
 * the action is the method id.
 */
public class WSInvokePermission extends Permission {

    private final String methodId;

    public WSInvokePermission(String bindingId, String methodId) {
        super(bindingId);
        this.methodId = methodId;
    }

    /**
     * Implies only the same method of the same binding.
     */
    public boolean implies(Permission p) {
        // There are no wildcards, so a permission for one method never covers another method of
        // the same binding.
        return equals(p);
    }

    public boolean equals(Object o) {
        if (!(o instanceof WSInvokePermission)) {
            return false;
        }
        WSInvokePermission other = (WSInvokePermission) o;
        return getName().equals(other.getName()) && methodId.equals(other.methodId);
    }

    public int hashCode() {
        // Equal permissions share both binding id and method id, so they get the same hash.
        return getName().hashCode() * 31 + methodId.hashCode();
    }

    public String getActions() {
        return methodId;
    }
}
