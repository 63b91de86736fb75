package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Lock;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

/**
 * NLM4 protocol request to Cancel lock procedure
 */
public class CANCEL4Request extends NLM4Request {

    /**
     * 
     * Whether request should block until completion of request
     */
    private boolean _block;
    /**
     * 
     * If true, this is a write lock
     */
    private boolean _exclusive;

    /*
     * Lock request's object
     */
    private NLM4Lock _alock;
    
    /**
     * Accessor for TRUE if the lock request should block on completion.
     */
    public boolean isBlock() {
        return _block;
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
     * Construct new cancel request from the byte stream of data
     *
     * @param xdr
     *        the XDR object representing the byte stream
     * @param clientIP
     *
     */
    public CANCEL4Request(XDR xdr, InetAddress clientIP) {
        // The base constructor gets the stream first, so anything it reads comes before these
        // fields.
        super(xdr, clientIP);
        // The reads must follow wire order: block, then exclusive, then the lock. Swapping any two
        // would misparse every field after them.
        _block = xdr.readBoolean();
        _exclusive = xdr.readBoolean();
        // The lock is built with the client address, so the parsed lock is tied to the sender.
        _alock = NLM4Lock.deserialize(xdr, clientIP);
    }
    
    /**
     * the NLM procedure ID
     */
    @Override
    public NLM4Constants.NLMPROC4 getProc() {
        return NLM4Constants.NLMPROC4.NLMPROC4_CANCEL;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CANCEL4Request{");
        sb.append("_block=").append(_block);
        sb.append(", _exclusive=").append(_exclusive);
        sb.append(", _alock=").append(_alock);
        sb.append('}');
        return sb.toString();
    }
}
