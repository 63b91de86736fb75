package com.emc.storageos.nfs.common.portmap;

import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.oncrpc.SimpleServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortmapBase {
	public static final Logger _log = LoggerFactory.getLogger(PortmapBase.class);
    private final RpcProgram _rpcProgram;

    /**
     * @param program : RPC program served by this instance
     */
    public PortmapBase(RpcProgram program){
        _rpcProgram = program;
    }

    /**
     * Register RPC program on the server's dispatcher and optionally
     * register its port mapping with portmap.
     * @param simpleServer : server used for registration
     * @param register : whether to register the port mapping
     */
    public void registerOnTransport(SimpleServer simpleServer, boolean register) {
        // The program is always added to the dispatcher; its port is advertised to portmap only
        // when register is true, and then with this server's own port.
        simpleServer.getRpcDispatcher().registerProgram(_rpcProgram);
        if (register) {
            _rpcProgram.register(simpleServer.getPortmapTransport(), simpleServer.getPort());
        }
    }

}
