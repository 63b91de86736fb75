/*
 * Serializes the NFSv3 SETATTR reply: the base status and then the wcc data for the file whose
 * attributes were set, written for success and error alike.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class SETATTR3Response extends NFS3Response {

    private final WccData wccData;

    public SETATTR3Response(Nfs3Status status, WccData wccData) {
        super(status);
        // A null argument becomes an empty WccData, so getWccData never returns null and
        // writeResponse can always serialize it.
        this.wccData = wccData != null ? wccData : new WccData(null, null);
    }

    public WccData getWccData() {
        return wccData;
    }

    @Override
    public XDR writeResponse(XDR out) {
        super.writeResponse(out);
        wccData.serialize(out);
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" SetAttr3Response :")
                .append(super.toString())
                .append(" wccData:")
                .append(wccData);
        return sb.toString();
    }

}
