/*
 * Builds the reply to an NFSv3 ACCESS call and writes it to an XDR stream. The order is the
 * superclass's part, then an optional post-operation attribute block, then the access mask, which
 * is written only when the status is NFS3_OK. toString renders the mask as two-letter codes for
 * logging.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * The ACCESS3 Response.
 */
public class ACCESS3Response extends NFS3Response {

    private final Nfs3FileAttributes postOpAttr;
    /**
     * Bit mask of granted access. toString reads only its low six bits, and it goes on the wire
     * only on success.
     */
    private final int access;

    public ACCESS3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr, int access) {
        super(status);
        this.postOpAttr = postOpAttr;
        this.access = access;
    }

    /**
     * Failure form: the mask is left at 0, and writeResponse never sends it because the mask is
     * written only under NFS3_OK.
     */
    public ACCESS3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr) {
        super(status);
        this.postOpAttr = postOpAttr;
        this.access = 0;
    }

    @Override
    public XDR writeResponse(XDR xdr) {
        super.writeResponse(xdr);

        // Optional attributes are a boolean flag followed by the attributes only when the flag is
        // true, so a null attribute object costs just a false flag.
        if (postOpAttr != null) {
            xdr.writeBoolean(true);
            postOpAttr.serialize(xdr);
        } else {
            xdr.writeBoolean(false);
        }

        if (this.getStatus() == Nfs3Status.NFS3_OK) {
            xdr.writeInt(access);
        }
        return xdr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" AccessResponse :") //
                .append(super.toString()) //
                .append(" access:");
        // access bits: read, lookup, modify, extend, delete, execute
        if ((access & 0x01) == 0x01) {
            sb.append("RD").append(" ");
        }
        if ((access & 0x02) == 0x02) {
            sb.append("LU").append(" ");
        }
        if ((access & 0x04) == 0x04) {
            sb.append("MD").append(" ");
        }
        if ((access & 0x08) == 0x08) {
            sb.append("XT").append(" ");
        }
        if ((access & 0x10) == 0x10) {
            sb.append("DE").append(" ");
        }
        if ((access & 0x20) == 0x20) {
            sb.append("XE").append(" ");
        }
        // With access 0x05, the checks above add "RD MD " (bits 0x01 and 0x04), so the attribute
        // text follows after an extra space.
        sb.append(" PostOpAttr:").append(postOpAttr);
        return sb.toString();
    }
}
