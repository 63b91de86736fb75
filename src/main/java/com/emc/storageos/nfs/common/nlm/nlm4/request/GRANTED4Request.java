package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Lock;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4NetObj;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

/**
 * NLM4 protocol request to Granted procedure
 */
public class GRANTED4Request extends NLM4Request {
    /**
     * If true, this is a write lock
     */
    private boolean _exclusive;

    /**
     * Lock request's object
     */
    private NLM4Lock _alock;
    
    /**
     * Construct granted request object
     */
    public GRANTED4Request(final NLM4NetObj cookie, final boolean exclusive, final NLM4Lock alock, InetAddress clientIP) {
        // Built from local values rather than parsed from a stream, so the caller supplies the
        // cookie, flag and lock directly.
        super(cookie, clientIP);
        _exclusive = exclusive;
        _alock = alock;
    }
    
    /*
     * Serialize this request
     */
    @Override
    public XDR serialize(final XDR outXdr) {
        // Write order must mirror what the receiver reads: RPC call header and base fields, then
        // the exclusive flag, then the lock. A null lock fails here with a NullPointerException.
        super.serialize(outXdr);
        outXdr.writeBoolean(_exclusive);
        _alock.serialize(outXdr);
        return outXdr;
    }
    
    /**
     * the NLM procedure ID
     */
    @Override
    public NLM4Constants.NLMPROC4 getProc() {
        return NLM4Constants.NLMPROC4.NLMPROC4_GRANTED;
    }
    
    /**
     * Printable string of class data
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GRANTED4Request{");
        sb.append("_exclusive=").append(_exclusive);
        sb.append(", _alock=").append(_alock);
        sb.append('}');
        return sb.toString();
    }
}
