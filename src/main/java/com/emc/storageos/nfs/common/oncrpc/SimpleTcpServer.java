/*
 * Starts a TCP RPC server with Netty: one boss thread accepts connections and workerCount threads
 * serve them. Each accepted connection gets a pipeline of a stream decoder, the shared dispatcher
 * and the encoder, so requests flow from decoder to dispatcher and replies go out through the
 * encoder. run returns once the port is bound and records the bound port for getPort.
 */
package com.emc.storageos.nfs.common.oncrpc;

import com.emc.storageos.nfs.common.oncrpc.codec.RpcStreamDecoder;
import com.emc.storageos.nfs.common.oncrpc.codec.RpcStreamEncoder;
import com.emc.storageos.nfs.common.portmap.PortmapMapping;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC over TCP: record-marking decoder, then the dispatcher, then the encoder of the replies.
 */
public class SimpleTcpServer extends SimpleServer {
    private static final Logger _log = LoggerFactory.getLogger(SimpleTcpServer.class);

    private EventLoopGroup _bossGroup;
    private EventLoopGroup _workerGroup;
    private Channel _channel;

    public SimpleTcpServer(int port, RpcDispatcher rpcDispatcher, int workerCount) {
        super(port, rpcDispatcher, workerCount);
    }

    public SimpleTcpServer(int port, int workerCount) {
        this(port, new RpcDispatcher(), workerCount);
    }

    @Override
    public void run() throws Exception {
        _bossGroup = new NioEventLoopGroup(1);
        _workerGroup = new NioEventLoopGroup(_workerCount);
        // One encoder instance goes into every connection's pipeline, while a new decoder is made
        // for each connection. Netty accepts one handler instance in several pipelines only when
        // it is marked sharable, which applies here to the encoder and the dispatcher.
        final RpcStreamEncoder encoder = new RpcStreamEncoder();
        // SO_REUSEADDR lets a restarted server bind the port while old connections are still in
        // TIME_WAIT; TCP_NODELAY sends small replies without waiting to coalesce them.
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(_bossGroup, _workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new RpcStreamDecoder(), _rpcDispatcher, encoder);
                    }
                });
        try {
            // sync blocks until the bind finishes and rethrows its failure, for example when the
            // port is already in use.
            _channel = bootstrap.bind(_port).sync().channel();
        } catch (Exception e) {
            // Both groups are shut down so that a failed start leaves no running event loop
            // threads.
            _workerGroup.shutdownGracefully();
            _bossGroup.shutdownGracefully();
            throw e;
        }
        // With a configured port of 0 the OS picks a free port; reading localAddress gives the
        // real one, which getPort then returns.
        _boundPort = ((InetSocketAddress) _channel.localAddress()).getPort();
        _log.info("Started listening to TCP requests at port {} with {} workers", _boundPort, _workerCount);
    }

    @Override
    public int getPortmapTransport() {
        return PortmapMapping.TRANSPORT_TCP;
    }
}
