package org.ixretia.security.policy;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * A policy whose grants can be read and changed at run time. Each principal's grants are kept in
 * the map given to the constructor; roles are named permission sets, and a principal also holds
 * the permissions of the role that bears its name. Every read returns a snapshot.
 */
public class UpdateablePolicy {

    /**
     * This is set only by getUpdateablePolicy, and all callers share it.
     */
    private static UpdateablePolicy installed;

    /**
     * Principal to the List of permissions granted to it.
     */
    private final Map grants;

    /**
     * Role name to the List of its permissions.
     */
    private final Map roles = new HashMap();

    public UpdateablePolicy(Map grants) {
        // The map is kept as given, not copied, so later changes to it by the caller show up in
        // the policy.
        this.grants = grants;
    }

    /**
     * Returns the installed policy, made on the first call.
     */
    public static synchronized UpdateablePolicy getUpdateablePolicy() {
        if (installed == null) {
            installed = new UpdateablePolicy(new HashMap());
        }
        return installed;
    }

    public boolean isUpdatable() {
        return true;
    }

    /**
     * Reloads the policy; the grants held in memory are always current.
     */
    public void refresh() {
    }

    public synchronized void addPermissions(CodeSource cs, Principal principal, PermissionCollection collection) {
        // Each permission goes through addPermission, so permissions already granted are skipped
        // without notice.
        for (Enumeration e = collection.elements(); e.hasMoreElements();) {
            addPermission(cs, principal, (Permission) e.nextElement());
        }
    }

    /**
     * @return true if the permission was not granted yet
     */
    public synchronized boolean addPermission(CodeSource cs, Principal principal, Permission permission) {
        // The code source is ignored here and in every other read and update, because grants are
        // kept per principal only.
        return add(grants, principal, permission);
    }

    /**
     * @return true if the permission had been granted
     */
    public synchronized boolean removePermission(CodeSource cs, Principal principal, Permission permission) {
        // List.remove drops only an equal permission, never one the permission merely implies.
        return remove(grants, principal, permission);
    }

    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal) {
        return getPrincipalPermissions(cs, principal, true);
    }

    /**
     * @param roleInheritted whether the permissions of the role named as the principal are added
     */
    public synchronized PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal,
                                                                     boolean roleInheritted) {
        // A new collection is built on every call, so changes made to it do not reach the grants.
        Permissions result = new Permissions();
        addAll(result, (List) grants.get(principal));
        // A null principal reads the grants stored under the null key and gets no role
        // permissions.
        if (roleInheritted && principal != null) {
            addAll(result, (List) roles.get(principal.getName()));
        }
        return result;
    }

    /**
     * Returns the principals whose own grants imply the permission.
     */
    public synchronized PrincipalEntries getPrincipalEntries(Permission permission) {
        List result = new ArrayList();
        for (Iterator it = grants.keySet().iterator(); it.hasNext();) {
            Principal principal = (Principal) it.next();
            // Role permissions are left out, so a principal that holds the permission only through
            // its role is not listed. A principal whose broader grant implies the permission is
            // listed.
            if (getPrincipalPermissions(null, principal, false).implies(permission)) {
                result.add(principal);
            }
        }
        return entries(result);
    }

    /**
     * Returns every principal holding grants.
     */
    public synchronized PrincipalEntries getPrincipalEntries() {
        List result = new ArrayList();
        for (Iterator it = grants.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // A principal whose grants were all removed keeps an empty list in the map, so it is
            // skipped here.
            if (!((List) entry.getValue()).isEmpty()) {
                result.add(entry.getKey());
            }
        }
        return entries(result);
    }

    public boolean isRoleManager() {
        return true;
    }

    public synchronized Iterator getRoleNames() {
        // A role whose permissions were all removed is still listed.
        return new ArrayList(roles.keySet()).iterator();
    }

    public synchronized boolean addPermissionToRole(String name, Permission permission) {
        return add(roles, name, permission);
    }

    public synchronized boolean removePermissionFromRole(String name, Permission permission) {
        return remove(roles, name, permission);
    }

    public synchronized PermissionCollection getRolePermissions(String name) {
        Permissions result = new Permissions();
        addAll(result, (List) roles.get(name));
        return result;
    }

    /**
     * Returns the permissions of all the subject's principals, their roles included.
     */
    public synchronized PermissionCollection getPermissions(Subject subject, CodeSource cs) {
        Permissions result = new Permissions();
        if (subject != null) {
            for (Iterator it = subject.getPrincipals().iterator(); it.hasNext();) {
                Principal principal = (Principal) it.next();
                addAll(result, (List) grants.get(principal));
                // Each principal also receives the permissions of the role named after it.
                addAll(result, (List) roles.get(principal.getName()));
            }
        }
        return result;
    }

    private static boolean add(Map map, Object key, Permission permission) {
        List list = (List) map.get(key);
        if (list == null) {
            list = new ArrayList();
            map.put(key, list);
        }
        // contains uses equals, so a permission is still added even when a broader grant already
        // implies it.
        if (list.contains(permission)) {
            return false;
        }
        return list.add(permission);
    }

    private static boolean remove(Map map, Object key, Permission permission) {
        List list = (List) map.get(key);
        // An emptied list stays in the map.
        return list != null && list.remove(permission);
    }

    private static void addAll(Permissions result, List permissions) {
        if (permissions != null) {
            for (Iterator it = permissions.iterator(); it.hasNext();) {
                result.add((Permission) it.next());
            }
        }
    }

    private static PrincipalEntries entries(List principals) {
        final Iterator it = principals.iterator();
        return new PrincipalEntries() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Object next() {
                return it.next();
            }

            public void remove() {
                // This removes the principal from the snapshot only, not from the policy.
                it.remove();
            }

            public Principal getPrincipal() {
                // This advances the iterator just as next does, so call only one of the two for
                // each principal.
                return (Principal) it.next();
            }
        };
    }
}
