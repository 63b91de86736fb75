/*
 * Writes an RpcResponse to a stream connection as a single RPC record and flushes it at once. The
 * record is a 4-byte mark carrying the last-fragment flag and the response's length, followed by
 * the response bytes. Like the datagram encoder, it runs as an inbound handler. With debug logging
 * on, it records framing and flush times keyed by the call's xid.
 */
package com.emc.storageos.nfs.common.oncrpc.codec;

import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.oncrpc.RpcResponse;
import com.emc.storageos.nfs.common.util.MarkingStopwatch;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class RpcStreamEncoder extends ChannelInboundHandlerAdapter
{
    private static final Logger _log = LoggerFactory.getLogger(RpcStreamEncoder.class);

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
    {
        MarkingStopwatch timer = MarkingStopwatch.createStarted(
                _log.isDebugEnabled());

        RpcResponse r = (RpcResponse) msg;
        // For example, a 120-byte reply gets the mark 0x80000078.
        int mark = RpcMessageParser.encodeMark(r.data().readableBytes(), true);
        ByteBuf header = Unpooled.buffer(4).writeInt(mark);
        // Wrapping puts the header in front of the response bytes without copying them.
        ByteBuf d = Unpooled.wrappedBuffer(header, r.data());

        timer.mark("ResponseEncoderMark");

        ctx.writeAndFlush(d);
        timer.mark("ResponseEncoderFlush");

        timer.stop();

        if (_log.isDebugEnabled()) {
            _log.debug("RpcStreamEncoderPerf Xid:{} {}",
                    Nfs3Utils.getUnsignedXid(r.getXid()),
                    timer.getMarkedListLog(TimeUnit.MICROSECONDS));
        }
    }
}
