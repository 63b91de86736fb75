/*
 * Base for NFSv3 services built around one RPC program: subclasses supply the program, and
 * registerOnTransport makes it reachable on a server.
 */
package com.emc.storageos.nfs.common.nfs.nfs3;

import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.oncrpc.SimpleServer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Nfs3Base {
    public static final Logger _log = LoggerFactory.getLogger(Nfs3Base.class);
    private final RpcProgram _rpcProgram;

    public RpcProgram getRpcProgram() {
        return _rpcProgram;
    }

    public Nfs3Base(RpcProgram rpcProgram) throws IOException {
        _rpcProgram = rpcProgram;
    }

    public void registerOnTransport(SimpleServer transport, boolean registerPortMap) {
        // Registers with the transport's dispatcher first; the portmapper entry, added only when
        // asked for, advertises the transport's own port for this program.
        transport.getRpcDispatcher().registerProgram(_rpcProgram);
        if (registerPortMap) {
            _rpcProgram.register(transport.getPortmapTransport(), transport.getPort());
        }
    }
}
