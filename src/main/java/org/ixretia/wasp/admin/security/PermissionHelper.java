/*
 * Builds the target-name strings of package, service and method permissions; every id except the
 * method id starts with the package context.
 */
package org.ixretia.wasp.admin.security;

import com.ixretia.wasp.dd.DescriptorConverter;

import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;

/**
 * Builds the target names of the permissions on packages, their services and methods.
 */
public class PermissionHelper {

    public static String getPackageId(Package pckg) {
        return DescriptorConverter.encodeName(pckg.context, pckg.targetNamespace, pckg.name);
    }

    public static String getServiceInstanceId(String packageContext, ServiceInstance serviceInstance) {
        // For context "/dp1" and instance "si" this gives "/dp1/instance/si".
        return packageContext + "/instance/" + serviceInstance.getName();
    }

    public static String getServiceEndpointId(String packageContext, ServiceEndpoint serviceEndpoint) {
        return packageContext + "/endpoint/" + serviceEndpoint.getName();
    }

    public static String getMethodId(String namespace, String localPart) {
        // For namespace "urn:ws" and local part "opB" this gives "{urn:ws}opB".
        return "{" + namespace + "}" + localPart;
    }
}
