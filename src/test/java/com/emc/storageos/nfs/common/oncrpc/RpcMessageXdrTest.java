/*
 * Exercises the ONC RPC message classes over XDR. A hand-encoded AUTH_SYS call is parsed and
 * written back byte for byte, and an RPCSEC_GSS call round-trips its credential and verifier. An
 * unknown credential flavor is consumed and read as none, while a reply given to RpcCall.read is
 * refused. Accepted and denied replies read back. The opaque helpers pad to four bytes and refuse
 * a length longer than the data. The readers stop after the message header and leave the procedure
 * arguments, or further reply fields, in the buffer.
 */
package com.emc.storageos.nfs.common.oncrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.nfs.common.oncrpc.security.CredentialsGSS;
import com.emc.storageos.nfs.common.oncrpc.security.CredentialsNone;
import com.emc.storageos.nfs.common.oncrpc.security.CredentialsSys;
import com.emc.storageos.nfs.common.oncrpc.security.RpcAuthInfo;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierGSS;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RpcMessageXdrTest {

    /**
     * An AUTH_SYS call as a client sends it: machine name of odd length (padded), uid 1000, gid
     * 100, two more gids, procedure arguments after the verifier.
     */
    private static XDR authSysCall() {
        XDR xdr = new XDR();
        xdr.writeInt(0x1234);           // xid
        xdr.writeInt(0);                // CALL
        xdr.writeInt(2);                // rpc version
        xdr.writeInt(100003);
        xdr.writeInt(3);
        xdr.writeInt(1);                // GETATTR
        xdr.writeInt(1);                // AUTH_SYS
        // Credential body length, traced: 4 for the stamp, 12 for "host1" (4-byte length plus 5
        // characters padded to 8), 4 each for uid, gid and the gid count, and 8 for two gids,
        // giving 36.
        xdr.writeInt(4 + 12 + 4 + 4 + 4 + 8);
        xdr.writeInt(7);                // stamp
        xdr.writeString("host1");
        xdr.writeInt(1000);
        xdr.writeInt(100);
        // Count of extra gids, followed by the two gids 4 and 20.
        xdr.writeInt(2);
        xdr.writeInt(4);
        xdr.writeInt(20);
        xdr.writeInt(0);                // AUTH_NONE verifier
        // The AUTH_NONE verifier has a zero-length body.
        xdr.writeInt(0);
        xdr.writeInt(0xcafe);           // first argument word
        return xdr;
    }

    @Test
    public void authSysCallReadsAndWritesBackTheSameBytes() {
        XDR in = authSysCall();
        // The bytes are taken before parsing, so they can later be compared with the rewritten
        // call.
        byte[] wire = in.getBytes();

        RpcCall call = RpcCall.read(in);
        assertEquals(0x1234, call.getXid());
        assertEquals(RpcMessage.Type.RPC_CALL, call.getMessageType());
        assertEquals(100003, call.getProgram());
        assertEquals(3, call.getVersion());
        assertEquals(1, call.getProcedure());
        assertTrue(call.getCredential() instanceof CredentialsSys);
        assertEquals(1000, ((CredentialsSys) call.getCredential()).getUID());
        assertEquals(100, ((CredentialsSys) call.getCredential()).getGID());
        // 36 is the body length declared above; the flavor and length words are not counted.
        assertEquals(36, call.getCredential().getCredentialsLength());
        assertTrue(call.getVerifier() instanceof VerifierNone);
        // The reader stops at the procedure arguments.
        assertEquals(0xcafe, in.readInt());

        // write emits only the header through the verifier, so the argument word is appended by
        // hand before the byte comparison.
        XDR out = call.write(new XDR());
        out.writeInt(0xcafe);
        assertArrayEquals(wire, out.getBytes());
    }

    @Test
    public void gssCallKeepsItsCredentialAndVerifier() {
        CredentialsGSS cred = new CredentialsGSS();
        cred.setVersion(CredentialsGSS.RPCSEC_GSS_VERS_1);
        cred.setProcedure(CredentialsGSS.RPCGSSProc.RPSEC_GSS_DATA);
        cred.setSequenceNum(9);
        cred.setService(CredentialsGSS.RPCGSSService.RPC_GSS_SVC_INTEGRITY);
        cred.setContext(new byte[] { 1, 2, 3, 4, 5 });
        // This call is built with getInstance and written rather than hand-encoded, so the test
        // checks that the GSS writer and reader agree with each other.
        XDR xdr = RpcCall.getInstance(77, 100021, 4, 2, cred, new VerifierGSS(new byte[] { 9, 8, 7 })).write(new XDR());

        RpcCall call = RpcCall.read(xdr);
        CredentialsGSS read = (CredentialsGSS) call.getCredential();
        assertSame(RpcAuthInfo.AuthFlavor.RPCSEC_GSS, read.getFlavor());
        assertEquals(9, read.getSequenceNum());
        assertSame(CredentialsGSS.RPCGSSService.RPC_GSS_SVC_INTEGRITY, read.getService());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, read.getContextHandle());
        assertArrayEquals(new byte[] { 9, 8, 7 }, ((VerifierGSS) call.getVerifier()).getToken());
        // The verifier token is the last thing written, so a full read leaves nothing behind.
        assertEquals(0, xdr.buffer().readableBytes());
    }

    @Test
    public void unknownFlavorIsSkippedAsNone() {
        XDR xdr = new XDR();
        xdr.writeInt(5);
        xdr.writeInt(0);
        xdr.writeInt(2);
        xdr.writeInt(100005);
        xdr.writeInt(3);
        xdr.writeInt(0);
        // The opaque body after flavor 3 must be skipped whole, padding included, or the verifier
        // words that follow would be misread; zero bytes left at the end shows they were not.
        xdr.writeInt(3);                // AUTH_DH body, skipped
        // Six bytes, padded to eight on the wire.
        xdr.writeVariableOpaque("abcdef".getBytes(StandardCharsets.UTF_8));
        xdr.writeInt(0);
        xdr.writeInt(0);
        RpcCall call = RpcCall.read(xdr);
        assertTrue(call.getCredential() instanceof CredentialsNone);
        assertEquals(0, xdr.buffer().readableBytes());
    }

    @Test
    public void replyIsNotACall() {
        XDR reply = RpcAcceptedReply.getAcceptInstance(5, new VerifierNone()).write(new XDR());
        // The message type word here says reply, so reading it as a call throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RpcCall.read(reply));
    }

    @Test
    public void acceptedAndDeniedRepliesReadBack() {
        XDR xdr = RpcAcceptedReply.getInstance(41, RpcAcceptedReply.AcceptState.PROC_UNAVAIL, new VerifierNone()).write(new XDR());
        // xid, REPLY, MSG_ACCEPTED, AUTH_NONE verifier (flavor and length), accept_stat
        assertEquals(24, xdr.buffer().readableBytes());
        // RpcReply.read returns an RpcAcceptedReply for MSG_ACCEPTED and an RpcDeniedReply for
        // MSG_DENIED, and the casts below depend on that.
        RpcReply reply = RpcReply.read(xdr);
        assertEquals(41, reply.getXid());
        assertSame(RpcReply.ReplyState.MSG_ACCEPTED, reply.getState());
        assertSame(RpcAcceptedReply.AcceptState.PROC_UNAVAIL, ((RpcAcceptedReply) reply).getAcceptState());

        XDR denied = new RpcDeniedReply(42, RpcDeniedReply.RejectState.AUTH_ERROR).write(new XDR());
        denied.writeInt(1);             // AUTH_BADCRED follows the header
        RpcReply read = RpcReply.read(denied);
        assertSame(RpcReply.ReplyState.MSG_DENIED, read.getState());
        assertSame(RpcDeniedReply.RejectState.AUTH_ERROR, ((RpcDeniedReply) read).getRejectState());
        // The denied-reply reader takes only xid, type, state and reject state, and leaves the
        // auth status word for the caller.
        assertEquals(1, denied.readInt());
    }

    @Test
    public void opaquesArePaddedToFourBytes() {
        XDR xdr = new XDR();
        xdr.writeVariableOpaque(new byte[] { 1, 2, 3, 4, 5 });
        xdr.writeString("");
        xdr.writeBoolean(true);
        // 4 for the length plus 5 bytes padded to 8, then 4 for the empty string's length alone,
        // then 4 for the boolean.
        assertEquals(4 + 8 + 4 + 4, xdr.buffer().readableBytes());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, xdr.readVariableOpaque());
        assertEquals("", xdr.readString());
        assertTrue(xdr.readBoolean());

        // The length word declares 9 bytes but only 2 follow, so the read throws instead of
        // returning short data.
        XDR truncated = new XDR(new byte[] { 0, 0, 0, 9, 1, 2 });
        assertThrows(IllegalArgumentException.class, truncated::readVariableOpaque);
    }
}
