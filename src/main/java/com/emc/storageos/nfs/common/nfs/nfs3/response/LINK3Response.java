package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * Response structure for NFSv3 procedure LINK: the file's attributes and the link directory's wcc
 * data, on success and on error alike.
 */
public class LINK3Response extends NFS3Response {

    private final Nfs3FileAttributes postOpAttr;
    private final WccData linkDirWcc;

    public LINK3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr, WccData linkDirWcc) {
        super(status);
        this.postOpAttr = postOpAttr;
        // Null is replaced with an empty WccData, so the wcc block is always present in the reply.
        this.linkDirWcc = linkDirWcc != null ? linkDirWcc : new WccData(null, null);
    }

    @Override
    public XDR writeResponse(XDR out) {
        super.writeResponse(out);
        if (postOpAttr != null) {
            out.writeBoolean(true);
            postOpAttr.serialize(out);
        } else {
            out.writeBoolean(false);
        }
        linkDirWcc.serialize(out);
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" LinkResponse :")
                .append(super.toString())
                .append(" postOpAttr:")
                .append(postOpAttr)
                .append(" linkDirWcc:")
                .append(linkDirWcc);
        return sb.toString();
    }
}
