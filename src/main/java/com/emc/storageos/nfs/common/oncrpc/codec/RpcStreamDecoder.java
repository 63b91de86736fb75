package com.emc.storageos.nfs.common.oncrpc.codec;

import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.util.MarkingStopwatch;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcStreamDecoder extends ByteToMessageDecoder
{
    public static final Logger _log = LoggerFactory.getLogger(RpcStreamDecoder.class);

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

		buf.markReaderIndex();
        int mark = buf.readInt();
        int length = RpcMessageParser.fragmentSize(mark);
        boolean isLast = RpcMessageParser.isLastFragment(mark);

		if (buf.readableBytes() < length) {
			buf.resetReaderIndex();
			return;
		}

        ByteBuf byteBuf = buf.readBytes(length);

        if (message == null) {
            message = Unpooled.wrappedBuffer(byteBuf);
		} else {
            message = Unpooled.wrappedBuffer(message, byteBuf);
		}

		if (isLast) {
            ByteBuf completeMessage = message;
            message = null;
            timer.mark("DecodeStream");

            RpcInfo rpcInfo = RpcMessageParser.parseMessage(completeMessage, ctx.channel().remoteAddress());

            timer.mark("ParseRpcMessage");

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
