package com.emc.storageos.nfs.common.portmap;

import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcUtil;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.CredentialsNone;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;

/**
 * Portmap request
 */
public class PortmapRequest {
    /**
     * Extract PortmapMapping from XDR
     *
     * @param xdr : decoded XDR request
     * @return the portmap mapping
     */
	public static PortmapMapping mapping(XDR xdr) {
        return PortmapMapping.deserialize(xdr);
    }

    /**
     * Create Portmap request for port set
     *
     * @param mapping : portmap mapping
     * @return encoded XDR request
     */
	public static XDR createSetPortRequest(PortmapMapping mapping) {
    	return createRequest(mapping, PortmapInterface.Procedure.PMAPPROC_SET);
    }

    /**
     * Create Portmap request for port get
     *
     * @param mapping : portmap mapping
     * @return encoded XDR request
     */
	public static XDR createGetPortRequest(PortmapMapping mapping) {
    	return createRequest(mapping, PortmapInterface.Procedure.PMAPPROC_GETPORT);
    }

    /**
     * Create Portmap request (portmap program 100000, version 2)
     *
     * @param mapping : portmap mapping
     * @return encoded XDR request
     */
	public static XDR createRequest(PortmapMapping mapping, PortmapInterface.Procedure proc) {
    	XDR request = new XDR();

        // The same xid goes on the XDR buffer and in the call header so the reply can be matched
        // to this request.
        int xid = RpcUtil.getNewXid(String.valueOf(100000));
        request.setXid(xid);
        // Portmap program 100000 version 2, with no credentials and no verifier.
        RpcCall call = RpcCall.getInstance(xid, 100000, 2,
                proc.getValue(), new CredentialsNone(), new VerifierNone());
        // The RPC call header must be written before the mapping, because the procedure arguments
        // follow the header in the message.
        call.write(request);

        return mapping.serialize(request);
    }
}
