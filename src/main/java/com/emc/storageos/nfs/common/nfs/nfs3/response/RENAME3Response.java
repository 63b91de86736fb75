/*
 * Serializes the NFSv3 RENAME reply: the base status, then wcc data for the source directory and
 * then for the target directory, in that fixed order. The getters expose both blocks.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class RENAME3Response extends NFS3Response {

    private final WccData _fromDirWcc;
    private final WccData _toDirWcc;

    public RENAME3Response(Nfs3Status status, WccData fromWccData, WccData toWccData) {
        super(status);
        // Each missing wcc block becomes an empty WccData, so both are written even for error
        // statuses.
        _fromDirWcc = fromWccData != null ? fromWccData : new WccData(null, null);
        _toDirWcc = toWccData != null ? toWccData : new WccData(null, null);
    }

    public WccData getFromDirWcc() {
        return _fromDirWcc;
    }

    public WccData getToDirWcc() {
        return _toDirWcc;
    }

    @Override
    public XDR writeResponse(XDR out) {
        super.writeResponse(out);
        // Source is written before target; swapping the two calls would misalign the reply.
        _fromDirWcc.serialize(out);
        _toDirWcc.serialize(out);
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" RenameResponse :")
                .append(super.toString())
                .append(" fromDirWcc:")
                .append(_fromDirWcc)
                .append(" toDirWcc:")
                .append(_toDirWcc);
        return sb.toString();
    }

}
