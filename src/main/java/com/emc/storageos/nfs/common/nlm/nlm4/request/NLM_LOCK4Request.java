package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Lock;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

/**
 * Common base for the NLM4 LOCK and NM_LOCK requests.
 */
public abstract class NLM_LOCK4Request extends NLM4Request {

    /**
     * Parses the argument layout shared by LOCK and NM_LOCK after the base constructor has read
     * from the stream.
     */
    public NLM_LOCK4Request(XDR xdr, InetAddress clientIP) {
        super(xdr, clientIP);

        // Wire order is block, exclusive, lock, reclaim, state. Reading any field out of turn
        // shifts every one after it.
        _block = xdr.readBoolean();
        _exclusive = xdr.readBoolean();
        _alock = NLM4Lock.deserialize(xdr, clientIP);
        _reclaim = xdr.readBoolean();
        // The state is stored as read, with no range check.
        _state = xdr.readInt();
    }

    /**
     * Whether request should block until completion of request
     */
    private boolean _block;
    /**
     * If true, this is a write lock
     */
    private boolean _exclusive;

    /*
     * Lock request's object
     */
    private NLM4Lock _alock;

    /**
     * If true, this lock is being reclaimed after a server reboot
     */
    private boolean _reclaim;

    /**
     * State identifier sent with the request
     */
    private int _state;

    /**
     * Accessor for TRUE if the lock request should block on completion.
     */
    public boolean isBlock () {
        return _block;
    }

    /**
     * Accessor for TRUE if this is a write lock request.
     */
    public boolean isExclusive () {
        return _exclusive;
    }

    /**
     * Accessor for lock request object
     */
    public NLM4Lock getAlock () {
        return _alock;
    }

    /**
     * If true, this lock is being reclaimed after a server reboot
     *
     * @return true if the lock is being reclaimed after a server reboot
     */
    public boolean isReclaim() {
        return _reclaim;
    }

    /**
     * State identifier sent with the request
     * @return state identifier
     */
    public int getState () {
        return _state;
    }

    /**
     * Has no class-name prefix, because subclasses wrap this output with their own.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Lock Request: ")
            .append(" block:")
            .append(_block)
            .append(" exclusive:")
            .append(_exclusive)
            .append(" alock:")
            .append(_alock)
            .append(" reclaim:")
            .append(_reclaim)
            .append(" state:")
            .append(_state);
        return sb.toString();
    }

}
