package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Permissions;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.acl.CustomGroup;
import com.emc.storageos.objcontrol.object.shared.acl.Group;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class, checks acl from file attributes,
 * credentials of user associated with current request
 * and desired operation, and tells if user has permission
 * to perform requested operation.
 * 
 */
public class PosixAclHelper {

    private static final Logger _log = LoggerFactory.getLogger(PosixAclHelper.class);

    /**
     * Grants if any one of the user, custom-group, all-users or public entries allows the
     * permission. Entries are checked in that order and the first match returns. No entry can
     * deny, and a null acl always denies.
     */
    private static final boolean hasAccess(Nfs3FileAttributes fileAttributes, Permissions.Permission expectedPermission, Credential credential) {

        AcePermission expectedAcePermission = convertPermToAce(expectedPermission);

        Acl acl = fileAttributes.getAcl();

        if (_log.isDebugEnabled()) {
            _log.debug("FileAttributes: {} ExpectedPermission: {} credential: {} Acl: {}", fileAttributes, expectedPermission, credential, acl);
        }

        if (acl != null) {

            // Look for the specific user
            Set<AcePermission> userPerms = acl.getUserAcl().get(credential.getUid());
            // The user entry is keyed by the credential's uid. A missing entry falls through to
            // the group checks.
            if (userPerms != null) {
                if (evaluateFCBugPermission(userPerms, expectedAcePermission)) {
                    return true;
                }
            }

            // Look for a custom group that this credential belongs to that has the requested permission
            for (CustomGroup cg : credential.getCustomGroups()) {
                Set<AcePermission> customGroupPerms = acl.getCustomGroupAcl().get(cg);
                // Every custom group of the credential is tried, and any single group with the
                // permission is enough.
                if (customGroupPerms != null) {
                    if (evaluateFCBugPermission(customGroupPerms, expectedAcePermission)) {
                        return true;
                    }
                }
            }

            // Look for Allusers group
            Set<AcePermission> all_user_perms = acl.getGroupAcl().get(Group.ALL_USERS);
            if (all_user_perms != null) {
                if (evaluateFCBugPermission(all_user_perms, expectedAcePermission)) {
                    return true;
                }
            }

            // Look for Public user
            Set<AcePermission> public_perms = acl.getGroupAcl().get(Group.PUBLIC);
            // Public is checked last, after the all-users group.
            if (public_perms != null) {
                if (evaluateFCBugPermission(public_perms, expectedAcePermission)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Evaluates permission, treating full control without any of rwx as granting access.
     * 
     * @param permissions
     *            set of permissions
     * @param expectedPermission
     *            permission to check for user or group in acl
     * @return true if user or group has correct access privileges
     */
    private static boolean evaluateFCBugPermission(Set<AcePermission> permissions, AcePermission expectedPermission) {
        _log.debug("Evaluate FCBguPermissions: {} expected: {}", permissions, expectedPermission);
        // A missing set grants nothing.
        if (permissions == null) {
            return false;
        }
        // If permission exists return true
        if (permissions.contains(expectedPermission)) {
            return true;
        }
        // Now check if 'F' is there and none of rwx is present then return true
        boolean read = permissions.contains(AcePermission.READ);
        boolean write = permissions.contains(AcePermission.WRITE);
        boolean execute = permissions.contains(AcePermission.EXECUTE);
        boolean fullControl = permissions.contains(AcePermission.FULL_CONTROL);

        // FULL_CONTROL alone grants every permission. Once any of read, write or execute is
        // listed, only the listed ones count. For example, {FULL_CONTROL} grants WRITE, but
        // {FULL_CONTROL, READ} does not.
        if (!read && !write && !execute && fullControl) {
            return true;
        }
        return false;
    }

    /**
     * Converts Permissions.Permission enum to AcePermission enum
     * 
     * @param permission permission to convert
     * @return matching AcePermission, READ for anything else
     */
    private static AcePermission convertPermToAce(Permissions.Permission permission) {
        switch (permission) {
            case READ:
                return AcePermission.READ;
            case WRITE:
                return AcePermission.WRITE;
            case EXECUTE:
                return AcePermission.EXECUTE;
            // Any permission other than READ, WRITE or EXECUTE is checked as READ.
            default:
                return AcePermission.READ;
        }
    }

    /**
     * Checks if IAM user can list directory contents
     *
     * @param fileAttributes file attributes needed to get acl for directory
     * @param credential credential of user
     * @return true if user can perform this operation.
     */
    public static final boolean canListDirectory(Nfs3FileAttributes fileAttributes, Credential credential) {
        return hasAccess(fileAttributes, Permissions.Permission.READ, credential);
    }

    /**
     * Checks if IAM user can read directory contents with attributes
     *
     * @param fileAttributes file attributes needed to get acl for directory
     * @param credential credential of user
     * @return true if user can perform this operation.
     */
    public static final boolean canListDirectoryWithAttributes(Nfs3FileAttributes fileAttributes, Credential credential) {
        // Read and execute are evaluated separately, so both must be granted, possibly by
        // different ACL entries.
        return canListDirectory(fileAttributes, credential) && hasAccess(fileAttributes, Permissions.Permission.EXECUTE, credential);
    }

    /**
     * Checks if IAM user can read file contents
     * 
     * @param fileAttributes file attributes needed to get acl for file
     * @param credential credential of user
     * @return true if user can perform this operation.
     */
    public static final boolean canReadFile(Nfs3FileAttributes fileAttributes, Credential credential) {
        return hasAccess(fileAttributes, Permissions.Permission.READ, credential);
    }

    /**
     * Checks if IAM user has execute rights on a file.
     *
     * @param fileAttributes file attributes needed to get acl for file
     * @param credential credential of user
     * @return true if user can perform this operation.
     */
    public static final boolean canExecute(Nfs3FileAttributes fileAttributes, Credential credential) {
        return hasAccess(fileAttributes, Permissions.Permission.EXECUTE, credential);
    }

    /**
     * Checks if IAM user can overwrite file contents
     * 
     * @param fileAttributes file attributes needed to get acl for file
     * @param credential credential of user
     * @return true if user can perform this operation.
     */
    public static final boolean canWriteFile(Nfs3FileAttributes fileAttributes, Credential credential) {
        // The assert only runs with assertions enabled. Otherwise a null argument fails inside
        // hasAccess when the acl is read.
        assert fileAttributes != null;
        return hasAccess(fileAttributes, Permissions.Permission.WRITE, credential);
    }

    /**
     * Checks if IAM user can create file
     * 
     * @param fileAttributes file attributes needed to get acl for file
     * @param credential credential of user
     * @return true if user can perform this operation.
     */
    public static final boolean canCreateFile(Nfs3FileAttributes fileAttributes, Credential credential) {
        // Write and execute are both required, each possibly granted by a different entry.
        return hasAccess(fileAttributes, Permissions.Permission.WRITE, credential) && hasAccess(fileAttributes, Permissions.Permission.EXECUTE, credential);
    }

    /**
     * Checks if IAM user can create directory
     * 
     * @param fileAttributes file attributes needed to get acl for directory
     * @param credential credential of user
     * @return true if user can perform this operation.
     */
    public static final boolean canCreateDirectory(Nfs3FileAttributes fileAttributes, Credential credential) {
        return hasAccess(fileAttributes, Permissions.Permission.WRITE, credential) && hasAccess(fileAttributes, Permissions.Permission.EXECUTE, credential);
    }

    /**
     * Checks if IAM user can remove object
     * 
     * @param objAttributes file/directory attributes needed to get acl for file/directory
     * @param parentDirAttributes parent directory attributes needed to get acl for directory
     * @param tenant tenant to which user belongs
     * @param credential credential of user
     * @return OK if user can perform this operation.
     */
    public static final Nfs3Status canRemove(Nfs3FileAttributes objAttributes, Nfs3FileAttributes parentDirAttributes, String tenant, 
            Credential credential) {
        //Check WRITE and EXECUTE permission in parent directory
        if (!(hasAccess(parentDirAttributes, Permissions.Permission.WRITE, credential) && hasAccess(parentDirAttributes, Permissions.Permission.EXECUTE, credential))) {
            // Missing write or execute on the parent yields NFS3ERR_ACCES, and this is checked
            // before the sticky-bit rule.
            return Nfs3Status.NFS3ERR_ACCES;
        } else {
            //With the sticky bit set on the parent, only the owner of the object or of the directory may remove it.
            TenantUserGroupMapper tenantUGMapper = TenantUserGroupMapper.getInstance();
            // With the sticky bit set, the caller's mapped uid must own the object or the parent,
            // otherwise NFS3ERR_PERM is returned. Without the sticky bit, write and execute on the
            // parent are enough.
            if (FileHelper.isSticky(parentDirAttributes) && objAttributes.getUid() != tenantUGMapper.getUserIdByName(tenant, credential.getUid()) &&
                    parentDirAttributes.getUid() != tenantUGMapper.getUserIdByName(tenant, credential.getUid())) {
                return Nfs3Status.NFS3ERR_PERM;
            } else {
                return Nfs3Status.NFS3_OK;
            }
        }
    }
}
