/*
 * Routes each reply that arrives on a client channel to the Connection registered for this
 * bootstrap's remote address, looking that Connection up again on every event through
 * CommunicationManager. channelRead hands the reply to the matching call by its xid.
 * channelInactive tells the Connection the link is gone, then passes the event on. exceptionCaught
 * logs the error and closes the channel, and netty then fires channelInactive for that channel.
 */
package com.emc.storageos.nfs.common.oncrpc;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of an RPC connection: hands each decoded reply to the waiting sender of the
 * Connection this bootstrap connects, and closes that Connection when the channel goes inactive.
 */
public class TcpClientHandler extends ChannelInboundHandlerAdapter {
    private static final Logger _log = LoggerFactory.getLogger(TcpClientHandler.class);

    private final Bootstrap _bootstrap;

    public TcpClientHandler(Bootstrap bootstrap) {
        _bootstrap = bootstrap;
    }

    /**
     * The key is the address the bootstrap was configured to connect to, not the channel's own
     * address. Both callers handle a null result.
     */
    private Connection connection() {
        return CommunicationManager.getInstance().getConnection((InetSocketAddress) _bootstrap.config().remoteAddress());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        RpcInfo info = (RpcInfo) msg;
        Connection connection = connection();
        if (connection == null) {
            _log.warn("No connection for reply xid {} from {}", info.getXid(), ctx.channel().remoteAddress());
            // With no Connection to take the reply, its buffer is released here before the reply
            // is dropped.
            ReferenceCountUtil.release(info.data());
            return;
        }
        connection.notifySender(info.getXid(), info);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Connection connection = connection();
        if (connection != null) {
            connection.connClosed();
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        _log.error("Error on the connection to {}", ctx.channel().remoteAddress(), cause);
        ctx.close();
    }
}
