/*
 * Enforces access rules for reading and changing a security policy store, then forwards each
 * request to an UpdateablePolicy that is looked up lazily and cached in a field. Before a write,
 * the caller's principals (from WaspSecurity) are checked for a delegate permission that matches
 * the kind of the target permission. Callers without one, and callers reading another principal's
 * data, fall back to a WaspSecurity permission check that throws AccessControlException when
 * refused. Listing principals needs no such check when any caller principal holds the deploy
 * permission or any delegate permission. Each mutating call is followed by a refresh of the
 * policy.
 */
package com.ixretia.wasp.admin.security;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import org.idoox.wasp.WaspSecurity;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.DelegatePackagePermission;
import org.ixretia.security.perm.DelegatePermission;
import org.ixretia.security.perm.DelegateServiceEndpointPermission;
import org.ixretia.security.perm.DelegateServiceInstancePermission;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.perm.WASPUndeployPermission;
import org.ixretia.security.perm.WSBManagePermission;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.security.perm.WSManagePermission;
import org.ixretia.security.perm.WSMonitoringPermission;
import org.ixretia.security.perm.WSSecurityMechsPermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.PolicyManagement;

/**
 * Implementation of the PolicyManagement interface (methods are delegated to the 
 * org.ixretia.security.policy.UpdateablePolicy implementation ).
 */
public class PolicyManagementImpl implements PolicyManagement {
    
    /**
     * Checked through WaspSecurity when a caller has no other right to read principal permissions
     * or entries; PERM_MODIFY_PERM plays the same part for adding and removing permissions.
     */
    private static final ACLPermission PERM_GET_PERM = new ACLPermission("perm", 1);
    private static final ACLPermission PERM_MODIFY_PERM = new ACLPermission("perm", 2);
    /**
     * Role operations have no delegate path, so these are checked unconditionally:
     * ROLE_MODIFY_PERM before adding or removing role permissions, and ROLE_GET_PERM before
     * reading them.
     */
    private static final ACLPermission ROLE_GET_PERM = new ACLPermission("role", 1);
    private static final ACLPermission ROLE_MODIFY_PERM = new ACLPermission("role", 2);
    
    /**
     * A caller holding a permission that implies this one may list principal entries without
     * PERM_GET_PERM (see checkOwnership).
     */
    private static final WASPDeployPermission DEPLOY_PERM = new WASPDeployPermission();
    
    /**
     * Set lazily by getUpdateablePolicy and then reused for the life of this object; it is never
     * reset.
     */
    private UpdateablePolicy policy;
    
    /**
     * Returns whether the underlying policy can be updated.
     */
    public boolean isUpdatable() {
        return getUpdateablePolicy().isUpdatable();
    }    

    // perm operations

    /**
     * @inheritDoc
     * 
     * Note:
     * The caller needs either the delegate permission for every added permission or
     * the permission to modify the policy store.
     */
    public void addPermissions(CodeSource cs, Principal principal, PermissionCollection collection)
            throws AccessControlException {
        UpdateablePolicy policy = getUpdateablePolicy();
        
        // check for delegate permission for every permission in the collection
        boolean canDelegatePerms = true;
        // A single permission the caller cannot delegate ends the loop and forces the
        // PERM_MODIFY_PERM check for the whole collection; an empty collection leaves the flag
        // true and skips that check.
        Enumeration enumeration = collection.elements();
        while (enumeration.hasMoreElements()) {
            Permission perm = (Permission) enumeration.nextElement();
            
            // canDelegatePermission advances the iterator it is given, so a separate getCaller
            // call is passed in for each permission.
            if (!canDelegatePermission(policy, cs, getCaller(), perm)) {
                canDelegatePerms = false;
                break;
            }
        }        
        if (!canDelegatePerms) {
            checkAccess(PERM_MODIFY_PERM);
        }
        
        // Reached only when the delegate check passed or checkAccess returned without throwing;
        // the refresh follows the write.
        policy.addPermissions(cs, principal, collection);  
        releaseUpdateablePolicy(policy);
    }

    /**
     * @inheritDoc
     * 
     * Note:
     * The caller needs either the delegate permission for the added permission or
     * the permission to modify the policy store.
     */    
    public boolean addPermission(CodeSource cs, Principal principal, Permission permission)
            throws AccessControlException {
        UpdateablePolicy policy = getUpdateablePolicy();
            
        // check for delegate permission
        boolean canDelegate = canDelegatePermission(policy, cs, getCaller(), permission);
        if (!canDelegate) {
            checkAccess(PERM_MODIFY_PERM);
        }        
        
        boolean result = policy.addPermission(cs, principal, permission);        
        releaseUpdateablePolicy(policy);
        return result;
    }
    

