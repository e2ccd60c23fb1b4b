/*
 * Exercises SecureDeployService against the installed policy. Each test logs a caller in through
 * Callers, deploys a package jar built in memory, and checks both the returned values and which
 * permissions the policy then holds. Contexts and principal names differ per test because the
 * policy is shared and grants persist between tests. The expected grants show deployment giving
 * the deployer rights on the package, its service instance, its endpoints and each WSDL operation,
 * and undeployment taking them from everyone.
 */
package com.ixretia.wasp.admin;

import static com.ixretia.wasp.admin.security.Callers.grant;
import static com.ixretia.wasp.admin.security.Callers.holds;
import static com.ixretia.wasp.admin.security.Callers.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.Permission;
import java.util.Collections;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import com.ixretia.wasp.admin.security.PolicyManagementImpl;

import org.idoox.security.WASPPrincipal;
import org.idoox.wasp.types.MessageAttachment;
import org.ixretia.security.perm.*;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.junit.Test;

public class SecureDeployServiceTest {

    /**
     * Declares instance si, transport tr, and endpoints ep1 and ep2, whose WSDL files a.wsdl and
     * b.wsdl the jar places under WASP-INF/wsdl/.
     */
    private static final String DD = "<package xmlns='http://ixretia.com/wasp/package/1.0' name='Sample'"
        + " targetNamespace='urn:sample'><service-instance name='si'/><transport name='tr'/>"
        + "<service-endpoint name='ep1' wsdlURI='a.wsdl'/><service-endpoint name='ep2' wsdlURI='b.wsdl'/></package>";

    private final SecureDeployService service = new SecureDeployService();

    /**
     * Puts the given operations in one portType; its target namespace urn:ws is what the {urn:ws}
     * method ids in granted use.
     */
    private static String wsdl(String ops) {
        return "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' targetNamespace='urn:ws'><portType name='P'>"
            + ops + "</portType></definitions>";
    }

