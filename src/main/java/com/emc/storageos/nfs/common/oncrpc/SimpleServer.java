package com.emc.storageos.nfs.common.oncrpc;

/**
 * An RPC server on one port and transport. Programs are registered on its dispatcher.
 */
public abstract class SimpleServer {
    protected final int _port;
    protected final RpcDispatcher _rpcDispatcher;
    protected final int _workerCount;

    /**
     * The port actually bound, once run() has returned.
     */
    protected volatile int _boundPort;

    protected SimpleServer(int port, RpcDispatcher rpcDispatcher, int workerCount) {
        _port = port;
        _rpcDispatcher = rpcDispatcher;
        _workerCount = workerCount;
    }

    /**
     * Binds the port and returns; the server runs on its own threads.
     */
    public abstract void run() throws Exception;

    /**
     * 6 for TCP, 17 for UDP.
     */
    public abstract int getPortmapTransport();

    public RpcDispatcher getRpcDispatcher() {
        return _rpcDispatcher;
    }

    /**
     * The bound port once running (which differs from the configured one when that is 0), else
     * the configured port.
     */
    public int getPort() {
        return _boundPort != 0 ? _boundPort : _port;
    }
}
