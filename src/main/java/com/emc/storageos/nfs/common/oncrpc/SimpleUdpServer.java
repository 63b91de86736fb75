/*
 * Starts a UDP RPC server with Netty on one datagram channel, backed by an event loop group of
 * workerCount threads. Each datagram passes the datagram decoder, then the dispatcher, then the
 * datagram encoder, which sends the reply. run binds, records the bound port and returns; a Netty
 * channel is registered with a single event loop, so one thread of the group does this channel's
 * I/O.
 */
package com.emc.storageos.nfs.common.oncrpc;

import com.emc.storageos.nfs.common.oncrpc.codec.RpcDatagramDecoder;
import com.emc.storageos.nfs.common.oncrpc.codec.RpcDatagramEncoder;
import com.emc.storageos.nfs.common.portmap.PortmapMapping;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC over UDP: one datagram per call and per reply.
 */
public class SimpleUdpServer extends SimpleServer {
    private static final Logger _log = LoggerFactory.getLogger(SimpleUdpServer.class);
    private static final int BUFFER_SIZE = 64 * 1024;

    private EventLoopGroup _workerGroup;
    private Channel _channel;

    public SimpleUdpServer(int port, RpcDispatcher rpcDispatcher, int workerCount) {
        super(port, rpcDispatcher, workerCount);
    }

    public SimpleUdpServer(int port, int workerCount) {
        this(port, new RpcDispatcher(), workerCount);
    }

    @Override
    public void run() throws Exception {
        _workerGroup = new NioEventLoopGroup(_workerCount);
        // No boss group is needed because UDP has no connections to accept; the bootstrap binds
        // one channel directly. SO_RCVBUF and SO_SNDBUF ask the OS for 64 KiB socket buffers, and
        // the OS may adjust that size.
        Bootstrap bootstrap = new Bootstrap()
                .group(_workerGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.SO_RCVBUF, BUFFER_SIZE)
                .option(ChannelOption.SO_SNDBUF, BUFFER_SIZE)
                .handler(new ChannelInitializer<NioDatagramChannel>() {
                    @Override
                    protected void initChannel(NioDatagramChannel ch) {
                        // The initializer runs once, for the single bound channel, so these
                        // handler instances serve every datagram.
                        ch.pipeline().addLast(new RpcDatagramDecoder(), _rpcDispatcher, new RpcDatagramEncoder());
                    }
                });
        try {
            _channel = bootstrap.bind(_port).sync().channel();
        } catch (Exception e) {
            // Only the worker group exists here, so a failed bind shuts down that group alone.
            _workerGroup.shutdownGracefully();
            throw e;
        }
        // With a configured port of 0 the OS picks a free port; reading localAddress gives the
        // real one for getPort.
        _boundPort = ((InetSocketAddress) _channel.localAddress()).getPort();
        _log.info("Started listening to UDP requests at port {} with {} workers", _boundPort, _workerCount);
    }

    @Override
    public int getPortmapTransport() {
        return PortmapMapping.TRANSPORT_UDP;
    }
}
