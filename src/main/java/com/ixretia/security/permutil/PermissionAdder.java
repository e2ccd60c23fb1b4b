/*
 * Adds one permission to a principal in the policy on each process call.
 */
package com.ixretia.security.permutil;

import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;

import org.ixretia.security.policy.UpdateablePolicy;

/**
 * Grants the permission to the principal.
 */
public class PermissionAdder implements PermissionProcessor {

    public void process(UpdateablePolicy policy, CodeSource cs, Principal principal, Permission permission) {
        // A false result, which means the permission was already granted, is dropped.
        policy.addPermission(cs, principal, permission);
    }
}
