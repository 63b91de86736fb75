/*
 * Checks PosixACL's value semantics. A null group equals an empty group and hashes the same, each
 * of owner, group and permissions takes part in equality, and a null owner or null permissions is
 * refused at construction.
 */
package com.emc.storageos.blobengine.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PosixACLTest {

    @Test
    public void nullGroupEqualsEmptyGroupAndEveryFieldTakesPartInEquality() {
        Permissions mode = new Permissions(0640);
        PosixACL noGroup = new PosixACL("alice", null, mode);
        // This uses a separate Permissions instance with the same mode, so the test expects
        // permissions to be compared by value.
        PosixACL emptyGroup = new PosixACL("alice", "", new Permissions(0640));
        assertEquals(emptyGroup, noGroup);
        assertEquals(emptyGroup.hashCode(), noGroup.hashCode());
        assertEquals(PosixACL.EMPTY_POSIX_ACL, new PosixACL("", null, new Permissions(0)));

        // Owner comparison is case-sensitive here: "Alice" and "alice" make unequal ACLs.
        assertNotEquals(new PosixACL("Alice", "", mode), noGroup);
        assertNotEquals(new PosixACL("alice", "staff", mode), noGroup);
        assertNotEquals(new PosixACL("alice", "", new Permissions(0644)), noGroup);

        assertThrows(IllegalArgumentException.class, () -> new PosixACL(null, "staff", mode));
        assertThrows(IllegalArgumentException.class, () -> new PosixACL("alice", "staff", null));
    }
}
