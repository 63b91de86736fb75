/*
 * Checks the text form of an Acl stored in object metadata, conversion between Acl and PosixACL,
 * and permission checks through both Acl.check and ObjectAclChecker. Each ACL under test is first
 * marshalled into a metadata map and read back, so the checks also cover what survives storage.
 */
package com.emc.storageos.objcontrol.object.shared.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.storageos.blobengine.types.Permissions;
import com.emc.storageos.blobengine.types.PosixACL;
import com.emc.storageos.blobengine.util.AclHelper;
import com.emc.storageos.blobengine.util.MetadataHelper;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemMetadata;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.file.ObjectAclChecker;
import com.emc.storageos.data.object.impl.file.ObjectAclChecker.ObjectOperation;
import com.emc.storageos.data.object.utils.Credential;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class AclTest {

    /**
     * Stores the marshalled text under METADATA_KEY_ACL and reads it back through MetadataHelper,
     * the same path a stored object's ACL takes.
     */
    private static Acl storedAndRead(Acl acl) throws Exception {
        Map<String, String> metadata = new HashMap<>();
        metadata.put(MetadataHelper.METADATA_KEY_ACL, acl.marshal());
        return MetadataHelper.readAcl(metadata);
    }

    @Test
    public void posixOwnerGroupModeAndFlagsSurviveTheAcl2RoundTrip() throws Exception {
        // names with the separators of the text form in them
        PosixACL posix = new PosixACL("jo;e=1,a:b", "st aff%", new Permissions(Permissions.STICKY_MASK
                | Permissions.GID_MASK | 0754));
        // The POSIX owner, group, mode and flag bits become an Acl through AclHelper.
        Acl acl = AclHelper.convertToBlobAcl(posix);

        Acl read = storedAndRead(acl);

        // Equal marshalled text after the round trip shows that the separators inside the names
        // did not break parsing.
        assertEquals(acl.marshal(), read.marshal());
        assertEquals(acl.getOwner(), read.getOwner());
        assertEquals(acl.getPrimaryGroup(), read.getPrimaryGroup());
        assertEquals(acl.getUserAcl(), read.getUserAcl());
        assertEquals(acl.getCustomGroupAcl(), read.getCustomGroupAcl());
        assertEquals(acl.getGroupAcl(), read.getGroupAcl());
        // Converting back gives the original PosixACL, so the sticky bit, the set-group-id bit and
        // mode 0754 all survive.
        assertEquals(posix, AclHelper.convertToPosixAcl(read));
    }

    @Test
    public void defaultAclsOfTheObjectLayerShowAsPosixOtherBits() throws Exception {
        // The object layer's default ACL for alice reads back as mode 0705: owner rwx, group none,
        // others r-x, with an empty group name.
        Acl file = storedAndRead(FileSystemMetadata.prepareDefaultAcl("alice", true));
        assertEquals(new PosixACL("alice", "", new Permissions(0705)), AclHelper.convertToPosixAcl(file));

        // The default root ACL grants rwx to owner, group and others: 0777.
        Acl root = storedAndRead(FileSystemMetadata.prepareDefaultRootAcl("root", "wheel"));
        assertEquals(new PosixACL("root", "wheel", new Permissions(0777)), AclHelper.convertToPosixAcl(root));
    }

    @Test
    public void emptyAclRoundTripsAndUnreadableTextGivesNull() throws Exception {
        Acl empty = storedAndRead(new Acl());
        assertTrue(empty.isEmpty());
        // An empty ACL converts to the shared EMPTY_POSIX_ACL instance itself, not to an equal
        // copy.
        assertSame(PosixACL.EMPTY_POSIX_ACL, AclHelper.convertToPosixAcl(empty));

        // An owner set to the empty string still counts as an entry, so the ACL is not empty.
        Acl ownerOnly = storedAndRead(new Acl(""));
        assertEquals("", ownerOnly.getOwner());
        assertFalse(ownerOnly.isEmpty());

        // Unreadable input gives null rather than an exception: null text, free text, an unknown
        // permission name ("fly") or an unknown group name ("NOBODY").
        assertNull(Acl.unmarshal(null));
        assertNull(Acl.unmarshal("not an acl"));
        assertNull(Acl.unmarshal("u:bob=read,fly"));
        assertNull(Acl.unmarshal("g:NOBODY=read"));
    }

    @Test
    public void checkGrantsThroughUserGroupOtherAndPublicEntries() throws Exception {
        Acl acl = new Acl();
        acl.setOwner("alice", EnumSet.of(AcePermission.READ, AcePermission.WRITE));
        acl.setPrimaryGroup(new CustomGroup("staff"), EnumSet.of(AcePermission.READ));
        acl.addAce("bob", AcePermission.FULL_CONTROL);
        acl.addAce(Group.OTHER, AcePermission.EXECUTE);
        // The ACL is round-tripped before the checks, so they run against the parsed form.
        acl = storedAndRead(acl);
        Set<CustomGroup> none = Collections.emptySet();
        Set<CustomGroup> staff = Collections.singleton(new CustomGroup("staff"));

        // check takes the user, the permission asked for, the user who owns the object and the
        // user's custom groups.
        assertTrue(acl.check("alice", AcePermission.WRITE, "alice", none));
        assertFalse(acl.check("alice", AcePermission.DELETE, "alice", none));
        // FULL_CONTROL on bob's entry covers DELETE.
        assertTrue(acl.check("bob", AcePermission.DELETE, "alice", none));
        // carol has no entry of her own; READ comes only from membership of staff, the primary
        // group.
        assertTrue(acl.check("carol", AcePermission.READ, "alice", staff));
        assertFalse(acl.check("carol", AcePermission.WRITE, "alice", staff));
        // Without the staff group, carol gets no READ.
        assertFalse(acl.check("carol", AcePermission.READ, "alice", none));
        // The OTHER entry's EXECUTE applies to a user with no other entry.
        assertTrue(acl.check("carol", AcePermission.EXECUTE, "alice", none));
        // the caller names who owns: the owner's entry then applies to that user
        assertTrue(acl.check("dave", AcePermission.WRITE, "dave", none));
        assertFalse(acl.check("dave", AcePermission.WRITE, "alice", none));

        // PUBLIC is added after the round trip and grants READ even to a user named in no entry.
        acl.addAce(Group.PUBLIC, AcePermission.READ);
        assertTrue(acl.check("anonymous", AcePermission.READ, "alice", none));
    }

    @Test
    public void objectAclCheckerDeniesWhatNoEntryGrants() throws Exception {
        Acl acl = new Acl();
        acl.setOwner("alice", EnumSet.of(AcePermission.FULL_CONTROL));
        acl.setPrimaryGroup(new CustomGroup("staff"), EnumSet.of(AcePermission.READ));
        Set<String> groups = new HashSet<>(Collections.singleton("staff"));

        // A check that passes returns without throwing; carol reads through the staff group.
        ObjectAclChecker.checkAcl(acl, new Credential("carol", groups), ObjectOperation.READ);
        try {
            ObjectAclChecker.checkAcl(acl, new Credential("carol", groups), ObjectOperation.WRITE);
            fail("write granted to a group that may only read");
        } catch (ObjectControllerException e) {
            // A refusal is an ObjectControllerException carrying ERROR_ACCESS_DENIED.
            assertEquals(ObjectControllerException.Error.ERROR_ACCESS_DENIED, e.getError());
        }
        // the file service's own super user is trusted
        ObjectAclChecker.checkAcl(acl, new Credential("", new HashSet<String>(), true), ObjectOperation.WRITE);
        // Passing true as the credential's third argument lets WRITE through for the name "root"
        // as well as for an empty name, though neither is in the ACL.
        ObjectAclChecker.checkAcl(acl, new Credential("root", new HashSet<String>(), true), ObjectOperation.WRITE);
    }
}
