package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * An NFS v3 result: the status, which subclasses follow with their own fields.
 */
public class NFS3Response {

    protected Nfs3Status status;

    public NFS3Response(Nfs3Status status) {
        this.status = status;
    }

    public Nfs3Status getStatus() {
        return status;
    }

    public XDR writeResponse(XDR out) {
        out.writeInt(status.getValue());
        return out;
    }

    @Override
    public String toString() {
        return " status:" + status;
    }
}
