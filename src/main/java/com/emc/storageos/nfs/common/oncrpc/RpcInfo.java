/*
 * Carries a decoded RPC header together with the undecoded body buffer and the sender's address,
 * plus a lazily copied byte array of that body.
 */
package com.emc.storageos.nfs.common.oncrpc;

import io.netty.buffer.ByteBuf;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * RpcInfo contains the header of an RPC request and the data.
 */
public final class RpcInfo {
    private final RpcMessage header;
    private final ByteBuf data;
    private final SocketAddress remoteAddress;
    private byte[] dataBytes = null;
    private final InetAddress clientIP;

    public RpcInfo(RpcMessage header, ByteBuf data, SocketAddress remoteAddress) {
        this.header = header;
        this.data = data;
        this.remoteAddress = remoteAddress;
        // The remote address must be an InetSocketAddress, or construction fails with a
        // ClassCastException.
        this.clientIP = ((InetSocketAddress) this.remoteAddress).getAddress();
    }

    public RpcMessage header() {
        return header;
    }

    public ByteBuf data() {
        return data;
    }

    public SocketAddress remoteAddress() {
        return remoteAddress;
    }

    /**
     * Valid only for call headers; getRpcProc and toString depend on this cast too.
     */
    public RpcCall getRpcCall() {
        return (RpcCall) header;
    }

    /**
     * Copies the readable bytes on the first call and caches them. This advances the buffer's
     * reader index, so data() has nothing left to read afterwards, while repeat calls return the
     * same array.
     */
    public byte[] getDataBytes() {
        if (dataBytes == null) {
            dataBytes = new byte[data.readableBytes()];
            data.readBytes(dataBytes);
        }

        return dataBytes;
    }

    public InetAddress getClientIP() {
        return clientIP;
    }

    public int getRpcProc() {
        return getRpcCall().getProcedure();
    }

    public int getXid() {
        return header.getXid();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" Client IP: ").append(getClientIP());
        sb.append(" XID: ").append(getXid());
        sb.append(" RPC Procedure: ").append(getRpcProc());

        return sb.toString();
    }
}
