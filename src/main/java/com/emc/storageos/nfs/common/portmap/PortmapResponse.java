package com.emc.storageos.nfs.common.portmap;

import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;

import java.util.Collection;

/**
 * Portmap replies: the writers of the portmapper's results, each after an accepted reply header,
 * and the reader of a GETPORT result.
 */
public class PortmapResponse {
    private final int _port;

    private PortmapResponse(int port) {
        _port = port;
    }

    /**
     * Reads a GETPORT result from a reply body that starts after the reply header.
     */
    public static PortmapResponse deserialize(XDR xdr) {
        return new PortmapResponse(xdr.readInt());
    }

    public int getPort() {
        return _port;
    }

    public static XDR voidReply(XDR xdr, int xid) {
        RpcAcceptedReply.getAcceptInstance(xid, new VerifierNone()).write(xdr);
        return xdr;
    }

    public static XDR intReply(XDR xdr, int xid, int value) {
        voidReply(xdr, xid);
        xdr.writeInt(value);
        return xdr;
    }

    public static XDR booleanReply(XDR xdr, int xid, boolean value) {
        voidReply(xdr, xid);
        xdr.writeBoolean(value);
        return xdr;
    }

    /**
     * The DUMP result: each mapping preceded by TRUE, then FALSE.
     */
    public static XDR pmapList(XDR xdr, int xid, Collection<PortmapMapping> list) {
        voidReply(xdr, xid);
        for (PortmapMapping mapping : list) {
            xdr.writeBoolean(true);
            mapping.serialize(xdr);
        }
        xdr.writeBoolean(false);
        return xdr;
    }
}
