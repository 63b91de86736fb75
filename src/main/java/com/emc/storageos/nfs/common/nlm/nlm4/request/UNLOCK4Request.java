package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Lock;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

/**
 * NLM4 protocol request to Unlock procedure
 */
public class UNLOCK4Request extends NLM4Request {


    /*
     * Lock request's object
     */
    private NLM4Lock _alock;
    
    /**
     * Construct new unlock request from the byte stream of data
     * 
     * @param xdr
     *            - The XDR object representing the byte stream
     * @param clientIP
     */
    public UNLOCK4Request(final XDR xdr, InetAddress clientIP) {
        // UNLOCK carries neither a block nor an exclusive flag, so the lock follows the base
        // fields directly. Nothing is read after it.
        super(xdr, clientIP);
        _alock = NLM4Lock.deserialize(xdr, clientIP);
    }
    
    /**
     * Accessor for lock request object
     */
    public NLM4Lock getAlock() {
        // May be shared with callers; this class keeps no separate copy of the lock.
        return _alock;
    }
    
    /**
     * the NLM procedure ID
     */
    @Override
    public NLM4Constants.NLMPROC4 getProc() {
        return NLM4Constants.NLMPROC4.NLMPROC4_UNLOCK;
    }
    
    @Override
     public String toString() {
        final StringBuilder sb = new StringBuilder("UNLOCK4Request{");
        sb.append("_alock=").append(_alock);
        sb.append('}');
        return sb.toString();
    }
}
