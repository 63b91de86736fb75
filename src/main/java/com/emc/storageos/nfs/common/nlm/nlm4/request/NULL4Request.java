/*
 * Request for the NULL procedure, which has no body.
 */
package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

/**
 * NLM4 NULL protocol request
 */
public class NULL4Request extends NLM4Request {


    public NULL4Request (XDR xdr, InetAddress clientIP) {
        // Uses the address-only parent constructor, so the given XDR is left unread.
        super(clientIP);
    }

    /**
     * the NLM procedure ID
     */
    @Override
    public NLM4Constants.NLMPROC4 getProc(){
        return NLM4Constants.NLMPROC4.NLMPROC4_NULL;
    }
}
