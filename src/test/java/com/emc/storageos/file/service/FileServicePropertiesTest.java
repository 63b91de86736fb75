/*
 * Checks how the user and group mappings are parsed from comma-separated "id:name" lists, and how
 * a registered properties instance is read back. Parsing and registration both write into shared
 * static state. Each test therefore starts and ends with empty maps and no registered instance, so
 * nothing carries from one test to the next.
 */
package com.emc.storageos.file.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileServicePropertiesTest {

    @Before
    public void freshMaps() {
        // New empty bimaps each time, since an id such as 10 left over from another test would
        // count as a duplicate.
        FileServiceProperties.set_userMap(HashBiMap.<Integer, String>create());
        FileServiceProperties.set_groupMap(HashBiMap.<Integer, String>create());
    }

    @After
    public void unset() {
        FileServiceProperties.set_fileServiceProperties(null);
        freshMaps();
    }

    private static void register(String users, String groups) throws Exception {
        FileServiceProperties p = new FileServiceProperties();
        p.setUserMappings(users);
        p.setGroupMappings(groups);
        FileServiceProperties.setFileServiceProperties(p);
    }

    @Test
    public void mappingsAreTrimmedLowerCasedAndMayEndWithAComma() throws Exception {
        register(" 10:Alice, 20 : bob ,", "100:Staff");
        assertEquals(ImmutableMap.of(10, "alice", 20, "bob"), FileServiceProperties.getUserMappings());
        assertEquals(ImmutableMap.of(100, "staff"), FileServiceProperties.getGroupMappings());

        // A null or empty list adds nothing and does not clear what the earlier registration put
        // in the maps.
        register(null, "");
        assertTrue(FileServiceProperties.getUserMappings().containsKey(10));
    }

    @Test
    public void malformedOrDuplicateMappingsAreRejected() {
        // Three fields, a non-numeric id, a name that repeats once lower-cased (a and A), and a
        // repeated id.
        String[] bad = {"10:a:b", "x:a", "10:a,11:A", "10:a,10:b"};
        for (String users : bad) {
            // A rejected list keeps the entries parsed before the failing one, as the last check
            // shows, so each case starts from empty maps.
            freshMaps();
            assertThrows(users, IllegalArgumentException.class, () -> register(users, null));
        }
        freshMaps();
        // The user list succeeds and the group list fails at its second entry; both maps keep what
        // was parsed before the failure.
        assertThrows(IllegalArgumentException.class, () -> register("10:a", "5:g,5:h"));
        assertEquals(ImmutableMap.of(10, "a"), FileServiceProperties.getUserMappings());
        assertEquals(ImmutableMap.of(5, "g"), FileServiceProperties.getGroupMappings());
    }

    @Test
    public void lockdWorkerThreadCountFallsBackToFourWhenUnset() throws Exception {
        FileServiceProperties p = new FileServiceProperties();
        FileServiceProperties.setFileServiceProperties(p);
        // The count is read from the registered instance on each call, so setting it on p after
        // registration changes the answer.
        assertEquals(4, FileServiceProperties.LockdProperties.getWorkerThreadCount());
        p.setLockd_service_workerThreadCount(9);
        assertEquals(9, FileServiceProperties.LockdProperties.getWorkerThreadCount());
    }
}
