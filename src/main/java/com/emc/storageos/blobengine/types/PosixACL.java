package com.emc.storageos.blobengine.types;

import com.emc.storageos.blobengine.util.Validate;

/**
 *  This class attempts to provide a basic POSIX-compatible ACL using Blob ACLs. The owner is specified
 *  by a string (can be interpreted as user id or user name). The group is specified by a string (group id or name). The
 *  permissions which each user or group has is specified by a standard rwx format used in POSIX ACLs.
 *
 *  We lose all ACE semantics when we use the PosixACLs class.
 */
public final class PosixACL {
    /**
     * Shared ACL with an empty owner and group and no permission bits. It is returned for every
     * empty blob ACL.
     */
    public static final PosixACL EMPTY_POSIX_ACL = new PosixACL("", "", Permissions.EMPTY_PERMISSIONS);

    private final String _owner;
    private final String _group;
    private final Permissions _permissions;

    /**
     * Public constructor for the class.
     *
     * Take any string for owner and group names such that user name style names, group names and even uuid-like names can be
     * specified. A null group is stored as an empty string.
     * @param owner
     * @param group
     * @param permissions
     */
    public PosixACL(String owner, String group, Permissions permissions) {
    	// The owner must be non-null, while a null group is normalised to "". This lets equals and
    	// hashCode dereference all three fields without null checks.
    	Validate.isNotNull(owner, "owner");
    	Validate.isNotNull(permissions, "permissions");

    	_owner = owner;
    	_group = (group != null) ? group : "";
    	_permissions = permissions;
    }

    /**
     * Gets the string identifier of the owner of object
     *
     * @return
     */
    public final String owner() {
        return _owner;
    }

    public final String group() {
    	return _group;
    }

    /**
     * Returns POSIX permissions for the <b>owner</b>, <b>group</b> and everyone else, aka others
     *
     * @return
     */
    public final Permissions permissions() {
        return _permissions;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PosixACL)) return false;
        PosixACL posixAcl = (PosixACL) other;
        // Owner and group are compared as exact strings, so names differing only in case are
        // treated as distinct.
        return	_owner.equals(posixAcl._owner) &&
        		_group.equals(posixAcl._group) &&
        		_permissions.equals(posixAcl._permissions);
    }

    @Override
    public final int hashCode()
    {
        // This uses the raw permission value, so ACLs that are equal under equals always get the
        // same hash.
        return _owner.hashCode() ^ _group.hashCode() ^ _permissions.value();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("oid="); sb.append(_owner);
        sb.append(","); sb.append("gid="); sb.append(_group);
        sb.append(","); sb.append("perm="); sb.append(_permissions.toString());
        sb.append("}");

        return sb.toString();
    }
}
