package com.emc.storageos.blobengine.util;

import com.emc.storageos.blobengine.types.Permissions;
import com.emc.storageos.blobengine.types.PosixACL;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.acl.CustomGroup;
import com.emc.storageos.objcontrol.object.shared.acl.Group;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Contains helper methods for converting POSIX permissions to BlobAcl and vice versa.
 */
public class AclHelper {

    /**
     * Converts a BlobAcl set to POSIX ACL. Basic mapping is outlined below:
     * Full Control Perm alone (without Read/Write/Execute) gives everything -> RWX
     * Read/Execute/Write gives respective r/w/x permission
     *
     * Owner ID: the owner of the blob acl, or the only entry of the userMap if no owner is set.
     *
     * Group ID: the primary group of the blob acl, or the only custom group if no primary group is set.
     *
     * Others: permissions of both the public and the all users groups.
     *
     * @param acl
     * @return Posix ACL
     */
    public static final PosixACL convertToPosixAcl(Acl acl) {
    	Validate.isNotNull(acl, "acl");

    	// An empty ACL returns the shared constant, so callers get the same instance every time.
    	if(acl.isEmpty()) {
    		return PosixACL.EMPTY_POSIX_ACL;
    	}

        // findOwner may return "", and findPrimaryGroup may return null. The lookups below then
        // give those components no bits.
        String owner = findOwner(acl);
        CustomGroup group = findPrimaryGroup(acl);
        // Compound OR-assignment narrows each int back to short. The largest value used here is
        // 07777 | 02000, which fits.
        short permissions = 0;

        // mask out owner privileges
        permissions |= makePermissionMask(Permissions.Component.OWNER, acl.getUserAcl().get(owner));
        // mask out group privileges (only the primary group is used)
        permissions |= makePermissionMask(Permissions.Component.GROUP, acl.getCustomGroupAcl().get(group));
        // mask out privileges for "everyone" (both public and all users are set by these statements)
        permissions |= makePermissionMask(Permissions.Component.OTHER, acl.getGroupAcl().get(Group.PUBLIC));
        // PUBLIC and ALL_USERS are OR-ed together, so OTHER holds the union of both grants. The
        // UID bit is never set by this conversion.
        permissions |= makePermissionMask(Permissions.Component.OTHER, acl.getGroupAcl().get(Group.ALL_USERS));

        if(acl.isSticky()) {
        	permissions |= Permissions.STICKY_MASK;
        }

        if(acl.isSgid()) {
        	permissions |= Permissions.GID_MASK;
        }

        return new PosixACL(owner, group != null ? group.getGroupName() : "", new Permissions(permissions));
    }

    /**
     * Converts basic POSIX ACL to Blob ACL. Notes:
     *
     * Owner: Owner id is mapped to owner of the blob acl with the owner permissions plus READ_ACL and WRITE_ACL.
     *
     * CustomGroup: The group is mapped to the primary group with the group permissions plus READ_ACL.
     *
     * AllUsers: AllUsers get the other permissions plus READ_ACL, and WRITE_ACL if there is no owner.
     *
     * Authenticated/public users: No permissions are granted to these users.
     *
     * SGID and sticky bit: copied from the permissions.
     *
     * @param posixAcl
     * @return Blob ACL
     */
    public static final Acl convertToBlobAcl(PosixACL posixAcl) {
    	Validate.isNotNull(posixAcl, "posixAcl");

        Acl ret = new Acl();

        // This null check is redundant with the constructor's, but an empty owner string still
        // counts as no owner here.
        boolean hasValidOwner = posixAcl.owner() != null && !posixAcl.owner().isEmpty();
        if(hasValidOwner) {
        	ret.setOwner(posixAcl.owner(), makePermissions(Permissions.Component.OWNER, posixAcl.permissions(), true));
        }

        // A primary group is written only when there is a group name. Without one, the group bits are
        // not carried over.
        if(!posixAcl.group().isEmpty()) {
        	ret.setPrimaryGroup(
        			new CustomGroup(posixAcl.group()),
        			makePermissions(Permissions.Component.GROUP, posixAcl.permissions(), false));
        }

        // Only ALL_USERS receives the "other" bits. When no owner was set, this entry also gets
        // WRITE_ACL so that someone can still change the ACL.
        ret.addAce(Group.ALL_USERS,
        		makePermissions(Permissions.Component.OTHER, posixAcl.permissions(), !hasValidOwner));

        // Only the sticky and GID bits are carried over. The UID bit has no counterpart in the
        // blob ACL.
        ret.setSticky(posixAcl.permissions().hasStickyBit());
        ret.setSgid(posixAcl.permissions().hasGIDBit());

        return ret;
    }

    /**
     * Returns the "dominant" entry in BlobACL. From a POSIX perspective, this will be used as the "owner". The policy we use for selecting owner are:
     *
     * 1. The owner of the acl, if set.
     * 2. Otherwise the only entry of userACL, if it has exactly one entry; else an empty string.
     *
     * @param acl
     * @return
     */
    private static final String findOwner(Acl acl) {
        String owner = acl.getOwner();
        // An owner that is non-null but empty is returned as is, without falling back to the user
        // entries.
        if(null != owner) return owner;

        // The fallback applies only when there is exactly one user entry. With two or more entries
        // it would be ambiguous, so "" is returned.
        if(acl.getUserAcl().size() == 1) {
            for(String firstOwner : acl.getUserAcl().keySet()) {
                    return firstOwner;
            }
        }
        return "";
    }

