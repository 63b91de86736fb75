package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Share;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

/**
 * NLM4 protocol request to remove a share lock.
 */
public class UNSHARE4Request extends NLM4Request {
    /*
     * the share object of the request
     */
    private NLM4Share _share;
    /**
     * reclaim flag of the request
     */
    private boolean _reclaim;


    /**
     * Same layout as SHARE4Request, the share then the reclaim flag, so only getProc tells the two
     * apart.
     */
    public UNSHARE4Request(final XDR xdr, InetAddress clientIP) {
        super(xdr, clientIP);
        _share = NLM4Share.deserialize(xdr);
        _reclaim = xdr.readBoolean();
    }

    /**
     * the NLM procedure ID
     */
    @Override
    public NLM4Constants.NLMPROC4 getProc () {
        return NLM4Constants.NLMPROC4.NLMPROC4_UNSHARE;
    }

    @Override
    public String toString () {
        final StringBuilder sb = new StringBuilder("UNSHARE4Request{");
        sb.append("_share=").append(_share);
        sb.append(", _reclaim=").append(_reclaim);
        sb.append('}');
        return sb.toString();
    }
}
