/*
 * Holds one RPC program and attaches it to a SimpleServer by registering it with the server's
 * dispatcher and, if requested, publishing its port through the portmap transport.
 */
package com.emc.storageos.nfs.common.mount;

import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.oncrpc.SimpleServer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MountdBase {
	public static final Logger _log = LoggerFactory.getLogger(MountdBase.class);
	private final RpcProgram _rpcProgram;
 
    public RpcProgram getRpcProgram() {
		return _rpcProgram;
	}

	public MountdBase(RpcProgram program) throws IOException {
        this._rpcProgram = program;
    }

    /**
     * Dispatcher registration always happens; the portmap mapping to svr.getPort() only happens
     * when registerMapping is true.
     */
    public void registerOnTransport(final SimpleServer svr, final boolean registerMapping) {
        svr.getRpcDispatcher().registerProgram(_rpcProgram);
        if(registerMapping) {
            _rpcProgram.register(svr.getPortmapTransport(), svr.getPort());
        }
    }
}
