/*
 * Maps object-layer error codes to NFSv3 status values, grouping the not-found and the
 * already-exists variants into a single status each.
 */
package com.emc.storageos.blobengine.util;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

public class StatusHelper {

    /**
     * A null status and every code not listed in the switch map to NFS3ERR_SERVERFAULT, so only
     * ERROR_OK yields NFS3_OK. For example, ERROR_KEY_NOT_FOUND and ERROR_PARENT_NOT_FOUND both
     * give NFS3ERR_NOENT.
     */
    public static final Nfs3Status convert(final ObjectAccessException.Error status) {
        if (status == null) {
            return Nfs3Status.NFS3ERR_SERVERFAULT;
        }
        switch (status) {
            case ERROR_OK:
                return Nfs3Status.NFS3_OK;
            case ERROR_ACCESS_DENIED:
                return Nfs3Status.NFS3ERR_ACCES;
            case ERROR_KEYPOOL_NOT_FOUND:
            case ERROR_OBJECT_NOT_FOUND:
            case ERROR_KEY_NOT_FOUND:
            case ERROR_PARENT_NOT_FOUND:
                return Nfs3Status.NFS3ERR_NOENT;
            case ERROR_KEY_EXIST:
            case ERROR_KEYPOOL_ALREADY_EXIST:
            case ERROR_OBJECT_ALREADY_EXIST:
                return Nfs3Status.NFS3ERR_EXIST;
            case ERROR_INVALID_RANGE:
                return Nfs3Status.NFS3ERR_INVAL;
            case ERROR_DELETE_DIRECTORY_NOT_EMPTY:
            case ERROR_RENAME_DIRECTORY_NOT_EMPTY:
                return Nfs3Status.NFS3ERR_NOTEMPTY;
            case ERROR_FILENAME_TOO_LONG:
                return Nfs3Status.NFS3ERR_NAMETOOLONG;
            case ERROR_NOT_DIRECTORY:
                return Nfs3Status.NFS3ERR_NOTDIR;
            case ERROR_IS_DIRECTORY:
                return Nfs3Status.NFS3ERR_ISDIR;
            default:
                return Nfs3Status.NFS3ERR_SERVERFAULT;
        }
    }
}
