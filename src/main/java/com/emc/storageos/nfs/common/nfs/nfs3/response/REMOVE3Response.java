/*
 * Serializes the NFSv3 REMOVE reply as the base status followed by the parent directory's weak
 * cache consistency data.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class REMOVE3Response extends NFS3Response {

    private final WccData _dirWcc;

    public REMOVE3Response(Nfs3Status status, WccData dirWcc) {
        super(status);
        // A null argument is replaced by an empty WccData so writeResponse can serialize it
        // unconditionally.
        _dirWcc = dirWcc != null ? dirWcc : new WccData(null, null);
    }

    @Override
    public XDR writeResponse(XDR out) {
        super.writeResponse(out);
        _dirWcc.serialize(out);
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" RemoveResponse :")
                .append(super.toString())
                .append(" dirWcc:")
                .append(_dirWcc);
        return sb.toString();
    }

}
