/*
 * Serializes the NFSv3 READLINK reply: the base status, then an optional symlink attribute block,
 * then the link target path only when the status is NFS3_OK. The RPC layer calls writeResponse to
 * emit these fields in XDR order.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * 
 * Response structure for NFSv3 procedure READLINK
 * 
 */

public class READLINK3Response extends NFS3Response {

    private final Nfs3FileAttributes postOpSymlinkAttr;
    private final byte[] path;

    public READLINK3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr) {
        // Error replies carry no path, so it is left null; writeResponse never writes it for a
        // non-OK status.
        this(status, postOpAttr, null);
    }

    public READLINK3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr, byte[] path) {
        super(status);
        postOpSymlinkAttr = postOpAttr;
        this.path = path;
    }

    @Override
    public XDR writeResponse(XDR out) {
        super.writeResponse(out);

        // XDR optional value: a true flag followed by the attributes, or a lone false flag when
        // none were supplied.
        if (postOpSymlinkAttr != null) {
            out.writeBoolean(true);
            postOpSymlinkAttr.serialize(out);
        } else {
            out.writeBoolean(false);
        }

        if (getStatus() == Nfs3Status.NFS3_OK) {
            out.writeVariableOpaque(path);
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" ReadLinkResponse :")
                .append(super.toString())
                .append(" postOpSymlinkAttr:")
                .append(postOpSymlinkAttr);
        return sb.toString();
    }
}
