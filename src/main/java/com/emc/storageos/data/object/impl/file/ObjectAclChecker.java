/*
 * Decides whether a credential may perform an object operation under an object's ACL: it throws an
 * access-denied ObjectControllerException when the credential may not, and returns normally
 * otherwise. Each ObjectOperation names the AcePermission to check, plus an update flag and a
 * privileged flag. checkAcl first lets processBucketOwnerChanged handle a bucket ownership change,
 * which can reject a former owner outright or rewrite the ACL owner to the new bucket owner. The
 * resulting owner id then feeds the owner shortcut for ACL writes, the HDFS trusted pass, and the
 * ACL check on the uid and then on the mapped uid.
 */
package com.emc.storageos.data.object.impl.file;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.acl.CustomGroup;

import java.util.HashSet;
import java.util.Set;

public class ObjectAclChecker {
    /**
     * Only WRITE, SET_OBJECT_ACL and DELETE are marked as updates, and only PRIVILEGED_WRITE is
     * marked as privileged.
     */
    public enum ObjectOperation {
        READ(AcePermission.READ, false, false),
        WRITE(AcePermission.WRITE, true, false),
        SET_OBJECT_ACL(AcePermission.WRITE_ACL, true, false),
        GET_OBJECT_ACL(AcePermission.READ_ACL, false, false),
        EXECUTE(AcePermission.EXECUTE, false, false),
        PRIVILEGED_WRITE(AcePermission.PRIVILEGED_WRITE, false, true),
        DELETE(AcePermission.DELETE, true, false);

        private final AcePermission checkedPermission;
        private final boolean isUpdateOperation;
        private final boolean isPrivilegedOperation;

        ObjectOperation(AcePermission checkedPermission, boolean isUpdateOperation, boolean isPrivilegedOperation) {
            this.checkedPermission = checkedPermission;
            this.isUpdateOperation = isUpdateOperation;
            this.isPrivilegedOperation = isPrivilegedOperation;
        }

        public AcePermission getCheckedAcePermission() {
            return this.checkedPermission;
        }

        public boolean isUpdateOperation() {
            return this.isUpdateOperation;
        }

        public boolean isPrivilegedOperation() {
            return this.isPrivilegedOperation;
        }
    }

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ObjectAclChecker.class);

    public static void checkAcl(Acl acl, Credential cred, ObjectOperation operation)
            throws ObjectControllerException {
        // A missing credential or ACL, or a null or empty uid, ends the check without throwing, so
        // the operation goes ahead with no permission test.
        if (cred == null) {
            return;
        }
        if (acl == null) {
            return;
        }

        String uid = cred.getUid();
        String mappedUid = cred.getMappedUid();
        Set<CustomGroup> customGroups = cred.getCustomGroups();

        if (uid == null || uid.isEmpty()) {
            return;
        }

        // This runs before every grant below, so a former bucket owner is refused even for
        // SET_OBJECT_ACL or under HDFS trust; it may also change the owner of the passed Acl in
        // place.
        String ownerId = processBucketOwnerChanged(uid, cred, operation, acl);

        if (_log.isDebugEnabled()) {
            _log.debug("check user {} with action {} on object with acl/owner/group {}", new String[] { uid, operation.toString(), acl.toString() });
        }

        // The owner is always allowed to set the ACL
        if (isAclWriteWithImplicitGrant(operation, uid, ownerId)) {
            return;
        }
		
        // For Hadoop, Let it pass 
        if (cred.getHdfsTrustedStatus() != null && cred.getHdfsTrustedStatus()) {
            return;
        }

        boolean allowed = acl.check(uid, operation.getCheckedAcePermission(), ownerId, customGroups);
        // The mapped uid is tried only after the uid itself fails, with the same permission, owner
        // id and custom groups.
        if (!allowed && mappedUid != null) {
            allowed = acl.check(mappedUid, operation.getCheckedAcePermission(), ownerId, customGroups);
        }
        if (!allowed) {
            _log.error("not permit, cred {} with action {} on object with acl/owner/group {}", new Object[] { cred, operation, acl.toString() });
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_ACCESS_DENIED, "cred: %s is not allowed to %s",
                    new Object[] { cred.toString(), operation });
        }
        return;
    }

    /**
     * Returns true only for SET_OBJECT_ACL by a caller that Acl.isOwner accepts as owner; any
     * other operation by the owner still goes through the ACL check.
     */
    private static boolean isAclWriteWithImplicitGrant(ObjectOperation operation, String uid, String ownerId) {
        if (operation == ObjectOperation.SET_OBJECT_ACL && Acl.isOwner(uid, ownerId)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the owner id to use for the check. Nothing happens unless the credential reports an
     * ownership change and the ACL owner differs from the new owner. Example: previous owners {B},
     * new owner B2, ACL owner B. Caller B is denied, while for caller C the ACL owner is rewritten
     * to B2 with FULL_CONTROL, so B2 counts as owner from then on.
     */
    private static String processBucketOwnerChanged(String uid, Credential cred, ObjectOperation operation, Acl acl)
            throws ObjectControllerException {
        // if the bucket owner got changed
        String ownerId = acl.getOwner();
        if (cred.hasBucketOwnerChanged() && !cred.getBucketNewOwner().equals(ownerId)) {
            // This is checked before any owner rewrite, so a former owner is refused whatever the
            // ACL grants them.
            if (cred.getBucketPreviousOwners().contains(uid)) {
                _log.error("cred {}, a previous bucket owner, is not allowed to perform {} on object", cred.toString(), operation.name());
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_ACCESS_DENIED,
                        " cred : %s, previously a bucket owner is not allowed to %s", new String[] { cred.toString(), operation.name() });
            }
            if (cred.getBucketPreviousOwners().contains(ownerId) && !ownerId.equals(cred.getBucketNewOwner())) {
                // special process for B & B', the ownerId is still B, it needs to be changed to B' to pass the acl check
                Set<AcePermission> permissions = new HashSet<AcePermission>();
                permissions.add(AcePermission.FULL_CONTROL);
                // The caller's Acl object is changed, so the new owner stays in it after this
                // check returns.
                acl.setOwner(cred.getBucketNewOwner(), permissions);
                ownerId = acl.getOwner();
            }
        }
        return ownerId;
    }

}
