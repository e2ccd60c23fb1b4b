package org.ixretia.wasp.dd;

/**
 * A service instance declared by a deployment descriptor.
 */
public class ServiceInstance {

    private final String name;

    /**
     * The name is "" when the descriptor omits it.
     */
    public ServiceInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
