/*
 * Carries the reply to an NFSv3 CREATE and writes it in wire order. The order is the superclass's
 * part, then on NFS3_OK an optional handle and optional attributes each behind a boolean flag, and
 * finally the directory's WccData for every status. The four-argument constructor serves
 * successful creates, while the two-argument one leaves handle and attributes null for failures.
 * dirWcc is never null after construction, since a null argument is swapped for WccData(null,
 * null).
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class CREATE3Response extends NFS3Response {

    private final FileHandle objHandle;
    private final Nfs3FileAttributes postOpObjAttr;
    private final WccData dirWcc;

    public CREATE3Response(Nfs3Status status, FileHandle handle, Nfs3FileAttributes postOpObjAttr, WccData dirWcc) {
        super(status);
        this.objHandle = handle;
        this.postOpObjAttr = postOpObjAttr;
        // protocol requires dirWcc present irrespective of status
        this.dirWcc = (dirWcc != null) ? dirWcc : new WccData(null, null);
    }

    /**
     * Failure form: with a non-OK status, writeResponse never looks at the null handle and
     * attributes.
     */
    public CREATE3Response(Nfs3Status status, WccData dirWcc) {
        super(status);
        this.objHandle = null;
        this.postOpObjAttr = null;
        // protocol requires dirWcc present irrespective of status
        this.dirWcc = (dirWcc != null) ? dirWcc : new WccData(null, null);
    }

    public FileHandle getObjHandle() {
        return objHandle;
    }

    public Nfs3FileAttributes getPostOpObjAttr() {
        return postOpObjAttr;
    }

    public WccData getDirWcc() {
        return dirWcc;
    }

    @Override
    public XDR writeResponse(XDR xdr) {
        super.writeResponse(xdr);
        if (this.getStatus() == Nfs3Status.NFS3_OK) {
            // On success with no handle, only a false flag is written, so the handle is reported
            // as absent while the reply layout stays intact.
            if (objHandle != null) {
                xdr.writeBoolean(true);
                objHandle.serialize(xdr);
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

        dirWcc.serialize(xdr);
        return xdr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" CreateResponse :") //
                .append(super.toString()) //
                .append(" handle:").append(objHandle) //
                .append(" dirWcc:").append(dirWcc) //
                .append(" postOpObjAttr:").append(postOpObjAttr) //
        ;

        return sb.toString();
    }
}