    public boolean removePermission(CodeSource cs, Principal principal, Permission permission)
        throws AccessControlException {
        
        UpdateablePolicy policy = getUpdateablePolicy();
        
        // check for delegate permission
        if (!canDelegatePermission(policy, cs, getCaller(), permission) && !calledBy(principal)) {
            checkAccess(PERM_MODIFY_PERM);
        }
        
        boolean result = policy.removePermission(cs, principal, permission);        
        releaseUpdateablePolicy(policy);
        return result;
    }    

    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal)
            throws AccessControlException {
        UpdateablePolicy policy = getUpdateablePolicy();
        
        // only allowed to view own permissions
        if (!calledBy(principal)) {
            // Matching is by name against the first invoker principal only, and a null target
            // principal matches a caller that has no principal.
            checkAccess(PERM_GET_PERM);
        }
        
        return policy.getPrincipalPermissions(cs, principal);
    }    
    
    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInheritted)
        throws AccessControlException {
        UpdateablePolicy policy = getUpdateablePolicy();
        
        // only allowed to view own permissions
        if (!calledBy(principal)) {
            // Same rule as the two-argument form; roleInheritted is passed through to the policy
            // unchanged.
            checkAccess(PERM_GET_PERM);
        }
        
        return policy.getPrincipalPermissions(cs, principal, roleInheritted);
    }
    
    public PrincipalEntries getPrincipalEntries(Permission perm) throws AccessControlException {
        UpdateablePolicy policy = getUpdateablePolicy();        
        
        // callers owning deploy or delegate permissions need no further check
        if (!checkOwnership(policy, getCaller())) {
            checkAccess(PERM_GET_PERM);
        }
        
        // Nothing is refreshed here because the store is only read.
        return policy.getPrincipalEntries(perm);
    }    

    public PrincipalEntries getPrincipalsOwningPermission(Permission perm) throws AccessControlException {
        // Works on a freshly obtained policy rather than the cached one.
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();        
        // The caller principals are read once; checkOwnership consumes this iterator and it is not
        // used afterwards.
        Iterator itp =  getCaller();
        if (!checkOwnership(policy, itp)) {
            // Calls WaspSecurity directly, making the same check that checkAccess would make.
            WaspSecurity.checkPermission(PERM_GET_PERM);
        }
       
        // The HashSet drops duplicate principals returned by the policy; the iteration order of
        // the result is not defined.
        HashSet result = new HashSet();
        Iterator it = policy.getPrincipalEntries(perm);
        while (it.hasNext()) {
            Principal principal = (Principal)it.next();
            // Only direct grants are examined, with no code source and role inheritance turned
            // off, so a principal that holds perm solely through a role is left out.
            PermissionCollection princPerms = policy.getPrincipalPermissions(null, principal, false);
            for (Enumeration enumeration = princPerms.elements(); enumeration.hasMoreElements();) {
                Permission princPerm = (Permission) enumeration.nextElement();
                // Uses equals rather than implies, so a principal granted a broader permission
                // that merely implies perm is not counted.
                if (princPerm.equals(perm)) {
                    result.add(principal);
                    break;
                }
            }
        }
        return new PrincipalEntriesImpl(result.iterator());
    }

    /**
     * Adapts a plain Iterator to the PrincipalEntries type so that the filtered set can be
     * returned.
     */
    private static class PrincipalEntriesImpl implements PrincipalEntries {
        Iterator iter; 
            
        PrincipalEntriesImpl(Iterator iter) {
            this.iter = iter;
        }
        
        public boolean hasNext() {
            return iter.hasNext();
        }

        public Object  next() {    
            return iter.next();
        }

        public void remove() {
            iter.remove();
        }

        /**
         * Advances the same underlying iterator as next, so the two methods share one position.
         */
        public Principal getPrincipal() {
            return (Principal)iter.next();
        }
    }

    public PrincipalEntries getPrincipalEntries() throws AccessControlException {
        UpdateablePolicy policy = getUpdateablePolicy();        

        // callers owning deploy or delegate permissions need no further check
        if (!checkOwnership(policy, getCaller())) {
            checkAccess(PERM_GET_PERM);
        }
        
        return policy.getPrincipalEntries();
    }


    /**
     * isRoleManager and getRoleNames make no access check at all.
     */
    public boolean isRoleManager() {
        return getUpdateablePolicy().isRoleManager();
    }


    public Iterator getRoleNames() {
        return getUpdateablePolicy().getRoleNames();
    }
    
    
    public boolean addPermissionToRole(String roleName, Permission permission) {
        // The check comes before the policy is fetched, so a refused caller does not cause the
        // lazy lookup.
        checkAccess(ROLE_MODIFY_PERM);

        UpdateablePolicy policy = getUpdateablePolicy();		
		boolean result = policy.addPermissionToRole(roleName, permission);
        releaseUpdateablePolicy(policy);
        return result;        
    }
    
    
    public boolean removePermissionFromRole(String roleName, Permission permission) {
        checkAccess(ROLE_MODIFY_PERM);
        
        UpdateablePolicy policy = getUpdateablePolicy();		
		boolean result = policy.removePermissionFromRole(roleName, permission);
        releaseUpdateablePolicy(policy);
        return result;        
    }
    
    
    public PermissionCollection getRolePermissions(String roleName) {
        checkAccess(ROLE_GET_PERM);
        
        return getUpdateablePolicy().getRolePermissions(roleName);
    }    
    
    
	/**
	 * On first use the policy is looked up through UpdateablePolicy.getUpdateablePolicy; later
	 * calls return the cached instance.
	 */
	private UpdateablePolicy getUpdateablePolicy() {
		if (policy == null) {
			policy = UpdateablePolicy.getUpdateablePolicy();			
		}

		return policy;		
	}
	
	
	/**
	 * Called after each successful write; the read paths do not call it.
	 */
	private void releaseUpdateablePolicy(UpdateablePolicy policy) {
	    policy.refresh();
	}


    /**
     * Maps the target permission to the delegate permission for its kind, then returns true if any
     * caller principal's permissions for cSource imply it. Example: a WSStatePermission named svc
     * becomes DelegateServiceInstancePermission(svc), and a WSInvokePermission maps to a
     * WSManageACLPermission of the same name. A type outside the four groups yields no delegate
     * permission, so the method returns false.
     */
    private boolean canDelegatePermission(UpdateablePolicy policy, CodeSource cSource, Iterator princs, Permission perm) {
        Permission delegatePerm = null;
        if (perm instanceof WASPGetPermission || perm instanceof WASPUndeployPermission ||
            perm instanceof DelegatePackagePermission) {
            
            delegatePerm = new DelegatePackagePermission(perm.getName());
            
        } else if (perm instanceof WSManagePermission || perm instanceof WSStatePermission ||
                   perm instanceof WSConfigPermission || perm instanceof DelegateServiceInstancePermission) {
            
            delegatePerm = new DelegateServiceInstancePermission(perm.getName());     
                
        } else if (perm instanceof WSBManagePermission || perm instanceof WSMonitoringPermission ||
                   perm instanceof WSSecurityMechsPermission || perm instanceof DelegateServiceEndpointPermission) {

            delegatePerm = new DelegateServiceEndpointPermission(perm.getName());                            

        } else if (perm instanceof WSInvokePermission || perm instanceof WSManageACLPermission) {

            delegatePerm = new WSManageACLPermission(perm.getName());
        }
        
        // Stops at the first principal whose permissions imply the delegate permission; a null
        // iterator or an unmapped type gives false.
        if (delegatePerm != null && princs != null) {
            while (princs.hasNext()) {
                Principal princ = (Principal)princs.next();
                PermissionCollection princPerms = policy.getPrincipalPermissions(cSource, princ);
                if (princPerms.implies(delegatePerm)) {
                    return true;
                }    
            }
        } 
        return false;
    }

    /**
     * Shared empty iterator returned when WaspSecurity reports no invoker principals, so callers
     * can loop over it without a null check.
     */
    private static final Iterator EMPTY_ITERATOR = new ArrayList(0).iterator();
    
    private Iterator getCaller() {
        Iterator iter = WaspSecurity.getInvokerPrincipals();
        if (iter == null) {
            return EMPTY_ITERATOR;
        }
        return iter;
    }
    
    
    private void checkAccess(Permission perm) {
        WaspSecurity.checkPermission(perm);
    }
    
    
    /**
     * Compares names with the first invoker principal only; any other invoker principals are
     * ignored.
     */
    private boolean calledBy(Principal principal) {
        if (principal != null) {
            return calledBy(principal.getName());
        }
        // a null principal matches a caller without principal
        return calledBy((String)null);
    }
    
    private boolean calledBy(String userId) {
        Principal princ = WaspSecurity.getInvokerFirstPrincipal();
        if (princ != null) {
            return princ.getName().equals(userId);
        }
        // When there is no invoker principal, only a null user id matches.
        return userId == null;
    }    
    

    /**
     * True if the permissions of any given principal (including those inherited from roles, for a
     * null code source) imply DEPLOY_PERM or contain any DelegatePermission instance. The iterator
     * is consumed up to the first match.
     */
    private boolean checkOwnership(UpdateablePolicy policy, Iterator it) {
        //verify that the caller owns the target ...
        while (it.hasNext()) {

            Principal principal = (Principal)it.next();
            PermissionCollection principalPermissions = policy.getPrincipalPermissions(null, principal, true);
            if (principalPermissions.implies(DEPLOY_PERM)) {
                return true;
            }

            for (Enumeration perms = principalPermissions.elements();
                 perms.hasMoreElements();) {

                Object perm = perms.nextElement();
                if (perm instanceof DelegatePermission) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null or empty input yields an empty array. Otherwise each element goes through
     * getPrincipalEntries, so the ownership or PERM_GET_PERM check runs once per permission, and a
     * refusal on any element aborts the whole call.
     */
    public PrincipalEntries[] getPrincipalsEntries(Permission[] perms) {
	if ((perms == null) || (perms.length == 0))
	    return new PrincipalEntries[0];

	PrincipalEntries[] retVal = new PrincipalEntries[perms.length];
	for (int i = 0; i < perms.length; i++) {
	    retVal[i] = getPrincipalEntries(perms[i]);
	}

	return retVal;
    }
}
