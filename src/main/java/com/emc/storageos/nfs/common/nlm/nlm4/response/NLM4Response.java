package com.emc.storageos.nfs.common.nlm.nlm4.response;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Message;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4NetObj;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.Verifier;

/**
 * Base of the NLM v4 results. The reply header comes first, then serialize writes the result.
 */
public abstract class NLM4Response extends NLM4Message {

    public NLM4Response(NLM4NetObj cookie) {
        super(cookie);
    }

    /**
     * Writes the accepted SUCCESS reply header.
     */
    public XDR writeHeader(XDR out, int xid, Verifier verifier) {
        RpcAcceptedReply.getAcceptInstance(xid, verifier).write(out);
        return out;
    }
}
