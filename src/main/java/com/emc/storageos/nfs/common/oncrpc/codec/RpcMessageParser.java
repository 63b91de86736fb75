/*
 * Frames and unframes ONC RPC messages. On stream transports each fragment starts with a 4-byte
 * record mark whose high bit flags the last fragment and whose low 31 bits give its length; the
 * helpers here split and build that mark. parseMessage reads the call header from a complete
 * message and returns an RpcInfo holding the header, the remaining argument bytes and the sender,
 * or null when the header can't be read. Both the datagram and stream decoders pass whole messages
 * through parseMessage.
 */
package com.emc.storageos.nfs.common.oncrpc.codec;

import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.RpcMessage;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcMessageParser {
    private static final Logger _log = LoggerFactory.getLogger(RpcMessageParser.class);

    /**
     * For example, the mark 0x80000064 gives 100.
     */
    public static int fragmentSize(int mark) {
        return mark & 0x7fffffff;
    }

    public static boolean isLastFragment(int mark) {
        return (mark & 0x80000000) != 0;
    }

    /**
     * For example, encodeMark(100, true) gives 0x80000064, and encodeMark(100, false) gives 100.
     */
    public static int encodeMark(int size, boolean last)
     {
         return last ? size | 0x80000000 : size;
     }

    public static ByteBuf encodeFragment(XDR request, boolean last)
    {
        // The duplicate shares the request's bytes but has its own indices, so framing leaves the
        // request buffer's reader index where it was.
        ByteBuf b = request.buffer().duplicate();
        int mark = RpcMessageParser.encodeMark(b.readableBytes(), last);
        ByteBuf headerBuf = Unpooled.buffer(4).writeInt(mark);
        return Unpooled.wrappedBuffer(headerBuf, b);
    }

    public static RpcInfo parseMessage(ByteBuf buf, SocketAddress remoteAddress)
    {
        // retain adds the reference that the RpcInfo's data keeps, so the caller can release its
        // own reference after this returns.
        XDR in = new XDR(Unpooled.unmodifiableBuffer(buf).retain());
        RpcInfo info = null;

        try
        {
            RpcMessage callHeader = RpcCall.read(in);
            // The slice starts where the header ended, so the data holds only the procedure's
            // arguments.
            ByteBuf dataBuffer = Unpooled.wrappedBuffer(in.buffer().slice());
            info = new RpcInfo(callHeader, dataBuffer, remoteAddress);
        }
        catch (Exception exc)
        {
            _log.info("Malformed RPC request from " + remoteAddress, exc);
            // Undoes the retain taken above, because no RpcInfo holds the bytes.
            buf.release();
        }
        return info;
    }
}
