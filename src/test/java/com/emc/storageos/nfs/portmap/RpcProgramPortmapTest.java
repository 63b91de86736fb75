/*
 * Drives the portmapper program through the RPC call parser. SET and UNSET change a map keyed by
 * program, version and transport to a port; GETPORT and DUMP read that map. The sender's address
 * decides whether SET and UNSET may change anything, while reads are answered for any sender.
 * JUnit creates a new instance for each test method, so each test starts with its own empty
 * portmap.
 */
package com.emc.storageos.nfs.portmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.codec.RpcMessageParser;
import com.emc.storageos.nfs.common.portmap.PortmapInterface;
import com.emc.storageos.nfs.common.portmap.PortmapMapping;
import com.emc.storageos.nfs.common.portmap.PortmapRequest;

import java.net.InetSocketAddress;

import org.junit.Test;

public class RpcProgramPortmapTest {

    /**
     * Loopback sender, whose SET and UNSET calls change the map.
     */
    private static final InetSocketAddress LOCAL = new InetSocketAddress("127.0.0.1", 800);
    /**
     * Non-loopback sender, whose SET and UNSET calls are refused; it is also used for reads.
     */
    private static final InetSocketAddress REMOTE = new InetSocketAddress("192.0.2.7", 800);

    private final RpcProgramPortmap portmap = new RpcProgramPortmap();

    /**
     * Sends the request through the call parser and the program, and returns the reply body.
     */
    private XDR call(XDR request, InetSocketAddress from) {
        XDR reply = portmap.handleInternal(RpcMessageParser.parseMessage(request.buffer(), from));
        // Reading the reply header consumes it, so the returned XDR is positioned at the
        // procedure's result.
        RpcReply header = RpcReply.read(reply);
        // The reply must echo the request's xid.
        assertEquals(request.getXid(), header.getXid());
        assertSame(RpcAcceptedReply.AcceptState.SUCCESS, ((RpcAcceptedReply) header).getAcceptState());
        return reply;
    }

    private int getPort(int transport) {
        // Asks for program 100003 version 3 on the given transport; the port of the query mapping
        // is 0 and is not used. A result of 0 means nothing is registered.
        return call(PortmapRequest.createGetPortRequest(new PortmapMapping(100003, 3, transport, 0)), REMOTE).readInt();
    }

    @Test
    public void setThenGetPort() {
        PortmapMapping nfsTcp = new PortmapMapping(100003, 3, PortmapMapping.TRANSPORT_TCP, 2049);
        // Before any SET the lookup gives 0.
        assertEquals(0, getPort(PortmapMapping.TRANSPORT_TCP));
        // A SET from loopback for a new key answers true.
        assertTrue(call(PortmapRequest.createSetPortRequest(nfsTcp), LOCAL).readBoolean());
        assertEquals(2049, getPort(PortmapMapping.TRANSPORT_TCP));
        // The transport is part of the key.
        assertEquals(0, getPort(PortmapMapping.TRANSPORT_UDP));
        // A mapping that exists is not replaced.
        assertFalse(call(PortmapRequest.createSetPortRequest(new PortmapMapping(100003, 3, PortmapMapping.TRANSPORT_TCP, 3049)), LOCAL).readBoolean());
        // The refused SET left the first port, 2049, in place.
        assertEquals(2049, getPort(PortmapMapping.TRANSPORT_TCP));
    }

    @Test
    public void onlyThisMachineMaySetOrUnset() {
        PortmapMapping nfsTcp = new PortmapMapping(100003, 3, PortmapMapping.TRANSPORT_TCP, 2049);
        // The SET from the remote address answers false, and the map stays empty.
        assertFalse(call(PortmapRequest.createSetPortRequest(nfsTcp), REMOTE).readBoolean());
        assertEquals(0, getPort(PortmapMapping.TRANSPORT_TCP));

        // Setup only: the result is not checked here, as setThenGetPort already covers it.
        call(PortmapRequest.createSetPortRequest(nfsTcp), LOCAL);
        // An UNSET from the remote address answers false, and the mapping stays.
        assertFalse(call(PortmapRequest.createRequest(nfsTcp, PortmapInterface.Procedure.PMAPPROC_UNSET), REMOTE).readBoolean());
        assertEquals(2049, getPort(PortmapMapping.TRANSPORT_TCP));
    }

    @Test
    public void unsetRemovesEveryTransportAndDumpListsTheRest() {
        call(PortmapRequest.createSetPortRequest(new PortmapMapping(100003, 3, PortmapMapping.TRANSPORT_TCP, 2049)), LOCAL);
        call(PortmapRequest.createSetPortRequest(new PortmapMapping(100003, 3, PortmapMapping.TRANSPORT_UDP, 2049)), LOCAL);
        // Program 100005 is registered as well, so that something is left for DUMP to list.
        call(PortmapRequest.createSetPortRequest(new PortmapMapping(100005, 3, PortmapMapping.TRANSPORT_UDP, 2049)), LOCAL);

        // UNSET with transport 0 and port 0 removes the program and version on both TCP and UDP,
        // and answers true because something was removed.
        assertTrue(call(PortmapRequest.createRequest(new PortmapMapping(100003, 3, 0, 0), PortmapInterface.Procedure.PMAPPROC_UNSET),
                LOCAL).readBoolean());
        assertEquals(0, getPort(PortmapMapping.TRANSPORT_TCP));
        assertEquals(0, getPort(PortmapMapping.TRANSPORT_UDP));

        // DUMP is sent from the remote address: listing is open to any sender.
        XDR dump = call(PortmapRequest.createRequest(new PortmapMapping(0, 0, 0, 0), PortmapInterface.Procedure.PMAPPROC_DUMP), REMOTE);
        assertTrue(dump.readBoolean());
        // The only entry left is program 100005 on UDP, which the mapping prints as IP protocol
        // number 17.
        assertEquals("(PortmapMapping-100005:3:17:2049)", PortmapMapping.deserialize(dump).toString());
        // A false flag after the last entry ends the list.
        assertFalse(dump.readBoolean());
    }

    @Test
    public void unknownProcedureIsUnavailable() {
        // CALLIT is not handled; the call helper is not used because it asserts SUCCESS.
        XDR request = PortmapRequest.createRequest(new PortmapMapping(0, 0, 0, 0), PortmapInterface.Procedure.PMAPPROC_CALLIT);
        XDR reply = portmap.handleInternal(RpcMessageParser.parseMessage(request.buffer(), LOCAL));
        // The accept state of the reply header reports the procedure as unavailable.
        assertSame(RpcAcceptedReply.AcceptState.PROC_UNAVAIL, ((RpcAcceptedReply) RpcReply.read(reply)).getAcceptState());
    }
}
