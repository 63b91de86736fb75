package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Share;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

/**
 * NLM4 protocol request to create a share lock.
 */
public class SHARE4Request extends NLM4Request {

    /*
     * the share object of the request
     */
    private NLM4Share _share;
    /**
     * reclaim flag of the request
     */
    private boolean _reclaim;


    /**
     * After the base fields, the share comes before the reclaim flag. Unlike NLM4Lock, the share
     * is parsed without the client address.
     */
    public SHARE4Request(final XDR xdr, InetAddress clientIP) {
        super(xdr, clientIP);
        _share = NLM4Share.deserialize(xdr);
        // The reclaim flag is read last; reading it before the share would misalign both.
        _reclaim = xdr.readBoolean();
    }

    /**
     * the NLM procedure ID
     */
    @Override
    public NLM4Constants.NLMPROC4 getProc () {
        return NLM4Constants.NLMPROC4.NLMPROC4_SHARE;
    }

    @Override
    public String toString () {
        final StringBuilder sb = new StringBuilder("SHARE4Request{");
        sb.append("_share=").append(_share);
        sb.append(", _reclaim=").append(_reclaim);
        sb.append('}');
        return sb.toString();
    }
}