    /**
     * opA names the first operation of a.wsdl, so tests can deploy jars whose operation sets
     * differ.
     */
    private static byte[] jar(String descriptor, String opA) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream out = new JarOutputStream(bytes);
        String[][] entries = {
            {"WASP-INF/package.xml", descriptor},
            {"WASP-INF/wsdl/a.wsdl", wsdl("<operation name='" + opA + "'/><operation name='opB'/>")},
            {"WASP-INF/wsdl/b.wsdl", wsdl("<operation name='opC'/>")},
        };
        // A null descriptor starts the loop at index 1, leaving package.xml out of the jar.
        for (int i = descriptor == null ? 1 : 0; i < entries.length; i++) {
            out.putNextEntry(new ZipEntry(entries[i][0]));
            out.write(entries[i][1].getBytes("UTF-8"));
        }
        out.close();
        return bytes.toByteArray();
    }

    private static MessageAttachment attachment(byte[] data) {
        return new MessageAttachment(new ByteArrayInputStream(data));
    }

    /**
     * Lists the fifteen grants a deployer is expected to hold for context ctx. Index 0 is the get
     * permission on the package, and index 14 is the invoke permission on opC of ep2, the only
     * grant listed for ep2.
     */
    private static Permission[] granted(String ctx, String opA) {
        String pkg = ctx + "/{urn:sample}Sample";
        String si = ctx + "/instance/si";
        String ep = ctx + "/endpoint/ep1";
        return new Permission[] {
            new WASPGetPermission(pkg), new WASPUndeployPermission(pkg), new DelegatePackagePermission(pkg),
            new WSConfigPermission(si, 3), new WSStatePermission(si, 31), new DelegateServiceInstancePermission(si),
            new WSConfigPermission(ep, 3), new WSMonitoringPermission(ep, 15), new WSManageACLPermission(ep),
            new WSBManagePermission(ep), new WSSecurityMechsPermission(ep, 3), new DelegateServiceEndpointPermission(ep),
            new WSInvokePermission(ep, "{urn:ws}" + opA), new WSInvokePermission(ep, "{urn:ws}opB"),
            new WSInvokePermission(ctx + "/endpoint/ep2", "{urn:ws}opC"),
        };
    }

    @Test
    public void deployGrantsTheDeployerThePackagePermissions() throws Exception {
        grant("dp-deployer", new WASPDeployPermission(2));
        login("dp-deployer");
        // The overload without an attachment returns null rather than deploying.
        assertNull(service.deployPackage("/dp1", false, null));
        // The four-argument overload takes the other MessageAttachment type and a null second
        // argument.
        Package p = service.deployPackage("/dp1", null, false, new org.idoox.wasp.MessageAttachment(
            new ByteArrayInputStream(jar(DD, "opA"))));
        assertEquals("Sample", p.name);
        Permission[] perms = granted("/dp1", "opA");
        for (int i = 0; i < perms.length; i++) {
            // Each permission's text is the failure message, naming which grant is missing.
            assertTrue(perms[i].toString(), holds("dp-deployer", perms[i]));
        }
    }

    @Test
    public void administratorDeploysAndIsGrantedNothing() throws Exception {
        grant("dp-admin", new AllPermission());
        login("dp-admin");
        service.deployPackage("/dp2", false, attachment(jar(DD, "opA")));
        // The administrator's principal is expected to hold only its own AllPermission afterwards,
        // so deploy granted it nothing.
        assertEquals(1, Collections.list(UpdateablePolicy.getUpdateablePolicy()
            .getPrincipalPermissions(null, new WASPPrincipal("dp-admin"), false).elements()).size());
    }

    @Test
    public void deployIsRefusedWithoutTheMaskBitsOrADescriptor() throws Exception {
        // The deploy permission with mask 1 is expected to be refused, and the refused package
        // must not be stored.
        grant("dp-modules", new WASPDeployPermission(1));
        login("dp-modules");
        try {
            service.deployPackage("/dp3", false, attachment(jar(DD, "opA")));
            fail();
        } catch (AccessControlException expected) {
        }
        assertNull(service.getPackageRepository().getPackageDDAsObject(new Package("/dp3", "urn:sample", "Sample")));
        try {
            // The same caller gets PackageException for a jar without a descriptor, so the
            // descriptor check comes before the mask check.
            service.deployPackage("/dp3", false, attachment(jar(null, "opA")));
            fail();
        } catch (PackageException expected) {
        }
    }

    @Test
    public void redeployKeepsDelegatedGrantsAndNeedsUndeployPermission() throws Exception {
        grant("dp-re", new WASPDeployPermission());
        login("dp-re");
        service.deployPackage("/dp4", false, attachment(jar(DD, "opA")));
        // Another principal is given the package get permission through PolicyManagementImpl; that
        // grant must survive the redeploy.
        new PolicyManagementImpl().addPermission(null, new WASPPrincipal("dp-re-friend"), granted("/dp4", "opA")[0]);
        try {
            // Redeploying the unchanged jar is expected to fail, while the jar whose first
            // operation is opX succeeds.
            service.redeployPackage("/dp4", false, attachment(jar(DD, "opA")), false);
            fail();
        } catch (PackageException expected) {
        }
        service.redeployPackage("/dp4", false, attachment(jar(DD, "opX")), false);
        assertTrue(holds("dp-re-friend", granted("/dp4", "opA")[0]));
        // After redeploy the stored descriptor is read from inside the jar, so its URL uses the
        // jar: scheme.
        assertTrue(service.getPackageRepository().getPackageDDAsObject(new Package("/dp4", "urn:sample", "Sample"))
            .getLocation().startsWith("jar:"));

        grant("dp-re-other", new WASPDeployPermission());
        login("dp-re-other");
        try {
            // A second deployer holds no undeploy right on this package and is refused.
            service.redeployPackage("/dp4", false, attachment(jar(DD, "opA")), true);
            fail();
        } catch (AccessControlException expected) {
        }
    }

    @Test
    public void looksUpAndFetchesWithGetPermission() throws Exception {
        grant("dp-get", new WASPDeployPermission());
        login("dp-get");
        byte[] jar = jar(DD, "opA");
        // Deploying with true marks the package disabled.
        Package p = service.deployPackage("/dp5", true, attachment(jar));
        assertTrue(service.getPackage(p).disabled);
        assertEquals("/dp5", service.findPackage("urn:sample", "Sample", "/dp5").pckg.context);
        MessageAttachment dd = new MessageAttachment();
        service.getPackageDD(p, dd);
        // The descriptor is expected byte for byte; InputStream.readAllBytes needs Java 9 or
        // later.
        assertArrayEquals(DD.getBytes("UTF-8"), dd.getData().readAllBytes());
        try {
            // Asking with a namespace other than the descriptor's urn:sample fails.
            service.getPackageDD(p, dd, "urn:other");
            fail();
        } catch (PackageException expected) {
        }
        MessageAttachment bytes = new MessageAttachment();
        service.getPackage(p, bytes);
        // getPackage with an attachment hands back the exact jar bytes that were deployed.
        assertArrayEquals(jar, bytes.getData().readAllBytes());

        // A caller without the get permission cannot even look the package up.
        login("dp-get-stranger");
        try {
            service.findPackage("urn:sample", "Sample", "/dp5");
            fail();
        } catch (AccessControlException expected) {
        }
    }

    @Test
    public void undeployRemovesThePackageAndEveryonesPermissions() throws Exception {
        grant("dp-un", new WASPDeployPermission());
        login("dp-un");
        Package p = service.deployPackage("/dp6", false, attachment(jar(DD, "opA")));
        Permission[] perms = granted("/dp6", "opA");
        // The friend receives perms[14], invoke on opC of ep2, which undeploy must also remove.
        new PolicyManagementImpl().addPermission(null, new WASPPrincipal("dp-un-friend"), perms[14]);
        login("dp-un-stranger");
        try {
            service.undeployPackage(p, false);
            fail();
        } catch (AccessControlException expected) {
        }
        login("dp-un");
        service.undeployPackage(p, false);
        assertNull(service.getPackageRepository().getPackageDDAsObject(p));
        assertFalse(holds("dp-un-friend", perms[14]));
        for (int i = 0; i < perms.length; i++) {
            assertFalse(perms[i].toString(), holds("dp-un", perms[i]));
        }
    }
}
