/*
 * Checks that MountList keeps each client address and path pair at most once. A repeated add or
 * remove returns false. removeAll drops every entry of one client and leaves other clients alone,
 * and afterwards getEntries gives null for that client.
 */
package com.emc.storageos.nfs.common.mount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Collections;

import org.junit.Test;

public class MountListTest {

    @Test
    public void entriesAreKeptPerClientAndPathOnce() throws Exception {
        InetAddress a = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        InetAddress b = InetAddress.getByAddress(new byte[] {127, 0, 0, 2});
        MountList mounts = new MountList();

        assertTrue(mounts.add(a, "/ns1/b1/"));
        // The same address and path added again is refused, so client a still counts two entries
        // below, not three.
        assertFalse(mounts.add(a, "/ns1/b1/"));
        assertTrue(mounts.add(a, "/ns1/b2/"));
        assertTrue(mounts.add(b, "/ns1/b1/"));
        assertEquals(2, mounts.getEntries(a).size());
        assertEquals(Collections.singletonList(new MountEntry(b, "/ns1/b1/")), mounts.getEntries(b));

        assertTrue(mounts.remove(a, "/ns1/b2/"));
        assertFalse(mounts.remove(a, "/ns1/b2/"));
        assertEquals(Collections.singletonList(new MountEntry(a, "/ns1/b1/")), mounts.getEntries(a));

        assertTrue(mounts.removeAll(a));
        assertFalse(mounts.removeAll(a));
        // Once a client's entries are all removed, it has no list at all: null, not an empty list.
        assertNull(mounts.getEntries(a));
        assertEquals(1, mounts.getEntries(b).size());
    }
}
