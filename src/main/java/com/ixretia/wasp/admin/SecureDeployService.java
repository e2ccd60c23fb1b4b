package com.ixretia.wasp.admin;

import com.idoox.debug.Category;
import com.ixretia.security.permutil.PermissionAdder;
import com.ixretia.security.permutil.PermissionProcessor;
import com.ixretia.security.permutil.RecursivePermissionRemover;
import com.ixretia.wasp.admin.utils.WsdlHelper;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;

import org.idoox.security.WASPPrincipal;
import org.idoox.wasp.WaspSecurity;
import org.idoox.wasp.types.MessageAttachment;
import org.ixretia.security.perm.DelegatePackagePermission;
import org.ixretia.security.perm.DelegateServiceEndpointPermission;
import org.ixretia.security.perm.DelegateServiceInstancePermission;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.perm.WASPUndeployPermission;
import org.ixretia.security.perm.WSBManagePermission;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.security.perm.WSMonitoringPermission;
import org.ixretia.security.perm.WSSecurityMechsPermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.security.PermissionHelper;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;

/**
 * Secured version of the package deployment service.
 */
public class SecureDeployService extends DeployServiceImpl {

    /**
     * The category name is that of the parent implementation, so both classes log under the same
     * category.
     */
    private static final Category cat = Category.getCategory(
        "com.ixretia.wasp.admin.DeployServiceImpl");

    private static final Permission ADMIN_PERM = new AllPermission();

    /**
     * Get package information for given package.
     *
     * @param pckg the package
     * @return information about the package
     */
    public PackageInfo getPackage(org.ixretia.wasp.admin.Package pckg) {
        checkAccess(new WASPGetPermission(encodePackageName(pckg)));

        return super.getPackage(pckg);
    }

    /**
     * Find a package by name and namespace.
     * @param targetNamespace the package namespace
     * @param name the package name
     * @param context the package context
     * @return information about the package
     */
    public PackageInfo findPackage(String targetNamespace, String name,
                                   String context) {
        checkAccess(new WASPGetPermission(
            DescriptorConverter.encodeName(context, targetNamespace, name)));

        return super.findPackage(targetNamespace, name, context);
    }

    /**
     * Get the package DD for given package.
     *
     * @param pckg the package
     * @param attach the returned data
     * @throws PackageException if any exception is thrown
     */
    public void getPackageDD(org.ixretia.wasp.admin.Package pckg,
                             MessageAttachment attach) throws PackageException {
        checkAccess(new WASPGetPermission(encodePackageName(pckg)));

        // This overload always returns the descriptor in the package 1.0 namespace.
        super.getPackageDD(pckg, attach, Builder.NAMESPACE);
    }

    /**
     * Get the package DD for given package in specified namespace.
     * @param pckg the package
     * @param attach the returned data
     * @param namespace the desired namespace of returned DD
     * @throws PackageException if any exception is thrown
     */
    public void getPackageDD(org.ixretia.wasp.admin.Package pckg,
        MessageAttachment attach, String namespace) throws PackageException {
        checkAccess(new WASPGetPermission(encodePackageName(pckg)));

        super.getPackageDD(pckg, attach, namespace);
    }

    /**
     * Deploy a new package with given context and package JAR.
     *
     * @param context the package context
     * @param disabled only deploy without enabling
     * @param jar the package JAR
     * @return the new package
     * @throws PackageException if any exception is thrown
     */
    public org.ixretia.wasp.admin.Package deployPackage(
        String context, boolean disabled,
        MessageAttachment jar) throws PackageException {
        return internalDeploy(context, disabled, jar, false, false);
    }

    /**
     * Deploy a new package with given context and package JAR.
     *
     * @param context the package context
     * @param disabled only deploy without enabling
     * @param classLoader ignored
     * @param jar the package JAR
     * @return the new package
     * @throws PackageException if any exception is thrown
     */
    public org.ixretia.wasp.admin.Package deployPackage(
        String context,
        String classLoader, boolean disabled,
        org.idoox.wasp.MessageAttachment jar) throws PackageException {
        // The classLoader argument is ignored and the call is delegated to the shorter overload.
        return deployPackage(context, disabled, jar);
    }

