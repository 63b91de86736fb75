/*
 * Tests the Unix-style mode word: its three 3-bit components, combined masks, the owner, group and
 * other access rules, special bits and how they print, and equality.
 */
package com.emc.storageos.blobengine.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.blobengine.types.Permissions.Component;
import com.emc.storageos.blobengine.types.Permissions.Permission;

import org.junit.Test;

public class PermissionsTest {

    @Test
    public void componentsAreTheShiftedTriplesAndCombinedMasksNeedEveryBit() {
        // Octal 0754 splits into owner 7 (rwx), group 5 (r-x) and other 4 (r--).
        Permissions p = new Permissions(0754);
        assertEquals(7, p.component(Component.OWNER));
        assertEquals(5, p.component(Component.GROUP));
        assertEquals(4, p.component(Component.OTHER));

        // READ_EXECUTE needs every bit it contains. Group 5 (binary 101) has read and execute, but
        // other 4 (100) has no execute.
        assertTrue(p.has(Component.GROUP, Permission.READ_EXECUTE));
        assertFalse(p.has(Component.OTHER, Permission.READ_EXECUTE));
        assertTrue(p.has(Component.OTHER, Permission.READ));
        assertFalse(p.has(Component.GROUP, Permission.WRITE));
        assertTrue(p.has(Component.OWNER, Permission.WRITE_EXECUTE));
    }

    @Test
    public void ownerBitsCountOnlyForTheOwnerWhileOtherBitsGrantAnyone() {
        Permissions ownerOnly = new Permissions(0700);
        // The second argument marks the caller as owner and the third as a group member. Owner
        // bits apply only when the second one is true.
        assertTrue(ownerOnly.hasPermission(Permission.WRITE, true, false));
        assertFalse(ownerOnly.hasPermission(Permission.WRITE, false, true));

        assertTrue(new Permissions(0020).hasPermission(Permission.WRITE, false, true));
        assertTrue(new Permissions(0001).hasPermission(Permission.EXECUTE, false, false));
        // 0644 sets no execute bit anywhere, so even a caller who is both owner and member is
        // denied.
        assertFalse(new Permissions(0644).hasPermission(Permission.EXECUTE, true, true));
    }

    @Test
    public void groupBitsCountOnlyForMembersOfTheGroup() {
        Permissions groupReadable = new Permissions(0640);
        assertTrue(groupReadable.hasPermission(Permission.READ, false, true));
        assertFalse(groupReadable.hasPermission(Permission.READ, false, false));
        // An owner who is not a group member does not get the group bits. 0070 grants nothing to
        // that caller.
        assertFalse(new Permissions(0070).hasPermission(Permission.WRITE, true, false));
    }

    @Test
    public void specialBitsShowInPlaceOfExecuteAndStayInTheRawValue() {
        Permissions setuid = new Permissions(04755);
        assertTrue(setuid.hasUIDBit());
        assertFalse(setuid.hasGIDBit());
        // A special bit takes the place of the execute letter: lowercase when execute is also set,
        // uppercase when it is not. 04755 shows 's' for the owner, 02644 shows 'S' for the group,
        // 01777 shows 't' and 01776 shows 'T'.
        assertEquals("rwsr-xr-x", setuid.toString());

        assertEquals("rw-r-Sr--", new Permissions(02644).toString());
        assertEquals("rwxrwxrwt", new Permissions(01777).toString());
        assertEquals("rwxrwxrwT", new Permissions(01776).toString());
        assertEquals("---------", Permissions.EMPTY_PERMISSIONS.toString());
        assertEquals("rwxr-xr-x", Permissions.DEFAULT_DIRECTORY_PERMISSIONS.toString());

        assertTrue(new Permissions(01777).hasStickyBit());
        // stickyBit() returns the masked bit itself, not a flag, and 0 when it is unset.
        assertEquals(Permissions.STICKY_MASK, new Permissions(01777).stickyBit());
        assertEquals(0, new Permissions(0777).stickyBit());
    }

    @Test
    public void equalityIsOnTheRawValueAndNegativeModesAreRejected() {
        assertEquals(new Permissions(0755), Permissions.DEFAULT_DIRECTORY_PERMISSIONS);
        // Equality compares the whole raw value, special bits included, so 01755 differs from
        // 0755.
        assertNotEquals(new Permissions(01755), new Permissions(0755));
        assertThrows(IllegalArgumentException.class, () -> new Permissions(-1));
    }
}
