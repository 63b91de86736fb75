package com.emc.storageos.blobengine.types;

import com.emc.storageos.blobengine.util.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper to the file system permissions (eg, rwx for owner. need more than a short to store FS  and
 * ACE permissions). It basically hides the permissions in the system.
 *
 *  This permissions class is only a wrapper. it doesn't deal with any ACE specific details whereas PosixAcl has
 *  ACE details translators but no permissions. Object and PAC interface will have to juggle these two by having BlobACLs
 *  which has the file system permissions and ACE details.
 *
 * Any conversion ACE's to fs permissions type should happen here east
 *
 *    2              1             0
 * +-----------+---------------+--------------+
 * |rwx        |rwx            |rwx           | -
 * +-----------+---------------+--------------+
 * | user-id   |group-id       | sticky       |
 * +-----------+---------------+--------------+
 *  r - read; w - write; x - execute permission
 *
 */

public final class Permissions {
	private static final Logger _log = LoggerFactory.getLogger(Permissions.class);
	
	////////////////////////////////////
	// Permissions object definitions //
	////////////////////////////////////

    /**
     * A set of permissions which denote no permission to any level of entities
     */
    public static final Permissions EMPTY_PERMISSIONS = new Permissions(0);

    /**
     * A set of permissions which denote a default directory permissions, i.e. rwxr-xr-x
     */
    public static final Permissions DEFAULT_DIRECTORY_PERMISSIONS = new Permissions(0755);

    /**
     * A set of permissions which denote a default bucket permissions which is wide open to everyone,
     * i.e. rwxrwxrwx.
     */
    public static final Permissions DEFAULT_BUCKET_PERMISSIONS = new Permissions(0777);

    /**
     * A set of permissions which denotes a default anonymous directory permissions (only others have
     * the read, write and execute on this entity, owner and group have none, ie, ------rwx
     */
    public static final Permissions DEFAULT_ANON_DIRECTORY_PERMISSIONS = new Permissions(0007);

    /**
     * A set of permissions which is used when creating symlinks through the namespace. Everyone
     * can read, write and execute it.
     */
    public static final Permissions SYMLINK_PERMISSIONS = new Permissions(0777);

	////////////////////////////
	// Bit mask definitions   //
	////////////////////////////

	/**
     * This is the mask used in checking the sticky bit.
     */
    public static final int STICKY_MASK = 0001000;

    /**
     * This is the mask used in checking the UID bit.
     */
    public static final int UID_MASK = 0004000;

    /**
     * This is the mask used in checking the GID bit.
     */
    public static final int GID_MASK = 0002000;

    /**
     * TODO: rename it to permission component remove the reference to owner group and others. This is an
     * access component -- who is the owner, members of the group or all other users
     */
    public enum Component {
    	/**
    	 * Offsets are the bit shifts for each rwx triple. For 0754, OWNER gives (0754 >> 6) & 7 =
    	 * 7, GROUP gives (0754 >> 3) & 7 = 5, and OTHER gives 4.
    	 */
    	OWNER(6),
    	GROUP(3),
    	OTHER(0);

    	/**
    	 * The amount to shift by to get the permission bits into place for the
    	 * component. For example, the "owner" bits 8-6 are right shifted by six
    	 * to get bits 2-0, while the "other" bits 2-0 are not shifted at all.
    	 */
    	private final int _offset;

    	private Component(int offset) {
    		_offset = offset;
    	}

    	public final int offset() {
    		return _offset;
    	}
    }

    /**
     * Defines the permission mask
     */
    public enum Permission {
    	/**
    	 * Masks apply to one component after shifting. The combined masks require every bit they
    	 * contain.
    	 */
    	READ(0004),
    	WRITE(0002),
    	EXECUTE(0001),
    	READ_EXECUTE(0005),
    	WRITE_EXECUTE(0003);

    	private final int _mask;
    	private Permission(int mask) {
    		_mask = mask;
    	}

    	public final int mask() { return _mask; }
    }


    ////////////////////
    // Implementation //
    ////////////////////

    private final int _permissions;

    /**
     * Mask used to mask off the rwx bits for a single component.
     */
    private static final int COMPONENT_MASK = 0007;

    /**
     * Only negative values are rejected. Bits above 07777 are kept, and they take part in value()
     * and equals.
     */
    public Permissions(int permissions) {
    	Validate.isNotNegative(permissions, "permissions");
    	_permissions = permissions; // TODO: assert the permissions is representable by 12-bit.
    }

