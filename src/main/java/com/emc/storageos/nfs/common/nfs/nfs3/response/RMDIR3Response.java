/*
 * Serializes the NFSv3 RMDIR reply as the base status followed by wcc data for the parent
 * directory, which is written whatever the status.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class RMDIR3Response extends NFS3Response {

    private final WccData dirWcc;

    public RMDIR3Response(Nfs3Status status, WccData wccData) {
        super(status);
        // Null is replaced with an empty WccData so serialization never dereferences null.
        dirWcc = wccData != null ? wccData : new WccData(null, null);
    }

    public WccData getDirWcc() {
        return dirWcc;
    }

    @Override
    public XDR writeResponse(XDR out) {
        super.writeResponse(out);
        dirWcc.serialize(out);
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" RmDirResponse :")
                .append(super.toString())
                .append(" dirWcc:")
                .append(dirWcc);
        return sb.toString();
    }

}
