/*
 * Sets up an in-memory policy that grants all permissions to "admin" and the deploy permission to
 * "deployer", then builds the deploy, user-store and policy-management services directly. Before
 * each step, login sets the thread's caller, so the order matters: the package is deployed as
 * deployer, while the user store is changed and the holders of the package's get permission are
 * read as admin. Results go to standard output, the last one as the XML that
 * XMLPrincipalEntriesSerializer writes into a StringWriter.
 */
package com.ixretia.wasp.example;

import com.ixretia.wasp.admin.SecureDeployService;
import com.ixretia.wasp.admin.security.PStoreServiceImpl;
import com.ixretia.wasp.admin.security.PolicyManagementImpl;
import com.ixretia.wasp.admin.security.PolicyManagementProxy;
import com.ixretia.wasp.admin.security.serialization.XMLPrincipalEntriesSerializer;

import java.io.FileInputStream;
import java.io.StringWriter;
import java.security.AllPermission;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.xml.namespace.QName;

import org.idoox.security.WASPPrincipal;
import org.idoox.security.server.Current;
import org.idoox.security.server.ReceivedCredentials;
import org.idoox.wasp.serialization.SchemaContext;
import org.idoox.wasp.types.MessageAttachment;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.schema.Member;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.security.PermissionHelper;
import org.ixretia.wasp.admin.security.UserStoreProxy;

/**
 * Does the host server's part: installs the grants, creates the services and hands the client
 * proxies those services in place of SOAP proxies, logs the callers in, and uses them all on the
 * package JAR named on the command line.
 */
public class AdminExample {

    public static void main(String[] args) {
        // Exit status 2 marks wrong usage, and 1 marks any failure in run, which is reported by
        // its message only.
        if (args.length != 1) {
            System.err.println("Usage: AdminExample PACKAGE_JAR");
            System.exit(2);
        }
        try {
            run(args[0]);
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Sets the caller of this thread, as the server does for each call it serves.
     */
    private static void login(String name) {
        Subject subject = new Subject();
        subject.getPrincipals().add(new WASPPrincipal(name));
        Current.getInstance().setReceivedCredentials(new ReceivedCredentials(subject));
    }

    private static void run(String jarName) throws Exception {
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        // The code source is null, and AllPermission implies every permission, so admin passes
        // every later check.
        policy.addPermission(null, new WASPPrincipal("admin"), new AllPermission());
        // The no-argument form has mask 3 under the name "deploy", which implies masks 0 to 3, so
        // deployer may deploy packages with modules, transports, both or neither.
        policy.addPermission(null, new WASPPrincipal("deployer"), new WASPDeployPermission());

        SecureDeployService deployService = new SecureDeployService();
        PStoreServiceImpl pstoreService = new PStoreServiceImpl();
        // The store is initialized before UserStoreProxy wraps it below.
        pstoreService.init(null);
        PolicyManagementProxy policyProxy = new PolicyManagementProxy(new PolicyManagementImpl());
        UserStoreProxy userStore = new UserStoreProxy(pstoreService);

        login("deployer");
        Package pckg = deployService.deployPackage("/hello", false, new MessageAttachment(new FileInputStream(jarName)));
        System.out.println("Deployed " + pckg);
        System.out.println("Permissions of deployer:");
        Enumeration perms = policyProxy.getPrincipalPermissions(null, new WASPPrincipal("deployer")).elements();
        while (perms.hasMoreElements()) {
            System.out.println("  " + perms.nextElement());
        }

        // The calls from here on run as admin, which holds AllPermission from the first grant.
        login("admin");
        Map properties = new HashMap();
        properties.put("password", "secret");
        userStore.setUserProperties("alice", properties);
        System.out.println("Users: " + Arrays.asList(userStore.getUserIds()));

        StringWriter out = new StringWriter();
        TokenWriter writer = new TokenWriter(out);
        // Describes the output element "holders" of type PrincipalEntries, with one nested member
        // "principals", for the serializer's schema context.
        Member member = new Member(new QName("urn:example", "holders"), new QName("http://idoox.com/security", "PrincipalEntries"),
            new Member[] {new Member(new QName("urn:example", "principals"), null, null)});
        new XMLPrincipalEntriesSerializer().serialize(writer,
            policyProxy.getPrincipalEntries(new WASPGetPermission(PermissionHelper.getPackageId(pckg))),
            new SchemaContext(member), null);
        // Flushes so that every written token is in out before it is printed.
        writer.flush();
        System.out.println("Holders of the package's get permission: " + out);
    }
}
