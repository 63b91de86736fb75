package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Message;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4NetObj;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcUtil;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.CredentialsNone;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;

import java.net.InetAddress;

/**
 * This is the abstract class for NLM4 requests of all types.
 * It has no direct construction but acts as the parent class to the specific implementations.
 */
public abstract class NLM4Request extends NLM4Message {

    /**
     * @see NLM4Message#NLM4Message(XDR, InetAddress)
     *
     * @param xdr
     * @param clientIP
     */
    public NLM4Request(XDR xdr, InetAddress clientIP) {
        super(xdr, clientIP);
    }

    /**
     * @see NLM4Message#NLM4Message(NLM4NetObj, InetAddress)
     * @param cookie
     * @param clientIP
     */
    public NLM4Request(NLM4NetObj cookie, InetAddress clientIP) {
        super(cookie, clientIP);
    }

    /**
     * @see NLM4Message#NLM4Message(InetAddress)
     *
     * @param clientIP
     */
    public NLM4Request(InetAddress clientIP) {
        super(clientIP);
    }
    
    /**
     * The NLM procedure ID
     */
    public abstract NLM4Constants.NLMPROC4 getProc();
    
    /*
     * XID of this request, assigned on first serialization
     */
    private Integer _xid = null;
    
    /**
     * Accessor for XID for this request
     */
    public Integer getXid() {
        return _xid;
    }
    
    /**
     * Serializes this NLM request for later transmission.
     *
     * @param outXdr
     *            - the XDR object to serialize in to.
     * @return The serialized XDR object.
     */
    @Override
    public XDR serialize(final XDR outXdr) {
        // The XID is fixed on the first serialize and reused after that. Serializing the same
        // request again sends the same XID, so replies to either copy match this request.
        if (_xid == null) {
            _xid = RpcUtil.getNewXid(String.valueOf(NLM4Constants.PROGRAM));
        }
        // Keeps the XDR buffer's XID equal to the one written in the call header below.
        outXdr.setXid(_xid);
        // Call header of the lock manager's program and version, with the procedure number taken from
        // getProc(). It carries no credentials and no verifier.
        final RpcCall call = RpcCall.getInstance(_xid, NLM4Constants.PROGRAM, NLM4Constants.VERSION, getProc().getValue(),
                new CredentialsNone(), new VerifierNone());
        // The RPC header must precede the NLM body written by super.serialize. In the reverse
        // order the bytes would not parse as an RPC call.
        call.write(outXdr);
        super.serialize(outXdr);
        return outXdr;
    }
}
