package com.emc.storageos.data.object.dataAccess;

import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

/**
 * Checks a caller's right to an operation on the keys of a bucket against the bucket's ACL.
 * Creating and deleting keys needs WRITE, reading and listing them READ. The bucket owner and a
 * trusted credential may do everything.
 */
public class KeyPoolAclChecker {

    public enum KeyPoolOperation {
        CREATE_KEY(AcePermission.WRITE),
        READ_KEY(AcePermission.READ),
        DELETE_KEY(AcePermission.WRITE),
        LIST_KEYS(AcePermission.READ);

        private final AcePermission _permission;

        KeyPoolOperation(AcePermission permission) {
            _permission = permission;
        }

        public AcePermission getPermission() {
            return _permission;
        }
    }

    /**
     * @throws ObjectAccessException ERROR_ACCESS_DENIED when the caller may not do the operation
     */
    public static void checkAccess(String bucketName, Acl bucketAcl, String bucketOwner, Credential cred,
            KeyPoolOperation operation) throws ObjectAccessException {
        if (operation == null || cred == null || Boolean.TRUE.equals(cred.getHdfsTrustedStatus())) {
            return;
        }
        String uid = cred.getUid();
        if (Acl.isOwner(uid, bucketOwner) || Acl.isOwner(cred.getMappedUid(), bucketOwner)) {
            return;
        }
        if (bucketAcl != null && bucketAcl.check(uid, operation.getPermission(), bucketOwner, cred.getCustomGroups())) {
            return;
        }
        throw new ObjectAccessException(ObjectAccessException.Error.ERROR_ACCESS_DENIED,
                "user %s may not %s in bucket %s", uid, operation.name(), bucketName);
    }
}
