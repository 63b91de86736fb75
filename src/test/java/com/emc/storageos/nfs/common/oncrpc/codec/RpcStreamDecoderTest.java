/*
 * Sends record-marked byte streams through RpcStreamDecoder on an embedded channel and checks the
 * RpcInfo objects it passes on. A call split into two fragments, and delivered in arbitrary
 * slices, is reassembled into one message. A declared size that is too large, or a long run of
 * non-final fragments, closes the channel. A message whose type is neither call nor reply is
 * dropped while the next call still decodes, and RpcDatagramDecoder drops the same message over
 * UDP. Releasing a decoded call's data frees it.
 */
package com.emc.storageos.nfs.common.oncrpc.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.CredentialsNone;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.junit.Test;

public class RpcStreamDecoderTest {

    /**
     * EmbeddedChannel's own remote address is not an InetSocketAddress; this override gives the
     * decoder a loopback peer on port 900, like a TCP client.
     */
    private static EmbeddedChannel channel() {
        return new EmbeddedChannel(new RpcStreamDecoder()) {
            @Override
            protected SocketAddress remoteAddress0() {
                return new InetSocketAddress("127.0.0.1", 900);
            }
        };
    }

    @Test
    public void callInTwoFragmentsSplitAcrossReads() {
        XDR call = RpcCall.getInstance(0x55, 100003, 3, 6, new CredentialsNone(), new VerifierNone()).write(new XDR());
        // READ arguments follow the header, so the decoded data must start with them.
        call.writeLongAsHyper(4096);            // READ offset
        call.writeInt(512);                     // and count
        byte[] message = call.getBytes();
        // Cutting at 20 bytes splits the message inside the call header, so neither fragment can
        // be parsed alone.
        int firstLength = 20;

        ByteBuf stream = Unpooled.buffer();
        // Each fragment is preceded by a 4-byte mark that holds its length and a last-fragment
        // flag; only the second mark is final.
        stream.writeInt(RpcMessageParser.encodeMark(firstLength, false));
        stream.writeBytes(message, 0, firstLength);
        stream.writeInt(RpcMessageParser.encodeMark(message.length - firstLength, true));
        stream.writeBytes(message, firstLength, message.length - firstLength);

        EmbeddedChannel channel = channel();
        // Reads end inside the first mark, inside the first fragment, and inside the second mark.
        int[] cuts = { 2, 11, 26, stream.readableBytes() };
        int from = 0;
        for (int cut : cuts) {
            if (cut < stream.readableBytes()) {
                // retainedSlice raises the reference count, so releasing a consumed slice keeps
                // stream valid for later slices. A false result and an empty queue mean nothing
                // was passed on yet.
                assertFalse(channel.writeInbound(stream.retainedSlice(from, cut - from)));
                assertNull(channel.readInbound());
            } else {
                // The final slice completes the message, which is checked below rather than
                // through the return value.
                channel.writeInbound(stream.retainedSlice(from, cut - from));
            }
            from = cut;
        }

        RpcInfo info = channel.readInbound();
        assertEquals(0x55, info.getXid());
        assertEquals(6, info.getRpcProc());
        XDR args = new XDR(info.data());
        assertEquals(4096, args.readHyper());
        assertEquals(512, args.readInt());
        // Reading through args leaves nothing in info.data(), so the two share one buffer, and the
        // data held exactly the two arguments.
        assertEquals(0, info.data().readableBytes());
        assertNull(channel.readInbound());
        channel.finishAndReleaseAll();
    }

    @Test
    public void messageLargerThanTheLargestWriteClosesTheConnection() {
        // one fragment that declares 2 GB
        EmbeddedChannel channel = channel();
        // A single final mark declaring Integer.MAX_VALUE bytes; the channel must close before any
        // body arrives.
        channel.writeInbound(Unpooled.buffer().writeInt(RpcMessageParser.encodeMark(Integer.MAX_VALUE, true)));
        assertFalse(channel.isOpen());

        // non-final fragments of 512 KB each
        EmbeddedChannel fragments = channel();
        // The loop stops once the channel closes, so nothing is written to a closed channel. By
        // the third 512 KB fragment (1.5 MB in all) it must be closed, with nothing passed on.
        for (int i = 0; i < 3 && fragments.isOpen(); i++) {
            ByteBuf fragment = Unpooled.buffer();
            fragment.writeInt(RpcMessageParser.encodeMark(512 * 1024, false));
            fragment.writeZero(512 * 1024);
            fragments.writeInbound(fragment);
        }
        assertFalse(fragments.isOpen());
        assertNull(fragments.readInbound());
    }

    @Test
    public void malformedMessageIsDroppedAndTheCallAfterItDecoded() {
        XDR call = RpcCall.getInstance(0x56, 100003, 3, 0, new CredentialsNone(), new VerifierNone()).write(new XDR());
        ByteBuf stream = Unpooled.buffer();
        // A final mark of 8 bytes covering only the xid and the bad type word.
        stream.writeInt(RpcMessageParser.encodeMark(8, true));
        stream.writeInt(0x55).writeInt(5);      // xid and a message type that is neither call nor reply
        // encodeFragment adds the mark, sending the whole valid call as one final fragment.
        stream.writeBytes(RpcMessageParser.encodeFragment(call, true));

        EmbeddedChannel channel = channel();
        channel.writeInbound(stream);
        // The valid call comes out first and alone, so the bad message was dropped without closing
        // the channel or losing the framing.
        RpcInfo info = channel.readInbound();
        assertEquals(0x56, info.getXid());
        assertNull(channel.readInbound());
        channel.finishAndReleaseAll();

        InetSocketAddress client = new InetSocketAddress("127.0.0.1", 900);
        EmbeddedChannel udp = new EmbeddedChannel(new RpcDatagramDecoder());
        // A datagram is its own message boundary and has no mark; the same 8 bytes with a bad type
        // produce nothing.
        udp.writeInbound(new DatagramPacket(Unpooled.buffer().writeInt(0x57).writeInt(5), client, client));
        assertNull(udp.readInbound());
        udp.finishAndReleaseAll();
    }

    @Test
    public void callIsFreedWhenItsDataIsReleased() {
        XDR call = RpcCall.getInstance(0x58, 100003, 3, 1, new CredentialsNone(), new VerifierNone()).write(new XDR());
        call.writeInt(7);
        EmbeddedChannel channel = channel();
        channel.writeInbound(RpcMessageParser.encodeFragment(call, true));
        RpcInfo info = channel.readInbound();
        // as RpcDispatcher does once the call is answered
        assertTrue(info.data().release());
        channel.finishAndReleaseAll();
    }
}
