package com.emc.storageos.nfs.common.nsm.nsm1.response;

import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.Verifier;

/**
 * Base of the NSM v1 results. The reply header comes first, then serialize writes the result.
 */
public abstract class NSMResponse {

    /**
     * Writes the accepted SUCCESS reply header.
     */
    public XDR writeHeader(XDR out, int xid, Verifier verifier) {
        RpcAcceptedReply.getAcceptInstance(xid, verifier).write(out);
        return out;
    }

    /**
     * The base result is empty.
     */
    public XDR serialize(XDR out) {
        return out;
    }
}
