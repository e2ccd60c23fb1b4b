/*
 * Presents a PolicyManagement interface as an UpdateablePolicy, so that code written against the
 * policy type can manage the policy that interface exposes. Each management operation is forwarded
 * unchanged to the wrapped PolicyManagement. When a call throws ContextExpiredException, the
 * exception is logged as a warning and the same call is made once more; a second failure
 * propagates to the caller. getPermissions is not supported and refresh does nothing, because this
 * class holds no policy data of its own.
 */
package com.ixretia.wasp.admin.security;

import com.idoox.debug.Category;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.idoox.security.ContextExpiredException;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.PolicyManagement;

/**
 * Proxy implementation of the Policy interface
 */
public class PolicyManagementProxy extends UpdateablePolicy {
    
    /**
     * Receives the warning that is logged before each retry.
     */
    private static final Category cat = Category.getCategory(
        "com.ixretia.wasp.admin.security.PolicyManagementProxy");

    /**
     * The interface that every management call is forwarded to; it is set once in the constructor.
     */
    private PolicyManagement policy;
    
    public PolicyManagementProxy(PolicyManagement soapProxy) {
        // The superclass is given an empty map because no entries are kept here; all data comes
        // from the wrapped interface.
        super(new HashMap());
        policy = soapProxy;
    }

    // for Policy interface

    public void refresh() {  // nothing to refresh
    }

    public PermissionCollection getPermissions(Subject subject, CodeSource codeSource) {
        // Permission evaluation for a Subject is not forwarded; only the management operations
        // are.
        throw new UnsupportedOperationException("This operation is not supported!");
    } 

    // UpdateablePolicy interface; each call is retried once when the context has expired

    public boolean isUpdatable() {
        boolean result;
        try {    
            result = policy.isUpdatable();
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            // The retry sits outside any try block, so a second ContextExpiredException, or any
            // other exception, reaches the caller.
            result = policy.isUpdatable();
        }
        return result;
    }    
    
    public void addPermissions(CodeSource cs, Principal principal, PermissionCollection collection) 
        throws AccessControlException {
        try {   
            policy.addPermissions(cs, principal, collection);
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            // On a retry the whole collection is sent again in a single call.
            policy.addPermissions(cs, principal, collection);
        }    
    }
   
    public boolean addPermission(CodeSource cs, Principal principal, Permission permission)
            throws AccessControlException {
        boolean result;
        try { 
            result = policy.addPermission(cs, principal, permission);
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            result = policy.addPermission(cs, principal, permission);
        }    
        return result;
    }   
    
    public boolean removePermission(CodeSource cs, Principal principal, Permission permission)
        throws AccessControlException {
        boolean result;
        try {    
            // An AccessControlException is neither caught nor retried; only context expiry
            // triggers the second call.
            result = policy.removePermission(cs, principal, permission);
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            result = policy.removePermission(cs, principal, permission);
        }    
        return result;
    }   
    
    
    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal)
            throws AccessControlException {
        PermissionCollection result;
        try {    
            result = policy.getPrincipalPermissions(cs, principal);
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            result = policy.getPrincipalPermissions(cs, principal);
        }    
        return result;
    } 
    
    
    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInheritted)
            throws AccessControlException {
        PermissionCollection result;
        try {    
            // roleInheritted is forwarded as given on both attempts.
            result = policy.getPrincipalPermissions(cs, principal, roleInheritted);
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            result = policy.getPrincipalPermissions(cs, principal, roleInheritted);
        }    
        return result;
    }    
    

    public PrincipalEntries getPrincipalEntries(Permission perm) throws AccessControlException {
        PrincipalEntries result;
        try {    
            // The returned entries object comes straight from the wrapped interface and is not
            // wrapped or copied here.
            result = policy.getPrincipalEntries(perm);
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            result = policy.getPrincipalEntries(perm);
        }    
        return result;
    }    
    

    public PrincipalEntries getPrincipalEntries() throws AccessControlException {
        PrincipalEntries result;
        try {    
            result = policy.getPrincipalEntries();
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            result = policy.getPrincipalEntries();
        }    
        return result;
    }    

    
    public boolean isRoleManager() {
        boolean result;
        try {    
            // Role queries follow the same single-retry pattern as the permission calls.
            result = policy.isRoleManager();
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            result = policy.isRoleManager();
        }    
        return result;
    }    
    
    
    public Iterator getRoleNames() {
        Iterator result;
        try {    
            result = policy.getRoleNames();
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            result = policy.getRoleNames();
        }    
        return result;
    }
    
    
    public boolean addPermissionToRole(String roleName, Permission permission) {
        boolean result;
        try {    
            // No access check is made here before forwarding the role change.
            result =  policy.addPermissionToRole(roleName, permission);
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            result =  policy.addPermissionToRole(roleName, permission);
        }    
        return result;
    }
    
    
    public boolean removePermissionFromRole(String roleName, Permission permission) {
        boolean result;
        try {    
            result = policy.removePermissionFromRole(roleName, permission);
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            result = policy.removePermissionFromRole(roleName, permission);
        }    
        return result;
    }
    
    
    public PermissionCollection getRolePermissions(String roleName)  {
        PermissionCollection result;
        try {    
            // As elsewhere, the result of the retry replaces the failed attempt and is returned as
            // is.
            result = policy.getRolePermissions(roleName);
        } catch (ContextExpiredException e) {
            cat.warn("ContextExpired", e);
            result = policy.getRolePermissions(roleName);
        }    
        return result;
    }    
    
    
}