    /**
     * From a POSIX perspective, the primary group is the primary group of the acl, or else the only
     * custom group if there is exactly one; otherwise null.
     *
     * @param acl
     * @return
     */
	private static final CustomGroup findPrimaryGroup(Acl acl) {
    	// The same rule as findOwner: an explicit primary group wins. Otherwise the sole custom
    	// group is used, and null is returned when there is none or more than one.
    	if(acl.getPrimaryGroup() != null)
    		return acl.getPrimaryGroup();

    	if(acl.getCustomGroupAcl().size() == 1) {
            for(CustomGroup firstGroup : acl.getCustomGroupAcl().keySet()) {
                    return firstGroup;
            }
    	}

    	return null;
    }

    /**
     * Translates fs permissions to Ace permissions. Note, we do not pack the entire Blob Acl from posix perms
     * such as userid, custom group name but we only help maintain the component perms across layers.
     *
     * NOTE: READ_ACL is always granted; WRITE_ACL is granted only when isOwner is set
     *
     * @param component
     * @param permissions
     * @param isOwner
     * @return
     */
    private static final Set<AcePermission> makePermissions(Permissions.Component component, Permissions permissions, boolean isOwner) {
    	Validate.isNotNull(component, "component");
    	Validate.isNotNull(permissions, "permissions");

    	boolean read = permissions.has(component, Permissions.Permission.READ);
    	boolean write = permissions.has(component, Permissions.Permission.WRITE);
    	boolean execute = permissions.has(component, Permissions.Permission.EXECUTE);
    	// Every result includes READ_ACL. The set is fresh and mutable, because updatePermissions
    	// adds WRITE_ACL to it afterwards.
    	Set<AcePermission> ret = EnumSet.of(AcePermission.READ_ACL);
        if(read)
        	ret.add(AcePermission.READ);
        if(write)
        	ret.add(AcePermission.WRITE);
        if(execute)
        	ret.add(AcePermission.EXECUTE);

        if(isOwner)
        	ret.add(AcePermission.WRITE_ACL);

    	return ret;
    }

    /**
     * From a POSIX ACE component's permissions, create a POSIX compatible mask based on a similar translation as above
     *
     * @param component
     * @param set
     * @return
     */
    private static final short makePermissionMask(Permissions.Component component, Set<AcePermission> set) {
    	Validate.isNotNull(component, "component");

    	// A component with no entry contributes no bits.
    	short ret = 0;
    	if(set == null) {
    		return ret;
    	}

    	boolean read    = set.contains(AcePermission.READ);
    	boolean write   = set.contains(AcePermission.WRITE);
    	boolean execute = set.contains(AcePermission.EXECUTE);
    	boolean fullControl = set.contains(AcePermission.FULL_CONTROL);

    	//
    	// If the read/write/execute is not set and full control is, then everything
    	// is allowed except write_acl which is not explainable in POSIX ACL perms
    	//
    	if (!read && !write && !execute && (fullControl)) {
    	    // FULL_CONTROL counts as rwx only when none of READ, WRITE or EXECUTE is present.
    	    // {READ, FULL_CONTROL} yields only read.
    	    ret |= Permissions.Permission.READ.mask() |
            	   Permissions.Permission.WRITE.mask() |
            	   Permissions.Permission.EXECUTE.mask();
            return (short) (ret << component.offset());
    	}

        if(read)
        	ret |= Permissions.Permission.READ.mask();
        if(write)
        	ret |= Permissions.Permission.WRITE.mask();
        if(execute)
        	ret |= Permissions.Permission.EXECUTE.mask();

        // For example, {READ, EXECUTE} for GROUP gives 5 << 3 = 050. The shifted value never
        // exceeds 0700, so the cast is lossless.
        return (short) (ret << component.offset());
    }

    ////////////////////////////////////////////////////////////////////
    // POSIX specific utilities                                  //
    ///////////////////////////////////////////////////////////////////

    /**
     * Updates the owner and the primary group of the acl.
     *
     * If the acl has no owner yet and a non-empty owner is given, the acl is returned unchanged.
     * A non-empty owner gets its previous permissions plus READ_ACL, WRITE_ACL and FULL_CONTROL.
     * A non-empty group becomes the primary group, keeping its previous permissions or READ_ACL if it had none.
     *
     * @param acl
     * @param owner
     * @param group
     * @return
     */

