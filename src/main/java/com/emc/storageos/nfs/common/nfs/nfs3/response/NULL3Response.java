package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * The NULL3 Response.
 * <p>
 * NULL does not take any input or yield any output.
 */
public class NULL3Response extends NFS3Response {

    public NULL3Response(Nfs3Status status) {
        super(status);
    }

    /**
     * Writes nothing, not even the status from the superclass, so the reply body is empty whatever
     * status was given.
     */
    @Override
    public XDR writeResponse(XDR xdr) {
        // Nothing to be done here.
        return xdr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" NullResponse :") //
                .append(super.toString()) //
        ;

        return sb.toString();
    }

}
