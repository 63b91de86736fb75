/*
 * Wraps one Netty TCP client channel to an RPC server and turns its asynchronous writes and
 * replies into a blocking request-and-response call. connect starts the channel and returns before
 * the handshake finishes. sendAndWait then waits on that connect future, writes the framed request
 * and blocks on a per-request promise kept in a map keyed by xid. notifySender matches a reply
 * back by storing it and completing that promise. connClosed marks the connection down, closes the
 * channel and removes the connection from CommunicationManager so that a later send builds a new
 * one.
 */
package com.emc.storageos.nfs.common.oncrpc;

import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.nfs.common.oncrpc.codec.RpcStreamDecoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.SocketChannelConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection {
    private static final Logger _log = LoggerFactory.getLogger(Connection.class);

    /**
     * Timeouts are in milliseconds: five seconds for the TCP connect and five seconds for each
     * request's reply.
     */
    private int CONNECT_TMEOUNT = 5000;
    private int REQUEST_TIMEOUT = 5000;
    /**
     * Byte count set as the channel's write buffer high water mark; once queued outbound data
     * passes it, the channel reports itself unwritable and sendAndWait rejects new requests.
     */
    private int MAX_SENDING_QUEUE_SIZE = 123289600;

    private Bootstrap _bootstrap;
    private InetAddress _remoteIP;
    private int _remotePort;
    private Channel _channel;
    ChannelFuture _channelConnFuture = null;
    /**
     * Pending requests by xid: the left element is the promise a sender waits on, and the right is
     * the reply that notifySender fills in.
     */
    private ConcurrentHashMap<Integer, Pair<ChannelFuture, RpcInfo>> _timeoutMap = new ConcurrentHashMap<>();
    private ConnectionState _connState = ConnectionState.DISCONNECTED;

    public enum ConnectionState {
        CONNECTING,         // connecting to the server
        DISCONNECTED,       // disconnected
        CONNECTED           // connected and running
    }

    public Connection(InetAddress remoteIP, int remotePort) {
        this._remoteIP = remoteIP;
        this._remotePort = remotePort;
        init();
    }
    public InetSocketAddress getRemoteAddress() {
        return new InetSocketAddress(_remoteIP, _remotePort);
    }

    public ConnectionState getConnectionState() {
        return _connState;
    }

    private void init() {
        _bootstrap = new Bootstrap();
        _bootstrap.remoteAddress(new InetSocketAddress(_remoteIP, _remotePort));
        _bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TMEOUNT);
        _bootstrap.option(ChannelOption.TCP_NODELAY, true);
        _bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        // Each new channel decodes inbound bytes with RpcStreamDecoder before the client handler
        // sees them.
        _bootstrap.handler(new ChannelInitializer<SocketChannel>() {

            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                final ChannelHandler handler = new TcpClientHandler(_bootstrap);
                ch.pipeline().addLast(
                        new RpcStreamDecoder(),
                        handler);
            }
        });
    }

    protected void connect() throws RpcException {
        if (_connState.equals(ConnectionState.CONNECTED)) {
            return; // already connected
        }
        // The previous connect attempt is kept so it can be cancelled if this new attempt fails.
        final ChannelFuture oldConnFuture = _channelConnFuture;

        _channelConnFuture = _bootstrap.connect();
        _channel = _channelConnFuture.channel();

        _log.info("connecting to {}", getRemoteAddress());

        _connState = ConnectionState.CONNECTING;
        // The high water mark is applied to the new channel's config as soon as connect starts,
        // before any request is written.
        SocketChannelConfig cfg = ((SocketChannelConfig)_channel.config());
        cfg.setWriteBufferHighWaterMark(MAX_SENDING_QUEUE_SIZE);

        _channelConnFuture.addListener(new ChannelFutureListener() {

            @Override
            public void operationComplete(ChannelFuture future)  {
                if(_channelConnFuture.isSuccess()) {
                    // Connection is fine
                    _log.debug("######## Connection to {}:{} is connected",
                            _remoteIP, _remotePort);
                    _connState = ConnectionState.CONNECTED;
                } else if (oldConnFuture != null) {
                    oldConnFuture.cancel(true);
                }
            }
        });
    }

    /**
     * Removing this connection from the manager's map means the next send to the same address
     * creates and connects a fresh Connection.
     */
    protected void connClosed() {
        _connState = ConnectionState.DISCONNECTED;

        if (_channel != null) {
            _channel.close();
        }

        InetSocketAddress addr = InetSocketAddress.createUnresolved(_remoteIP.toString(), _remotePort);

        CommunicationManager.getInstance().dropConnection(addr);

        notifyAllPendingSender();
    }
    protected void notifySender(Integer xid, RpcInfo response) {
        Pair<ChannelFuture, RpcInfo> entry = _timeoutMap.get(xid);
        if (entry == null) {
            _log.warn("Request with xid: {} not found in the map", xid);
            return;
        }
        ChannelFuture timeoutFuture = entry.getLeft();
        // The reply is stored before the promise completes, so the woken sender finds it; a reply
        // for an xid already removed after a timeout lands in the warning branch instead.
        entry.setRight(response);
        ((ChannelPromise) timeoutFuture).trySuccess();
    }

    protected void notifyAllPendingSender() {
        Iterator<Map.Entry<Integer, Pair<ChannelFuture, RpcInfo>>> it = _timeoutMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Pair<ChannelFuture, RpcInfo>> mapEntry = it.next();
            Pair<ChannelFuture, RpcInfo> entry = mapEntry.getValue();
            ChannelFuture timeoutFuture = entry.getLeft();
        }
    }

    public RpcInfo sendAndWait(XDR request) throws RpcException {
        int xid = request.getXid();
        // A connection still CONNECTING makes the caller wait on the connect future with no limit
        // of its own; only the connect timeout option bounds that wait.
        if (!_connState.equals(ConnectionState.CONNECTED)) {
            _channelConnFuture.awaitUninterruptibly();
            if (!_channelConnFuture.isSuccess()) {
                // Failed to connect
                String msg = String.format("waiting for connection to be established, but failed %s", getRemoteAddress());
                _log.error(msg);
                throw new RpcException(RpcException.RpcErrorCode.RPC_ERROR_NETWORK, msg);
            }
        }

        if (!_channel.isWritable()) {
            String msg;
            if (_channel.isActive()) {
                msg = String.format("too many pending requests for the connection: %s", getRemoteAddress());
            } else {
                msg = String.format("the connection is broken: %s", getRemoteAddress());
            }
            throw new RpcException(RpcException.RpcErrorCode.RPC_ERROR_NETWORK, msg);
        }

        ByteBuf outBuf = XDR.writeMessageTcp(request, true);

        final ChannelPromise timeoutFuture = _channel.newPromise();
        _log.debug("Adding entry with xid:{} to connection map", xid);
        // The entry is registered before the write so that a fast reply finds it. Xids must be
        // unique among in-flight requests on this connection, since a second put with the same xid
        // replaces the first waiter's entry.
        _timeoutMap.put(xid, new Pair<ChannelFuture, RpcInfo>(timeoutFuture, null));
        _channel.writeAndFlush(outBuf).addListener(new ChannelFutureListener() {

            @Override
            public void operationComplete(ChannelFuture future) {
                if (!future.isSuccess()) {
                    // A failed write completes the promise with its cause at once, instead of
                    // leaving the sender to time out.
                    timeoutFuture.tryFailure(future.cause());
                }
            }
        });
        timeoutFuture.awaitUninterruptibly(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);

        // The entry is removed in every outcome, so a late reply for this xid is only logged by
        // notifySender.
        Pair<ChannelFuture, RpcInfo> entry = _timeoutMap.remove(xid);
        if (timeoutFuture.isSuccess()) {
            assert (entry.getRight() != null);
        } else {
            // only two possibilities: 1) IO failure, 2) timeout
            _log.info("cause:", timeoutFuture.cause());
            // A promise that is done but unsuccessful was failed by the write listener; one that
            // is not done means the wait ran out after REQUEST_TIMEOUT.
            if (timeoutFuture.isDone()) {
                // IO error
                String msg = String.format("tcp IO error on the connection: %s", getRemoteAddress());
                throw new RpcException(RpcException.RpcErrorCode.RPC_ERROR_NETWORK, msg);
            } else {
                // timeout
                String msg = String.format("rpc request timeout on the connection: %s", getRemoteAddress());
                throw new RpcException(RpcException.RpcErrorCode.RPC_ERROR_NETWORK, msg);
            }
        }

        return entry.getRight();
    }
}