    public static final Acl updateOwner(Acl acl, String owner, String group) {
    	// TODO: support group name as user name rule. The policy governing this has to be local and
    	// cannot simply rely on the caller. The "parameter" is a weak concept.

    	validateAcl(acl);
    	Validate.isNotNull(owner, "owner");
    	Validate.isNotNull(group, "group");

        // The ACL is mutated in place and the same object is returned.
        boolean hasValidOwner = acl.getOwner() != null && !acl.getOwner().isEmpty();
        // If the ACL has no owner and a non-empty owner is requested, nothing is changed, and the
        // group is not updated either.
        if(!hasValidOwner && !owner.isEmpty())
        	return acl;

        ////////////////////////////////////////////////////////////////////////////////////////
        //  Update owner's users
        ///////////////////////////////////////////////////////////////////////////////////////

        if(!owner.isEmpty()) {
	        // The new owner always ends up with READ_ACL, WRITE_ACL and FULL_CONTROL.
	        Set<AcePermission> basicOwnerPerms = EnumSet.of(AcePermission.READ_ACL, AcePermission.WRITE_ACL, AcePermission.FULL_CONTROL);
	        Set<AcePermission> newOwnerOldPerms = acl.getUserAcl().get(owner);

	        if(newOwnerOldPerms == null || newOwnerOldPerms.isEmpty()) {
	        	// Edge case where critical things are not set
	        	acl.setOwner(owner, basicOwnerPerms);
	        } else {
		        // The set taken from the user map is extended in place before being passed back as
		        // the owner's permissions.
		        newOwnerOldPerms.addAll(basicOwnerPerms);
	        	acl.setOwner(owner, newOwnerOldPerms);
	        }
        }

        ////////////////////////////////////////////////////////////////////////////////////////
        //  Update group
        ///////////////////////////////////////////////////////////////////////////////////////

        if(!group.isEmpty()) {
        	// An existing entry for the group keeps its permissions. A group with no permissions
        	// gets READ_ACL alone.
        	Set<AcePermission> acePermissions = acl.getCustomGroupAcl().get(new CustomGroup(group));

        	if(acePermissions == null || acePermissions.isEmpty())
        		acePermissions = EnumSet.of(AcePermission.READ_ACL);

	    	acl.setPrimaryGroup(new CustomGroup(group), acePermissions);
        }

        return acl;
    }


    public static final Acl updatePermissions(Acl acl, Permissions permissions) {
    	// The ACL is mutated in place and the same object is returned.
    	validateAcl(acl);

    	// Make an internal utility class so "group", "owner" can be represented internally rather than exposing it to the plethora of functions in the class. (TODO)
    	String owner = findOwner(acl);
    	String group = findPrimaryGroupName(acl);

    	// Constructing the PosixACL checks that permissions is non-null. findOwner never returns
    	// null, so the owner check always passes.
    	PosixACL posixAcl = new PosixACL(owner, group, permissions);

    	Set<AcePermission> newOwnerPermissions = makePermissions(Permissions.Component.OWNER, posixAcl.permissions(), true);
    	Map<String, Set<AcePermission>> userAclMap = acl.getUserAcl();
    	// The owner entry is replaced outright. Its WRITE_ACL comes from isOwner = true, not from
    	// the old entry.
    	userAclMap.put(owner, newOwnerPermissions);

    	Map<CustomGroup, Set<AcePermission>> customGroupAclMap = acl.getCustomGroupAcl();
    	// The old group entry must be read before the put below replaces it, or any WRITE_ACL it
    	// held would be lost.
    	Set<AcePermission> oldGroupPermissions = customGroupAclMap.get(new CustomGroup(group));
    	Set<AcePermission> newGroupPermissions = makePermissions(Permissions.Component.GROUP, posixAcl.permissions(), false);

    	if(oldGroupPermissions != null && oldGroupPermissions.contains(AcePermission.WRITE_ACL))
    		newGroupPermissions.add(AcePermission.WRITE_ACL);
    	customGroupAclMap.put(new CustomGroup(group), newGroupPermissions);

    	Map<Group, Set<AcePermission>> groupAclMap = acl.getGroupAcl();
    	Set<AcePermission> oldAllUserPermissions = groupAclMap.get(Group.ALL_USERS);
    	Set<AcePermission> newAllUserPermissions = makePermissions(Permissions.Component.OTHER, posixAcl.permissions(), false);

    	// As with the group, WRITE_ACL held by ALL_USERS survives. PUBLIC entries are left
    	// untouched.
    	if(oldAllUserPermissions != null && oldAllUserPermissions.contains(AcePermission.WRITE_ACL))
    		newAllUserPermissions.add(AcePermission.WRITE_ACL);

    	groupAclMap.put(Group.ALL_USERS, newAllUserPermissions);

    	// Sticky and GID bits are taken from the new permissions. The UID bit is not stored.
    	acl.setSticky(permissions.hasStickyBit());
    	acl.setSgid(permissions.hasGIDBit());

    	return acl;
    }

    private static final String findPrimaryGroupName(Acl acl) {
    	CustomGroup group = findPrimaryGroup(acl);
    	return group != null ? group.getGroupName() : "";
    }

    ////////////////////////////////////////////////////////////////////
    // Utility class methods                                          //
    ///////////////////////////////////////////////////////////////////

    private static final void validateAcl(Acl acl) {
		if(acl == null) {
			throw new RuntimeException("Invalid Acl");
		}
    }
}
