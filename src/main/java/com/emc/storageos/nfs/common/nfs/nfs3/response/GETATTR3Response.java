/*
 * Holds the attributes returned for an NFSv3 GETATTR and writes them after the superclass's part,
 * but only when the status is NFS3_OK; for any other status nothing follows. setPostOpAttr can
 * replace the attributes after construction.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * The GETATTR3 Response.
 */
public class GETATTR3Response extends NFS3Response {

    private Nfs3FileAttributes postOpAttr;

    public GETATTR3Response(Nfs3Status status) {
        this(status, null);
    }

    public GETATTR3Response(Nfs3Status status, Nfs3FileAttributes attrs) {
        super(status);
        this.postOpAttr = attrs;
    }

    public void setPostOpAttr(Nfs3FileAttributes postOpAttr) {
        this.postOpAttr = postOpAttr;
    }

    @Override
    public XDR writeResponse(XDR xdr) {
        super.writeResponse(xdr);
        // Unlike the optional attributes in the other replies, there is no presence flag here, so
        // postOpAttr must be non-null whenever the status is NFS3_OK.
        if (this.getStatus() == Nfs3Status.NFS3_OK) {
            postOpAttr.serialize(xdr);
        }
        return xdr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" GetAttrResponse :") //
                .append(super.toString()) //
                .append(" postOpAttr:").append(postOpAttr) //
        ;

        return sb.toString();
    }
}
