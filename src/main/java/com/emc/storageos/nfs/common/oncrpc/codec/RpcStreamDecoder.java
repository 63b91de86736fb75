/*
 * Reassembles ONC RPC messages from a TCP byte stream. Each call reads one record-marked fragment
 * and appends it to the message held for this connection. When that fragment carries the
 * last-fragment flag, the whole message is parsed and an RpcInfo is emitted. A fragment that has
 * not fully arrived stays in the buffer for a later call, and a message over the size limit closes
 * the connection.
 */
package com.emc.storageos.nfs.common.oncrpc.codec;

import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.util.MarkingStopwatch;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcStreamDecoder extends ByteToMessageDecoder
{
    public static final Logger _log = LoggerFactory.getLogger(RpcStreamDecoder.class);

    /**
     * The largest RPC message taken: a WRITE of FSINFO's wtmax (1048576 bytes) and a page for the
     * RPC and NFS headers before its data. A larger message closes the connection.
     */
    private static final int MAX_MESSAGE_SIZE = 1048576 + 4096;

    /**
     * Fragments received so far for the current message; null between messages. This
     * per-connection state is why the decoder is not sharable.
     */
    private ByteBuf message;

    @Override
    public void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) throws Exception
    {
        MarkingStopwatch timer = MarkingStopwatch.createStarted(
                _log.isDebugEnabled());

        // We need 4 bytes to read the fragment length
		if (buf.readableBytes() < 4) {
			return;
		}

		// Lets an incomplete fragment be re-read from its mark once more bytes arrive.
		buf.markReaderIndex();
        int mark = buf.readInt();
        int length = RpcMessageParser.fragmentSize(mark);
        boolean isLast = RpcMessageParser.isLastFragment(mark);

        // The limit covers the whole message. With 1,000,000 bytes already buffered, a fragment
        // may add at most 52,672. Subtracting instead of adding keeps a huge length from
        // overflowing.
        if (length > MAX_MESSAGE_SIZE - (message == null ? 0 : message.readableBytes())) {
            _log.info("RPC message from {} is larger than {} bytes, closing the connection", ctx.channel().remoteAddress(),
                    MAX_MESSAGE_SIZE);
            ReferenceCountUtil.release(message);
            message = null;
            // Drains the input so the base decoder does not call decode again with the same bytes.
            buf.skipBytes(buf.readableBytes());
            ctx.close();
            return;
        }

		if (buf.readableBytes() < length) {
			buf.resetReaderIndex();
			return;
		}

        // readBytes copies the fragment into a new buffer and advances past it.
        ByteBuf byteBuf = buf.readBytes(length);

        if (message == null) {
            message = Unpooled.wrappedBuffer(byteBuf);
		} else {
            // Chains the fragments into one composite view without copying them again.
            message = Unpooled.wrappedBuffer(message, byteBuf);
		}

		if (isLast) {
            ByteBuf completeMessage = message;
            // Cleared before parsing, so the next fragment starts a new message even if this one
            // is malformed.
            message = null;
            timer.mark("DecodeStream");

            RpcInfo rpcInfo = RpcMessageParser.parseMessage(completeMessage, ctx.channel().remoteAddress());
            // parseMessage takes its own reference for the RpcInfo's data
            completeMessage.release();

            timer.mark("ParseRpcMessage");

            // parseMessage has logged a malformed message; it is dropped here
            if (rpcInfo == null) {
                return;
            }
            out.add(rpcInfo);

            timer.stop();
            timer.mark("RpcStreamDecoderTotal");

            if (_log.isDebugEnabled()) {
                _log.debug("RpcStreamDecoderPerf Xid:{} {}",
                        Nfs3Utils.getUnsignedXid(rpcInfo.getXid()),
                        timer.getMarkedListLog(TimeUnit.MICROSECONDS));
            }
		}
	}
}
