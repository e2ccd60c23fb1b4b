/*
 * Checks how masked permissions imply and compare: a mask implies another of the same class and
 * name only when it holds all of the other's bits, and equality and hashing include the mask.
 */
package org.ixretia.security.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.security.Permissions;

import org.junit.Test;

public class ActionMaskPermissionTest {

    @Test
    public void maskImpliesItsBitsOnTheSameNameAndClass() {
        // 31 is binary 11111 and holds bit 4, but 4 lacks the other bits of 31. Another name or
        // another class is not implied at all.
        assertTrue(new WSStatePermission("s", 31).implies(new WSStatePermission("s", 4)));
        assertFalse(new WSStatePermission("s", 4).implies(new WSStatePermission("s", 31)));
        assertFalse(new WSStatePermission("s", 31).implies(new WSStatePermission("t", 1)));
        assertFalse(new WSStatePermission("s", 31).implies(new WSConfigPermission("s", 1)));
        // The no-argument WASPDeployPermission implies mask 2, and any mask implies mask 0, which
        // has no bits to lack.
        assertTrue(new WASPDeployPermission().implies(new WASPDeployPermission(2)));
        assertFalse(new WASPDeployPermission(1).implies(new WASPDeployPermission(2)));
        assertTrue(new WASPDeployPermission(1).implies(new WASPDeployPermission(0)));
        // WSInvokePermission matches on both the name and the operation string.
        assertTrue(new WSInvokePermission("b", "m").implies(new WSInvokePermission("b", "m")));
        assertFalse(new WSInvokePermission("b", "m").implies(new WSInvokePermission("b", "n")));
    }

    @Test
    public void equalityIncludesTheMaskAndCollectionsKeepBoth() {
        assertEquals(new ACLPermission("perm", 1), new ACLPermission("perm", 1));
        assertEquals(new ACLPermission("perm", 1).hashCode(), new ACLPermission("perm", 1).hashCode());
        assertNotEquals(new ACLPermission("perm", 1), new ACLPermission("perm", 2));
        // Masks 1 and 2 stay two entries, and neither alone implies 3, so the collection does not
        // treat them together as mask 3.
        Permissions pc = new Permissions();
        pc.add(new ACLPermission("perm", 1));
        pc.add(new ACLPermission("perm", 2));
        assertEquals(2, java.util.Collections.list(pc.elements()).size());
        assertTrue(pc.implies(new ACLPermission("perm", 2)));
        assertFalse(pc.implies(new ACLPermission("perm", 3)));
    }
}
