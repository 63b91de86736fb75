/*
 * Carries the reply to an NFSv3 MKDIR and writes it. The order is the superclass's part, then on
 * NFS3_OK the new directory's handle and attributes each optional behind a boolean flag, and last
 * the parent's WccData for every status. Both constructors turn a null WccData into WccData(null,
 * null), so dirWcc is never null when serialized.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * The MKDIR3 Response.
 */
public class MKDIR3Response extends NFS3Response {

    private final FileHandle objFileHandle;
    private final Nfs3FileAttributes objAttr;
    private final WccData dirWcc;

    public MKDIR3Response(Nfs3Status status, FileHandle handle, Nfs3FileAttributes attr, WccData dirWcc) {
        super(status);
        this.objFileHandle = handle;
        this.objAttr = attr;
        // protocol requires dirWcc present irrespective of status
        this.dirWcc = (dirWcc != null) ? dirWcc : new WccData(null, null);
    }

    /**
     * Used when the status is not OK. The null handle and attributes are skipped because
     * writeResponse reads them only under NFS3_OK.
     */
    public MKDIR3Response(Nfs3Status status, WccData dirWcc) {
        super(status);
        this.objFileHandle = null;
        this.objAttr = null;
        // protocol requires dirWcc present irrespective of status
        this.dirWcc = (dirWcc != null) ? dirWcc : new WccData(null, null);
    }

    public FileHandle getObjFileHandle() {
        return objFileHandle;
    }

    public Nfs3FileAttributes getObjAttr() {
        return objAttr;
    }

    public WccData getDirWcc() {
        return dirWcc;
    }

    @Override
    public XDR writeResponse(XDR xdr) {
        super.writeResponse(xdr);
        // Example: with status NFS3_OK, a handle and null attributes, the body after the
        // superclass's part is true, the handle, false, then dirWcc.
        if (this.getStatus() == Nfs3Status.NFS3_OK) {
            if (objFileHandle != null) {
                xdr.writeBoolean(true);
                objFileHandle.serialize(xdr);
            } else {
                xdr.writeBoolean(false);
            }

            if (objAttr != null) {
                xdr.writeBoolean(true);
                objAttr.serialize(xdr);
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
        sb.append(" MkDirResponse :") //
                .append(super.toString()) //
                .append(" handle:").append(objFileHandle) //
                .append(" dirWcc:").append(dirWcc) //
                .append(" objAttr:").append(objAttr);

        return sb.toString();
    }
}
