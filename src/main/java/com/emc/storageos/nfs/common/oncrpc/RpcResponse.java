package com.emc.storageos.nfs.common.oncrpc;

import io.netty.buffer.ByteBuf;

import java.net.SocketAddress;

/**
 * A reply on its way to the encoder: the reply bytes and where they go.
 */
public class RpcResponse {
    private final int _xid;
    private final ByteBuf _data;
    private final SocketAddress _remoteAddress;

    public RpcResponse(int xid, ByteBuf data, SocketAddress remoteAddress) {
        _xid = xid;
        _data = data;
        _remoteAddress = remoteAddress;
    }

    public int getXid() {
        return _xid;
    }

    public ByteBuf data() {
        return _data;
    }

    public SocketAddress remoteAddress() {
        return _remoteAddress;
    }
}
