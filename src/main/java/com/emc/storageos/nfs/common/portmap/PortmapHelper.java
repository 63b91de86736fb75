package com.emc.storageos.nfs.common.portmap;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.oncrpc.CommunicationManager;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortmapHelper {
    private static final Logger _log =  LoggerFactory.getLogger(PortmapHelper.class);


    /**
     * Queries the portmapper on remoteIP for the port of a registered program.
     * prog - program id, vers: program's version, prot: transport the program
     * is registered on;
     */
    public static int getPortFromPortMapper(final int prog, final int vers, final int prot,
            final InetAddress remoteIP) throws IOException {
        /**
         * sending a PMAPPROC_GETPORT request to the remote host, get the port for the
         * requested program.
         */
        final PortmapMapping mapping = new PortmapMapping(prog, vers, prot, 0);
        final XDR xdr = PortmapRequest.createGetPortRequest(mapping);
        // 111 is the well-known portmapper port; the query goes there whatever program is being
        // looked up.
        final int PMAP_PORT = 111;
        final int PMAP_MAX_RETRIES= 3;
        final RpcInfo response = CommunicationManager.getInstance().sendAndWaitWithRetries(remoteIP, PMAP_PORT, xdr, PMAP_MAX_RETRIES);
        // Copies exactly the readable bytes of the reply so the XDR decoder sees only the response
        // payload.
        byte[] data = new byte[response.data().readableBytes()];
        response.data().readBytes(data);
        XDR respXdr = new XDR(data);
        PortmapResponse portmapResponse = PortmapResponse.deserialize(respXdr);
        // Under portmap rules a port of 0 means no mapping is registered for this program, version
        // and transport, so callers must check for it.
        final int port = portmapResponse.getPort();
        _log.debug("Found port = {} by querying portmap on machine {}",port,remoteIP);
        return port;
    }

    public static int getLockdPortFromPortMapper(InetAddress remoteIP) throws IOException
    {
        return getPortFromPortMapper(NLM4Constants.PROGRAM, NLM4Constants.VERSION, PortmapMapping.TRANSPORT_TCP, remoteIP);
    }
}
