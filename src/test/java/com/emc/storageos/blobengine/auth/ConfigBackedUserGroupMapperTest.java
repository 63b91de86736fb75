/*
 * Checks that the config-backed user and group mapper translates in both directions using
 * "id:name" mappings from the file-service properties. It also checks what the mapper returns for
 * ids and names that are not configured.
 */
package com.emc.storageos.blobengine.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.emc.storageos.file.service.FileServiceProperties;
import com.google.common.collect.HashBiMap;

import org.junit.After;
import org.junit.Test;

public class ConfigBackedUserGroupMapperTest {

    /**
     * The properties and both maps are static, so they are cleared after each test to keep
     * mappings from reaching other tests.
     */
    @After
    public void unset() {
        FileServiceProperties.set_fileServiceProperties(null);
        FileServiceProperties.set_userMap(HashBiMap.<Integer, String>create());
        FileServiceProperties.set_groupMap(HashBiMap.<Integer, String>create());
    }

    @Test
    public void configuredMapsTranslateBothWaysAndUnknownsFallBack() throws Exception {
        // Fresh empty maps come first, so the only mappings present are the ones parsed from the
        // properties set below.
        FileServiceProperties.set_userMap(HashBiMap.<Integer, String>create());
        FileServiceProperties.set_groupMap(HashBiMap.<Integer, String>create());
        FileServiceProperties p = new FileServiceProperties();
        p.setUserMappings("1001:Alice");
        p.setGroupMappings("2001:staff");
        FileServiceProperties.setFileServiceProperties(p);

        ConfigBackedUserGroupMapper mapper = new ConfigBackedUserGroupMapper();
        // "Alice" was configured, but it comes back as "alice", and the lookup by "ALICE"
        // succeeds. Names are lowercased and matched without regard to case.
        assertEquals("alice", mapper.getUsernameById(1001));
        assertEquals(1001, mapper.getUserIdByName("ALICE"));
        assertEquals("staff", mapper.getGroupnameById(2001));
        assertEquals(2001, mapper.getGroupIdByName("Staff"));

        assertNull(mapper.getUsernameById(7));
        assertNull(mapper.getGroupnameById(7));
        // An unknown id maps to null, but an unknown user or group name maps to 50000.
        assertEquals(50000, mapper.getUserIdByName("nobody"));
        assertEquals(50000, mapper.getGroupIdByName("nogroup"));
    }
}
