/*
 * Tests KeyPoolAclChecker.checkAccess on bucket "bucket1" owned by "owner". With no ACL, the owner
 * passes, and so does a credential with an empty uid and its extra flag set to true. A stranger
 * with a null operation passes, but the same stranger asking for READ_KEY is denied. With an ACL,
 * a READ grant to all users allows reading and listing but not creating or deleting, and a
 * FULL_CONTROL entry for one user then lets that user create. A denial counts only when it is an
 * ObjectAccessException with ERROR_ACCESS_DENIED.
 */
package com.emc.storageos.data.object.dataAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.emc.storageos.data.object.dataAccess.KeyPoolAclChecker.KeyPoolOperation;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.acl.Group;

import java.util.Collections;

import org.junit.Test;

public class KeyPoolAclCheckerTest {

    /**
     * Builds a credential with an empty group set, so only the uid can match the owner or an ACL
     * entry.
     */
    private static Credential user(String uid) {
        return new Credential(uid, Collections.<String>emptySet());
    }

    /**
     * Passes only if checkAccess throws ObjectAccessException with ERROR_ACCESS_DENIED. A normal
     * return fails the test, a different error code fails the assertEquals, and any other
     * exception type escapes the test.
     */
    private static void assertDenied(Acl acl, Credential cred, KeyPoolOperation operation) {
        try {
            KeyPoolAclChecker.checkAccess("bucket1", acl, "owner", cred, operation);
            fail("expected " + cred + " to be denied " + operation);
        } catch (ObjectAccessException e) {
            assertEquals(ObjectAccessException.Error.ERROR_ACCESS_DENIED, e.getError());
        }
    }

    @Test
    public void ownerAndTrustedPassWithoutAnAclOthersAreDenied() throws Exception {
        KeyPoolAclChecker.checkAccess("bucket1", null, "owner", user("owner"), KeyPoolOperation.CREATE_KEY);
        // The uid is empty, so this pass with a null ACL cannot come from matching the owner name
        // "owner"; it depends on the third constructor argument being true.
        KeyPoolAclChecker.checkAccess("bucket1", null, "owner",
                new Credential("", Collections.<String>emptySet(), true), KeyPoolOperation.DELETE_KEY);
        // A null operation is accepted for a user who is neither owner nor in an ACL, while
        // READ_KEY for the same user is denied on the next line.
        KeyPoolAclChecker.checkAccess("bucket1", null, "owner", user("stranger"), null);
        assertDenied(null, user("stranger"), KeyPoolOperation.READ_KEY);
    }

    @Test
    public void readGrantAllowsReadingAndListingButNotWriting() throws Exception {
        Acl acl = new Acl("owner");
        acl.addAce(Group.ALL_USERS, AcePermission.READ);
        KeyPoolAclChecker.checkAccess("bucket1", acl, "owner", user("reader"), KeyPoolOperation.READ_KEY);
        KeyPoolAclChecker.checkAccess("bucket1", acl, "owner", user("reader"), KeyPoolOperation.LIST_KEYS);
        assertDenied(acl, user("reader"), KeyPoolOperation.CREATE_KEY);
        assertDenied(acl, user("reader"), KeyPoolOperation.DELETE_KEY);

        // The entry is added to the same ACL after the read checks, so the all-users READ grant is
        // still present when "writer" creates a key.
        acl.addAce("writer", AcePermission.FULL_CONTROL);
        KeyPoolAclChecker.checkAccess("bucket1", acl, "owner", user("writer"), KeyPoolOperation.CREATE_KEY);
    }
}
