package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Lock;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

/**
 * NLM4 protocol request to Test procedure
 */
public class TEST4Request  extends NLM4Request {
    /**
     * 
     * If true, this is a write lock
     */
    private boolean _exclusive;
    
    /**
     * Lock request's object
     */
    private NLM4Lock _alock;
    
    /**
     * Construct new test request from the byte stream of data
     * 
     * @param xdr
     *            - The XDR object representing the byte stream
     */
    public TEST4Request(final XDR xdr, InetAddress clientIP) {
        // TEST has no block flag, so exclusive follows the base fields directly, then the lock.
        // Reading a block flag here, as CANCEL does, would misalign the lock.
        super(xdr, clientIP);
        _exclusive = xdr.readBoolean();
        _alock = NLM4Lock.deserialize(xdr, clientIP);
    }
    
    /**
     * Accessor for TRUE if this is a write lock request.
     */
    public boolean isExclusive() {
        return _exclusive;
    }
    
    /**
     * Accessor for lock request object
     */
    public NLM4Lock getAlock() {
        return _alock;
    }
    
    /**
     * the NLM procedure ID
     */
    @Override
    public NLM4Constants.NLMPROC4 getProc() {
        return NLM4Constants.NLMPROC4.NLMPROC4_TEST;
    }
    
    /**
     * Omits the base fields and XID; only the test arguments are printed.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TEST4Request{");
        sb.append("_exclusive=").append(_exclusive);
        sb.append(", _alock=").append(_alock);
        sb.append('}');
        return sb.toString();
    }
}
