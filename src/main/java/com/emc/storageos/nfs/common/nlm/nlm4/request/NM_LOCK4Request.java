package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

/**
 * NLM4 protocol request to NM Lock procedure
 * Same format as the NLM4 LOCK request.
 */
public class NM_LOCK4Request extends NLM_LOCK4Request {

    /*
     * Constructor
     */
    public NM_LOCK4Request(final XDR xdr, InetAddress clientIP) { super(xdr, clientIP); }

    /**
     * the NLM procedure ID
     */
    @Override
    public NLM4Constants.NLMPROC4 getProc () {
        // The body is identical to LOCK, so this procedure ID is the only thing that tells the two
        // apart, including in the RPC call header.
        return NLM4Constants.NLMPROC4.NLMPROC4_NM_LOCK;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NM_LOCK4Request{");
        sb.append(super.toString());
        sb.append('}');
        return sb.toString();
    }
}
