/*
 * Checks keys of the form namespace:type:kind:value, where type is "id" or "name" and kind is "g"
 * for a group or "u" for a user. Parsing takes the other half of the pair as a separate argument.
 * Whichever form is parsed, both forms can be rebuilt from the result, and malformed keys give
 * null.
 */
package com.emc.storageos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TenantUserGroupKeyTest {

    @Test
    public void idKeyAndNameKeyDescribeTheSameGroupAndAreRebuiltAlike() {
        TenantUserGroupKey byId = TenantUserGroupKey.parseTenantUserGroupKey("ns1:id:g:42", "admins");
        // Each form is parsed with the other half given separately: the name with the id key, the
        // id with the name key.
        TenantUserGroupKey byName = TenantUserGroupKey.parseTenantUserGroupKey("ns1:name:g:admins", "42");
        for (TenantUserGroupKey k : new TenantUserGroupKey[] {byId, byName}) {
            assertEquals("ns1", k.getNamespace());
            assertEquals(42, k.getId());
            assertEquals("admins", k.getName());
            assertTrue(k.isGroup());
            // The keys are rebuilt in the same format whichever form was parsed.
            assertEquals("ns1:id:g:42", k.getIdKey());
            assertEquals("ns1:name:g:admins", k.getNameKey());
        }
    }

    @Test
    public void userKeyWithNameAndStoreTypePrefixParseBack() {
        TenantUserGroupKey user = new TenantUserGroupKey("ns1", "alice", 1001, true);
        // The id key with name adds the name as a fifth field after the id.
        assertEquals("ns1:id:u:1001:alice", user.getIdKeyWithName());

        TenantUserGroupKey back = TenantUserGroupKey.parseTenantUserGroupKeyWithName(user.getIdKeyWithName());
        assertTrue(back.isUser());
        assertEquals(1001, back.getId());
        assertEquals("alice", back.getName());

        // A stored key carries a "TenantUserGroupMap:" prefix before the namespace, which
        // parseDbTypeTenantUserGroupKey removes.
        TenantUserGroupKey fromDb = TenantUserGroupKey.parseDbTypeTenantUserGroupKey("TenantUserGroupMap:ns1:name:u:alice", "1001");
        assertEquals("ns1", fromDb.getNamespace());
        assertEquals(user.getNameKey(), fromDb.getNameKey());
        assertFalse(fromDb.isGroup());
    }

    @Test
    public void unknownKeyTypeOrNonNumericIdGivesNull() {
        // "uid" is neither "id" nor "name", so the key is rejected.
        assertNull(TenantUserGroupKey.parseTenantUserGroupKey("ns1:uid:u:42", "alice"));
        assertNull(TenantUserGroupKey.parseTenantUserGroupKey("ns1:id:u:forty", "alice"));
        // An id of eleven digits, beyond Integer.MAX_VALUE, is rejected as well.
        assertNull(TenantUserGroupKey.parseTenantUserGroupKey("ns1:name:u:alice", "99999999999"));
    }
}
