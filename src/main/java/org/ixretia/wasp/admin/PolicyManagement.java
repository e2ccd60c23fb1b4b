package org.ixretia.wasp.admin;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Iterator;

import org.ixretia.security.policy.PrincipalEntries;

/**
 * This interface allows you to view and update security policies.
 */
public interface PolicyManagement {

    /**
     * Determine if the policy is updatable.
     */
    public boolean isUpdatable();

    /**
     * Add permission collection to policy check domain for given code and principal.
     *
     * @param cs The code source for the permission collection.
     * @param p The principal for the permission collection.
     * @param pc The permission collection to add
     *
     * @throws AccessControlException If permission checking fails, or if the policy is not update able
     */
    public void addPermissions(CodeSource cs, Principal p, PermissionCollection pc) throws AccessControlException;


    /**
     * Add permission to policy check domain for given code and principal.
     *
     * @param cs The code source for the permission.
     * @param p The principal for the permission.
     * @param permission The permission to add
     *
     * @return true if the permission was add, false othervize
     * @throws AccessControlException If permission checking fails, or if the policy is not update able
     */
    public boolean addPermission(CodeSource cs, Principal p, Permission permission) throws AccessControlException;

    /**
     * Remove permission from policy check domain.
     *
     * @param cs The code source for the permission.
     * @param p The principal for the permission.
     * @param permission The permission to remove.
     * @return true if the permission was removed, false othervize
     * @throws AccessControlException If permission checking fails, or if the policy is not update able
     */
    public boolean removePermission(CodeSource cs, Principal p, Permission permission) throws AccessControlException;

    /**
     * Return a snapshot for policy check domain for given code and principal.
     * The permissons returned may not reflect later changes to the permission collection.
     * The permission imply method returns nested code source and principal permissions, imply values are cached.
     *
     * @param cs The code source for the permission collection.
     * @param p The principal for the collection.
     * @return The permission collection
     * @throws AccessControlException If permission checking fails
     */
    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal p) throws AccessControlException;

    /**
     * Return a snapshot for policy check domain for given code and principal.
     * The permissons returned may not reflect later changes to the permission collection.
     *
     * @param cs The code source for the permission collection.
     * @param p The principal for the collection.
     * @param searchParent determine whether try to find permissions via parent code source.
     * @return The permission collection
     * @throws AccessControlException If permission checking fails
     */
    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal p, boolean searchParent) throws AccessControlException;

    /**
     * Return a snapshot of the principals in the policy assigned to the given permission.
     * No permission check is performed while doing this.
     *
     * @param permission Permission instance for searching
     */
    public PrincipalEntries getPrincipalEntries(final Permission permission) throws AccessControlException;

    /**
     * Return a snapshot of the principals in the policy assigned to the given permission.
     * No permission check is performed while doing this.
     *
     * @param permission Permission instance for searching
     */
    public PrincipalEntries getPrincipalsOwningPermission(final Permission permission) throws AccessControlException;

    /**
     * Return a snapshot of the principals in the policy assigned to the given permission.
     * The function does bulk request into policy data container.
     * Note that this function does not have to work atomically,
     * it means that returned data may be obtained in several different transactions.
     * No permission check is performed while doing this.
     *
     * @param permission Permission array instance for searching
     */
    public PrincipalEntries[] getPrincipalsEntries(final Permission[] permission);

    /**
     * Return a snapshot of the principal space in policy.
     * No permission check is performed while doing this.
     */
    public PrincipalEntries getPrincipalEntries() throws AccessControlException;

    /**
     * Determine whether the policy implements role management.
     */
    public boolean isRoleManager();

    /**
     * Iterate over available policy role names. <br>
     *
     *
     */
    public Iterator getRoleNames();

    /**
     * Add given permission to the role. <br>
     *
     *
     */
    public boolean addPermissionToRole(String name, Permission permission);


    /**
     * Remove given permission from the role. <br>
     *
     *
     */
    public boolean removePermissionFromRole(String name, Permission permission);


    /**
     * Return permission collection for the role. <br>
     *
     *
     */
    public PermissionCollection getRolePermissions(String name);
}
