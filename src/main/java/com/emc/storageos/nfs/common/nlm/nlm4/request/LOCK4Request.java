/*
 * Tags the lock-request body, parsed entirely by NLM_LOCK4Request, as the LOCK procedure; only the
 * procedure ID and string prefix differ from NM_LOCK4Request.
 */
package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

/**
 * NLM4 protocol request to Lock procedure
 */
public class LOCK4Request extends NLM_LOCK4Request {

    /*
     * Constructor
     */
    public LOCK4Request(final XDR xdr, InetAddress clientIP) { super(xdr, clientIP); }
    
    /**
     * the NLM procedure ID
     */
    @Override
    public NLM4Constants.NLMPROC4 getProc() {
        // NLM4Request.serialize writes this ID as the call header's procedure number.
        return NLM4Constants.NLMPROC4.NLMPROC4_LOCK;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LOCK4Request{");
        sb.append(super.toString());
        sb.append('}');
        return sb.toString();
    }
}