    private org.ixretia.wasp.admin.Package internalDeploy(
        String context, boolean disabled, MessageAttachment messageJar,
        boolean force, boolean isRedeploy) throws PackageException {
        // A missing attachment yields null rather than an exception; callers must handle a null
        // package.
        if (messageJar == null)
        {
            return null;
        }

        Permission dp = null;
        File jarFile = null;
        FileOutputStream toStream = null;
        try {
            // transfer jar file to filesystem
            jarFile = File.createTempFile("wasp_install_", ".jar");
            // deleteOnExit is a fallback; the finally block deletes the temporary file as soon as
            // the call ends, whatever the outcome.
            jarFile.deleteOnExit();
            toStream = new FileOutputStream(jarFile);

            byte [] buffer = new byte[1000];
            int read;
            // The loop stops on the first read that returns 0 or less, so end of stream (-1) ends
            // the copy. Each loop turn calls getData() again and reads from what it returns.
            while ((read = messageJar.getData().read(buffer)) > 0)
            {
                toStream.write(buffer, 0, read);
            }

            // The stream is closed and cleared before the JAR is parsed, so the descriptor is read
            // from a fully flushed file and the finally block does not close it a second time.
            toStream.close();
            toStream = null;

            // get deployment descriptor
            Builder b = Builder.createBuilder();
            DeploymentDescriptor dd =
                PackageHelper.getDeploymentDescriptorFromJar(b, jarFile);

            org.ixretia.wasp.admin.Package pckg =
                new org.ixretia.wasp.admin.Package(context,
                                                    dd.getTargetNamespace(), dd.getName());

            // calculate needed permission
            int mask = 0;
            mask |= dd.getTransports().size() > 0 ? 1 : 0;
            mask |= dd.getModules().size() > 0 ? 2 : 0;

            // The deploy permission mask swaps the two low bits: a package carrying transports
            // only (computed 1) becomes 2, modules only (2) becomes 1, both stay 3, and neither
            // gives 0. Keep the swap in step with the bit meaning WASPDeployPermission expects.
            switch (mask) {
            case 1:
                mask = 2;
                break;
            case 2:
                mask = 1;
                break;
            case 3:
                mask = 3;
                break;
            default:
                mask = 0;
            }

            dp = new WASPDeployPermission(mask);

            // check deploy permission
            boolean isRealRedeploy = super.getPackage(pckg) != null;

            // Deploy permission is always checked; undeploy permission on the existing package is
            // checked in addition only when this call would replace one.
            checkAccess(dp);
            if (isRealRedeploy) {
                Permission up = new WASPUndeployPermission(encodePackageName(pckg));

                checkAccess(up);
            }
            org.ixretia.wasp.admin.Package result;
            if (isRedeploy)
            {
                // The force flag reaches only the reinstall path; a plain deploy never passes it.
                result =  getPackageRepository().reinstallPackage(context, disabled, jarFile, force);
                // A reinstall over an existing package keeps the permissions already granted for
                // it; only when nothing was there before are the owner permissions added.
                if (!isRealRedeploy) { deployPackageAddPerms(result); }
                return result;
            }
            else
            {
                result = getPackageRepository().installPackage(context, disabled, jarFile);
                deployPackageAddPerms(result);
                return result;
            }
        }
        catch (DeploymentException e)
        {
            // Both catch blocks wrap the cause into the message text only; the original exception
            // is not chained.
            throw new PackageException("Unable to create a new deployment "+
                                       "descriptor builder, nested exception:\n" + e);
        }
        catch (IOException e)
        {
            throw new PackageException("Unable to create a new deployment "+
                                       "descriptor builder, nested exception:\n" + e);
        }
        finally {
            // Cleanup failures are swallowed so they never hide the result or the exception of the
            // deploy itself.
            try {
                if (toStream != null) {
                    toStream.close();
                }
            } catch (Exception e) {
            }
            try {
                if (jarFile != null) {
                    jarFile.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Undeploy a package.
     *
     * @param pckg the package to be undeployed
     * @throws PackageException if any exception is thrown
     */
    public void undeployPackage(org.ixretia.wasp.admin.Package pckg,
                                boolean force) throws PackageException {
        Permission perm = new WASPUndeployPermission(encodePackageName(pckg));

        checkAccess(perm);

        // Removals are only collected into a cache here, while the package and its descriptor
        // still exist so every permission target can still be resolved.
        RecursivePermissionRemover remover = new RecursivePermissionRemover();
        remover.cacheActions(new LinkedList<Object>());
        processPackagePerms(pckg, remover);

        // The cached removals are applied only after super.undeployPackage returns; if undeploy
        // throws, the policy is left unchanged.
        super.undeployPackage(pckg, force);

        final UpdateablePolicy updateablePolicy = UpdateablePolicy.getUpdateablePolicy();
        remover.processCache(updateablePolicy, null);
        updateablePolicy.refresh();
    }

    /**
     * Redeploy a package.
     *
     * @param context the package context
     * @param disabled only deploy without enabling
     * @param messageJar the package JAR
     * @throws PackageException if any exception is thrown
     */
    public org.ixretia.wasp.admin.Package redeployPackage(
        String context, boolean disabled, MessageAttachment messageJar, boolean force)
        throws PackageException {
        return internalDeploy(context, disabled, messageJar, force, true);
    }

    /**
     * Get a package.
     *
     * @param pckg the package
     * @param attach  the package to be obtained
     * @throws PackageException if any exception is thrown
     */
    public void getPackage(org.ixretia.wasp.admin.Package pckg,
                           MessageAttachment attach) throws PackageException {
        checkAccess(new WASPGetPermission(encodePackageName(pckg)));

        super.getPackage(pckg, attach);
    }

    /**
     * Get current principal: the first WASPPrincipal among the invoker
     * principals, or null if there is none.
     */
    protected WASPPrincipal getCurrentPrincipal() {
        // Principals are scanned in iterator order, and the first WASPPrincipal wins; other
        // principal types are ignored.
        Iterator it = WaspSecurity.getInvokerPrincipals();
        if (it == null) {
            return null;
        }
        Principal principal;
        for (;it.hasNext();) {
            principal = (Principal) it.next();
            if (principal instanceof WASPPrincipal) {
                return (WASPPrincipal) principal;
            }
        }
        return null;
    }

    /**
     * Grant the current principal the permissions for a newly deployed package.
     */
    protected void deployPackageAddPerms(org.ixretia.wasp.admin.Package pckg) throws PackageException {
        processPackagePerms(pckg, new PermissionAdder());
    }

    /**
     * Process the package level permissions.
     */
    protected void addPackagePermissions(
        org.ixretia.wasp.admin.Package pckg, PermissionProcessor processor, UpdateablePolicy policy,
        Principal principal) {
        String pckgName = PermissionHelper.getPackageId(pckg);
        processor.process(policy, null, principal,
                new WASPGetPermission(pckgName));
        processor.process(policy, null, principal,
                new WASPUndeployPermission(pckgName));
        processor.process(policy, null, principal,
                new DelegatePackagePermission(pckgName));

    }

    /**
     * Process the permissions of every service instance.
     */
    protected void addServiceInstancePermissions(
        String packageContext, Collection serviceInstances,
        PermissionProcessor processor, UpdateablePolicy policy,
        Principal principal) {
        // A null or empty collection processes nothing.
        if ((serviceInstances == null) || serviceInstances.size() <= 0) {
            return;
        }
        Iterator iterator = serviceInstances.iterator();
        ServiceInstance ddServiceInstance;
        String id;
        while (iterator.hasNext()) {
            ddServiceInstance = (ServiceInstance) iterator.next();
            id = PermissionHelper.getServiceInstanceId(packageContext,
                ddServiceInstance);
            // The same fixed action values are applied for every instance: config 3 and state 31.
            processor.process(policy, null, principal,
                new WSConfigPermission(id, 3));
            processor.process(policy, null, principal,
                new WSStatePermission(id, 31));
            processor.process(policy, null, principal,
                    new DelegateServiceInstancePermission(id));

        }
    }

    /**
     * Process the permissions of every service endpoint and its methods.
     */
    protected void addServiceBindingsPermissions(
        DeploymentDescriptor dd, String packageContext,
        Collection serviceBindings, PermissionProcessor processor,
        UpdateablePolicy policy, Principal principal) {
        if ((serviceBindings == null) || serviceBindings.size() == 0) { return; }

        Iterator iterator = serviceBindings.iterator();
        ServiceEndpoint ddService;
        String bindingId;
        while (iterator.hasNext()) {
            ddService = (ServiceEndpoint) iterator.next();
            bindingId = PermissionHelper.getServiceEndpointId(
                packageContext, ddService);
            // Each endpoint receives config 3, monitoring 15 and security mechanisms 3, plus ACL,
            // management and delegate permissions; after that, invoke permission is granted per
            // WSDL operation.
            processor.process(policy, null, principal,
                new WSConfigPermission(bindingId, 3));
            processor.process(policy, null, principal,
                new WSMonitoringPermission(bindingId, 15));
            processor.process(policy, null, principal,
                new WSManageACLPermission(bindingId));
            processor.process(policy, null, principal,
                new WSBManagePermission(bindingId));
            processor.process(policy, null, principal,
                    new WSSecurityMechsPermission(bindingId, 3));
            processor.process(policy, null, principal,
                    new DelegateServiceEndpointPermission(bindingId));
            // A failure while reading the WSDL operations is logged and skipped, so the other
            // endpoints and the endpoint-level permissions already processed are kept.
            try {
                QName[] ops = getWsdlOperations(dd, ddService);
                addMethodsPermissions(bindingId, ops, processor, policy,
                        principal);
            } catch (Throwable e) {
                cat.error("Unable to set permission for methods: (context="
                    + packageContext + " serviceBinding=" + bindingId + ")", e);
            }
        }
    }

    /**
     * Process the invoke permission of every given operation.
     */
    protected void addMethodsPermissions(
        String bindingId, QName[] ops, PermissionProcessor processor,
        UpdateablePolicy policy, Principal principal) {
        String methodId;
        QName op;
        // ops must not be null; an empty array grants no invoke permissions.
        for (int o = 0; o < ops.length; o++) {
            op = ops[o];
            methodId = PermissionHelper.getMethodId(op.getNamespaceURI(),
                op.getLocalPart());
            processor.process(policy, null, principal,
                new WSInvokePermission(bindingId, methodId));
        }
    }

    /**
     * Get the operations from the WSDL of given service endpoint.
     */
    protected QName[] getWsdlOperations(
        DeploymentDescriptor dd, ServiceEndpoint ddService) {
        String ddLocation = dd.getLocation();
        // strip the descriptor path to get the package root
        int i = ddLocation.length();
        // The package root is found by cutting the length of "WASP-INF/package.xml" off the end of
        // the descriptor location; for ".../pkg/WASP-INF/package.xml" this leaves ".../pkg/". This
        // assumes the location ends with exactly that path.
        int j = PackageHelper.DESCRIPTOR.length();
        String wsdlLocation = ddLocation.substring(0, i - j) +
            "WASP-INF/wsdl" + "/" + ddService.getWsdlURI();
        return WsdlHelper.getWsdlOperations(null, wsdlLocation);
    }

    /**
     * Process all permissions of given package for the current principal.
     */
    protected void processPackagePerms(org.ixretia.wasp.admin.Package pckg,
        PermissionProcessor processor) throws PackageException {
        if (pckg == null) {
            return;
        }

        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        Principal principal = getCurrentPrincipal();

        // Without a WASPPrincipal among the invokers, or without an updatable policy, no
        // permissions are added or removed and the policy is not refreshed.
        if (principal == null) {
            return;
        }

        if ((policy == null) || !policy.isUpdatable()) {
            return;
        }

        // an admin needs no additional permissions granted
        final PermissionCollection perms =
            policy.getPrincipalPermissions(null, principal);

        // An administrator (holding AllPermission) is granted nothing extra, but removals still
        // run for them so that stale grants are cleaned up on undeploy.
        if (perms.implies(ADMIN_PERM) &&
                processor instanceof PermissionAdder) { return; }

        addPackagePermissions(pckg, processor, policy, principal);

        PackageInfo info = super.getPackage(pckg);
        String packageContext;
        if (info != null) {
            // When package info exists but has no pckg, the context is null; otherwise the context
            // of the given package is used.
            packageContext = info.pckg == null ? null : pckg.context;
        } else {
            packageContext = pckg.context;
        }

        // process permissions for every service instance & binding
        DeploymentDescriptor dd =
            getPackageRepository().getPackageDDAsObject(pckg);
        if (dd == null) {
            cat.warn("Unable to get deployment descriptor for package: " + pckg);
        } else {
            Map serviceInstancesMap = dd.getServiceInstances();
            // Endpoint permissions are processed only when the descriptor has a service instance
            // map; a null instance map skips endpoints too.
            if (serviceInstancesMap != null) {
                Collection serviceInstances = serviceInstancesMap.values();
                addServiceInstancePermissions(packageContext, serviceInstances,
                    processor, policy, principal);

                Map servicesMap = dd.getServiceEndpoints();
                if (servicesMap != null) {
                    Collection services = servicesMap.values();
                    addServiceBindingsPermissions(dd, packageContext, services,
                        processor, policy, principal);
                }
            }
        }
        // The refresh runs once after all grants or removals, not once per permission.
        policy.refresh();
    }

    /**
     * Check the necessary permission.
     */
    protected void checkAccess(Permission perm) {
        WaspSecurity.checkPermission(perm);
    }

}
