/*
 * Models the reply to an NFSv3 MKNOD with public final fields and encodes it the same way as the
 * create-type replies. The order is the superclass's part, then on NFS3_OK an optional handle and
 * optional attributes each behind a boolean flag, then the directory's WccData for every status.
 * Either constructor replaces a null dirWcc with an empty WccData, so the final serialize call
 * needs no null check.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class MKNOD3Response extends NFS3Response {

    public final FileHandle fileHandle;
    public final Nfs3FileAttributes postOpObjAttr;
    public final WccData dirWcc;

    public MKNOD3Response(Nfs3Status status, FileHandle fileHandle, Nfs3FileAttributes postOpObjAttr, WccData dirWcc) {
        super(status);
        this.fileHandle = fileHandle;
        this.postOpObjAttr = postOpObjAttr;
        // protocol requires dirWcc present irrespective of status
        this.dirWcc = (dirWcc != null) ? dirWcc : new WccData(null, null);
    }

    /**
     * Failure form, leaving handle and attributes null; they stay unwritten because writeResponse
     * checks for NFS3_OK first.
     */
    public MKNOD3Response(Nfs3Status status, WccData dirWcc) {
        super(status);
        this.fileHandle = null;
        this.postOpObjAttr = null;
        // protocol requires dirWcc present irrespective of status
        this.dirWcc = (dirWcc != null) ? dirWcc : new WccData(null, null);
    }

    @Override
    public XDR writeResponse(XDR xdr) {
        super.writeResponse(xdr);
        // The handle (post_op_fh3) and the attributes that follow are optional, each behind its
        // flag.
        if (this.status == Nfs3Status.NFS3_OK) {
            if (fileHandle != null) {
                xdr.writeBoolean(true);
                fileHandle.serialize(xdr);
            } else {
                xdr.writeBoolean(false);
            }
            if (postOpObjAttr != null) {
                xdr.writeBoolean(true);
                postOpObjAttr.serialize(xdr);
            } else {
                xdr.writeBoolean(false);
            }
        }

        // Written after the status-dependent part for all statuses; moving it ahead would change
        // the reply layout.
        dirWcc.serialize(xdr);
        return xdr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" MkNodResponse :") //
                .append(super.toString()) //
                .append(" handle:").append(fileHandle) //
                .append(" postOpObjAttr:").append(postOpObjAttr) //
                .append(" dirWcc:").append(dirWcc) //
        ;

        return sb.toString();
    }
}