    /**
     * Checks whether or not the permissions grant <b>permission</b> for the given <b>component</b>
     * of access to the object.
     *
     * @param component
     * @param permission
     * @return
     */
    public final boolean has(Component component, Permission permission) {
    	// All bits of the mask must be set. For 0754, has(GROUP, READ_EXECUTE) is true (5 & 5 ==
    	// 5), but has(OTHER, READ_EXECUTE) is false (4 & 5 == 4).
    	Validate.isNotNull(component, "component");
    	Validate.isNotNull(permission, "permission");

    	int permissions = component(component);
    	return (permissions& permission.mask()) == permission.mask();
    }

    /**
     * The owner bits count only when isOwner is set, and the group bits only when isGroupMember
     * is set. A grant in the other bits is enough on its own, whatever the caller's identity.
     */
    public final boolean hasPermission(Permission expectedPermission, boolean isOwner, boolean isGroupMember) {
    	Validate.isNotNull(expectedPermission, "permission");

    	_log.debug("isOwner : {}, Owner Perms: {}, Group Perms: {}, Public Perms: {}"
 			, isOwner, has(Component.OWNER, expectedPermission), has(Component.GROUP, expectedPermission)
 			, has(Component.OTHER, expectedPermission));

    	return (isOwner && has(Component.OWNER, expectedPermission)) ||
    		   (isGroupMember && has(Component.GROUP, expectedPermission)) ||
    		   (has(Component.OTHER, expectedPermission));
    }

    /**
     * Sticky, UID and GID bits sit above the three rwx triples. Their constants have no overlap
     * with any component mask.
     */
    public final boolean hasStickyBit() {
        return (_permissions & STICKY_MASK) == STICKY_MASK;
    }

    public final boolean hasUIDBit() {
        return (_permissions & UID_MASK) == UID_MASK;
    }

    public final boolean hasGIDBit() {
        return (_permissions & GID_MASK) == GID_MASK;
    }

    /**
     * Returns the raw permission value
     */
    public final int value() {
    	return _permissions;
    }

    /**
     * Returns the raw permission value for a particular component. The actual bits will be masked
     * out so they occupy just bits 2,1,0 - good for printing as octal.
     *
     * @param component
     * @return
     */
    public final int component(Component component) {
    	// Shifting before masking leaves the three bits in positions 2-0. For 0640, OWNER gives 6.
    	return (_permissions >> component.offset()) & COMPONENT_MASK;
    }

    /**
     * Returns just the sticky bit. Useful for copying the permissions such as with a link creation.
     */
    public final int stickyBit() {
        // The masked bit is returned still in place (0 or 01000), so it can be OR-ed straight into
        // another value.
        return _permissions & STICKY_MASK;
    }

    /**
     * Two instances are equal when their raw values are equal, including any special bits.
     */
    @Override
    public final boolean equals(Object other)
    {
    	//TODO: Do we need to similar permissions between ACE and CEPH ?
    	// Remove equals or implement == and then convert from ACE to bits on the fly
    	// The whole idea is to make this an opaque object. If equality is needed and
    	// there are two representaions then a null implementation will be better
    	if (this == other) return true;
    	if (!(other instanceof Permissions)) return false;
    	Permissions permissions = (Permissions) other;
    	return _permissions == permissions._permissions;
    }

    @Override
    public final int hashCode()
    {
    	return _permissions;
    }

    //
    // literal character representation of permissions.
    // eg, rwxr-xr-x for directory creation, rwxrwxrwx for bucket creation
    //
    @Override
	public final String toString() {
		// The UID, GID and sticky bits replace the execute letter of their triple: a lower-case
		// letter when execute is also set, an upper-case one when it is not. For example, 04755
		// gives "rwsr-xr-x" and 01777 gives "rwxrwxrwt".
		StringBuilder sb = new StringBuilder();
		sb.append(has(Component.OWNER, Permission.READ) ? "r" : "-");
		sb.append(has(Component.OWNER, Permission.WRITE) ? "w" : "-");
		if(!hasUIDBit())
			sb.append(has(Component.OWNER, Permission.EXECUTE) ? "x" : "-");
		else
			sb.append(has(Component.OWNER, Permission.EXECUTE) ? "s" : "S");

		sb.append(has(Component.GROUP, Permission.READ) ? "r" : "-");
		sb.append(has(Component.GROUP, Permission.WRITE) ? "w" : "-");
		if(!hasGIDBit())
			sb.append(has(Component.GROUP, Permission.EXECUTE) ? "x" : "-");
		else
			sb.append(has(Component.GROUP, Permission.EXECUTE) ? "s" : "S");


		sb.append(has(Component.OTHER, Permission.READ) ? "r" : "-");
		sb.append(has(Component.OTHER, Permission.WRITE) ? "w" : "-");
		if(!hasStickyBit())
			sb.append(has(Component.OTHER, Permission.EXECUTE) ? "x" : "-");
		else
			sb.append(has(Component.OTHER, Permission.EXECUTE) ? "t" : "T");

		return sb.toString();
	}

}
