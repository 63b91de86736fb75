/*
 * Brings up a private Kerberos realm and the file service in-process, then drives the NFS v3
 * program with hand-built RPCSEC_GSS calls and checks the replies field by field. Setup mounts the
 * export and writes one file with AUTH_SYS, keeping its handle for the tests. Each test then opens
 * its own context through GssClient.establish, whose INIT exchange must come before any DATA or
 * DESTROY call. GssClient.call builds a call's bytes, handle passes them straight to a program's
 * handleInternal, and exchange checks the reply's verifier and unwraps its body. The static xid
 * counter is shared by AUTH_SYS and GSS calls alike.
 */
package com.emc.storageos.nfs.common.rpcsec_gss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.file.service.FileServiceWiring;
import com.emc.storageos.kv.KeyValueSeed;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant.NFSPROC3;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcDeniedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.oncrpc.RpcReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.codec.RpcMessageParser;
import com.emc.storageos.nfs.common.oncrpc.security.CredentialsGSS;
import com.emc.storageos.nfs.common.oncrpc.security.CredentialsGSS.RPCGSSProc;
import com.emc.storageos.nfs.common.oncrpc.security.CredentialsGSS.RPCGSSService;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler.AuthStatus;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierGSS;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;
import com.emc.storageos.nfs.mount.RpcProgramMountd;
import com.emc.storageos.nfs.nfs3.RpcProgramNfs3;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * RPCSEC_GSS krb5, krb5i and krb5p against a realm of its own: a KDC of Debian's krb5-kdc on a free loopback port,
 * made with the templates of stubs/conf/krb5 in target/gss (where the build's KRB5_CONFIG points, see pom.xml), the
 * file service's wiring with its NFS and MOUNT programs, and the JDK's initiator on the system's GSS library with a
 * ticket of user nfsuser.
 */
public class RpcsecGssTest {
    private static final String REALM = "NFS.TEST";
    /**
     * Wiped and recreated by startRealm; it holds the generated configs, the KDC database, both
     * keytabs and each tool's output log.
     */
    private static final File DIR = new File("target/gss");
    private static final String CONTENT = "read under rpcsec_gss";
    /**
     * Every message handed to a program is parsed as if it came from this loopback address.
     */
    private static final InetSocketAddress CLIENT = new InetSocketAddress("127.0.0.1", 800);

    private static Process kdc;
    private static FileSystemXmlApplicationContext ctx;
    private static RpcProgramNfs3 nfs3;
    /**
     * Set by start; getattrArgs and the READ in readTheFile both depend on it.
     */
    private static byte[] fileHandle;
    /**
     * One counter for every call's xid, AUTH_SYS and GSS alike, so no two calls in a run share an
     * xid.
     */
    private static int xid = 1;

    @BeforeClass
    public static void start() throws Exception {
        startRealm();
        ctx = FileServiceWiring.start();
        FileServiceWiring.wireNfs(ctx);
        StatisticClient statisticClient = ctx.getBean(StatisticClient.class);
        // A false result fails the whole class before any request is sent.
        assertTrue(ctx.getBean(KeyValueSeed.class).awaitSeeded(60, TimeUnit.SECONDS));
        nfs3 = new RpcProgramNfs3(statisticClient);

        // The export is mounted and a file written with AUTH_SYS as uid 1000 (nfsuser), as a Linux client does.
        XDR mnt = new XDR();
        // MOUNT procedure 1 takes the directory path as an XDR string.
        mnt.writeString("/ns1/bucket1/");
        XDR reply = handle(new RpcProgramMountd(statisticClient), authSysCall(RpcProgramMountd.PROGRAM, 1, mnt));
        assertSame(RpcAcceptedReply.AcceptState.SUCCESS, ((RpcAcceptedReply) RpcReply.read(reply)).getAcceptState());
        // The MNT result is a status, 0 for success, followed by the export root's file handle as
        // variable opaque.
        assertEquals(0, reply.readInt());
        byte[] root = reply.readVariableOpaque();

        // CREATE3 arguments: the parent handle and name, the creation mode, then the set-attribute
        // flags, with mode 0644 the only attribute set.
        XDR create = new XDR();
        create.writeVariableOpaque(root);
        create.writeString("gss.txt");
        create.writeInt(0);                 // UNCHECKED
        create.writeBoolean(true);          // mode
        create.writeInt(0644);
        create.writeBoolean(false);         // uid, gid, size
        create.writeBoolean(false);
        create.writeBoolean(false);
        create.writeInt(0);                 // atime, mtime: don't change
        create.writeInt(0);
        reply = handle(nfs3, authSysCall(Nfs3Constant.PROGRAM, NFSPROC3.CREATE.getValue(), create));
        RpcReply.read(reply);
        // Status 0, then the post-op handle, whose presence flag must be true before the handle
        // itself is read.
        assertEquals(0, reply.readInt());
        assertTrue(reply.readBoolean());
        fileHandle = reply.readVariableOpaque();

        // WRITE3 of the whole content at offset 0; FILE_SYNC asks for stable data before the
        // reply, so the later GSS reads see it.
        XDR write = new XDR();
        write.writeVariableOpaque(fileHandle);
        write.writeLongAsHyper(0);
        // The count is the character length, which equals the byte length because the text is
        // ASCII: 21 bytes.
        write.writeInt(CONTENT.length());
        write.writeInt(2);                  // FILE_SYNC
        write.writeVariableOpaque(CONTENT.getBytes(StandardCharsets.US_ASCII));
        reply = handle(nfs3, authSysCall(Nfs3Constant.PROGRAM, NFSPROC3.WRITE.getValue(), write));
        RpcReply.read(reply);
        assertEquals(0, reply.readInt());
    }

    @AfterClass
    public static void stop() throws Exception {
        // The file service is stopped before the KDC; kdc is null if startRealm failed before
        // launching it, and after destroy the process gets up to 10 s to exit.
        FileServiceWiring.stop(ctx);
        if (kdc != null) {
            kdc.destroy();
            kdc.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void krb5CallsGoInTheClear() throws Exception {
        // Under NONE only the verifiers are checksums; arguments and results travel as plain XDR.
        readTheFile(RPCGSSService.RPC_GSS_SVC_NONE);
    }

    @Test
    public void krb5iCallsCarryChecksumsBothWays() throws Exception {
        // readTheFile returns the context still open, so the tampered call below uses a sequence
        // number the context has not used yet.
        GssClient client = readTheFile(RPCGSSService.RPC_GSS_SVC_INTEGRITY);

        // A body whose checksum does not match it is not carried out.
        XDR call = client.call(NFSPROC3.GETATTR, RPCGSSProc.RPSEC_GSS_DATA, client.nextSeq(),
                RPCGSSService.RPC_GSS_SVC_INTEGRITY, getattrArgs());
        byte[] wire = call.getBytes();
        // Flipping the lowest bit of the call's final byte, at the end of the checksum opaque,
        // must keep GETATTR from being answered with SUCCESS; a denial or any other accept state
        // passes.
        wire[wire.length - 1] ^= 1;
        RpcReply reply = RpcReply.read(handle(nfs3, new XDR(wire)));
        assertFalse(reply instanceof RpcAcceptedReply
                && ((RpcAcceptedReply) reply).getAcceptState() == RpcAcceptedReply.AcceptState.SUCCESS);
    }

    @Test
    public void krb5pCallsAreWrapped() throws Exception {
        // Under PRIVACY, exchange also asserts that the file's content is absent from each wrapped
        // reply and that the handle is absent from each sent call.
        readTheFile(RPCGSSService.RPC_GSS_SVC_PRIVACY);
    }

    @Test
    public void aSequenceNumberOutsideTheWindowOrSeenBeforeIsDropped() throws Exception {
        GssClient client = GssClient.establish();
        // With a window of 128 and 300 as the highest number seen, 300 - 128 + 1 = 173 is the
        // lowest number still accepted, so 200 passes once and 172 does not.
        client.nullCall(RPCGSSService.RPC_GSS_SVC_NONE, 300);
        // still in the window (173..300) and unseen
        client.nullCall(RPCGSSService.RPC_GSS_SVC_NONE, 200);
        // seen, and below the window: no answer at all
        assertNull(handle(nfs3, client.call(NFSPROC3.NULL, RPCGSSProc.RPSEC_GSS_DATA, 300,
                RPCGSSService.RPC_GSS_SVC_NONE, new XDR())));
        assertNull(handle(nfs3, client.call(NFSPROC3.NULL, RPCGSSProc.RPSEC_GSS_DATA, 172,
                RPCGSSService.RPC_GSS_SVC_NONE, new XDR())));
    }

    @Test
    public void aDestroyedContextIsACredentialProblem() throws Exception {
        // Each pass needs a fresh context because the previous one is destroyed during that pass.
        for (RPCGSSService service : RPCGSSService.values()) {
            // DESTROY is answered as the service's calls are, verifier and body checked
            GssClient client = GssClient.establish();
            client.exchange(NFSPROC3.NULL, RPCGSSProc.RPSEC_GSS_DESTROY, service, client.nextSeq(), new XDR());

            // A GETATTR on the destroyed handle must be denied; after the reject state, the next
            // word is the auth_stat.
            XDR reply = handle(nfs3, client.call(NFSPROC3.GETATTR, RPCGSSProc.RPSEC_GSS_DATA, client.nextSeq(),
                    service, getattrArgs()));
            assertSame(service.toString(), RpcDeniedReply.RejectState.AUTH_ERROR,
                    ((RpcDeniedReply) RpcReply.read(reply)).getRejectState());
            assertEquals(AuthStatus.RPCSEC_GSS_CREDPROBLEM.getValue(), reply.readInt());
        }
    }

    /**
     * INIT, NULL, then GETATTR and READ of the file under one service.
     */
    private static GssClient readTheFile(RPCGSSService service) throws Exception {
        GssClient client = GssClient.establish();
        // nullCall takes sequence number 1, so GETATTR and READ follow with 2 and 3.
        client.nullCall(service, client.nextSeq());

        XDR attrs = client.data(NFSPROC3.GETATTR, service, getattrArgs());
        // GETATTR3 result: status, then the attributes in the order type, mode, nlink, uid, gid,
        // size; nlink and gid are read and ignored, and mode is masked to its low 12 bits.
        assertEquals(0, attrs.readInt());
        assertEquals(1, attrs.readInt());                   // NF3REG
        assertEquals(0644, attrs.readInt() & 07777);
        attrs.readInt();
        assertEquals(1000, attrs.readInt());                // uid of nfsuser
        attrs.readInt();
        assertEquals(CONTENT.length(), attrs.readHyper());

        // READ3 of up to 4096 bytes from offset 0, more than the 21-byte file holds.
        XDR read = new XDR();
        read.writeVariableOpaque(fileHandle);
        read.writeLongAsHyper(0);
        read.writeInt(4096);
        XDR result = client.data(NFSPROC3.READ, service, read);
        assertEquals(0, result.readInt());
        // When present, the post-op attributes are 84 fixed bytes and are skipped whole; the
        // count, an EOF flag that must be true, and the data follow.
        if (result.readBoolean()) {
            result.readFixedOpaque(84);
        }
        assertEquals(CONTENT.length(), result.readInt());
        assertTrue(result.readBoolean());
        assertArrayEquals(CONTENT.getBytes(StandardCharsets.US_ASCII), result.readVariableOpaque());
        return client;
    }

    private static XDR getattrArgs() {
        XDR args = new XDR();
        args.writeVariableOpaque(fileHandle);
        return args;
    }

    /**
     * Feeds the bytes straight to the program without a socket, as if they arrived from CLIENT; a
     * null result means the program sent no reply.
     */
    private static XDR handle(RpcProgram program, XDR call) {
        return program.handleInternal(RpcMessageParser.parseMessage(call.buffer(), CLIENT));
    }

    private static XDR authSysCall(int program, int procedure, XDR args) {
        XDR xdr = new XDR();
        // ONC RPC call header: xid, message type, RPC version 2, program, program version 3,
        // procedure.
        xdr.writeInt(xid++);
        xdr.writeInt(0);                    // CALL
        xdr.writeInt(2);
        xdr.writeInt(program);
        xdr.writeInt(3);
        xdr.writeInt(procedure);
        xdr.writeInt(1);                    // AUTH_SYS: stamp, "client", uid 1000, gid 1000, no more gids
        // Credential body length in bytes: stamp 4, the string "client" as 4 for its length plus 6
        // characters padded to 8, then uid 4, gid 4 and the empty gid list's count 4, 28 in all.
        xdr.writeInt(4 + 12 + 4 + 4 + 4);
        xdr.writeInt(0);
        xdr.writeString("client");
        xdr.writeInt(1000);
        xdr.writeInt(1000);
        xdr.writeInt(0);
        xdr.writeInt(0);                    // AUTH_NONE verifier
        xdr.writeInt(0);
        // The argument bytes follow the verifier with no extra framing.
        xdr.buffer().writeBytes(args.buffer());
        return xdr;
    }

    /**
     * An RPCSEC_GSS client of the NFS program (RFC 2203): the JDK's initiator for nfs/localhost, the context handle
     * the service gave, and the calls' sequence numbers.
     */
    private static final class GssClient {
        private final GSSContext context;
        /**
         * Filled from the INIT reply; until then it is empty, and INIT itself is sent with this
         * empty handle.
         */
        private byte[] handle = new byte[0];
        /**
         * Last number handed out by nextSeq; calls that pass their own number, such as 300 or 172,
         * do not move it.
         */
        private int seq = 0;

        private GssClient(GSSContext context) {
            this.context = context;
        }

        /**
         * The first token goes out in an INIT call with sequence number 0 and no verifier. The
         * reply gives the handle, the GSS major status (which must be 0), a minor status that is
         * skipped, the window, and the service's token, which completes mutual authentication.
         */
        static GssClient establish() throws Exception {
            GSSManager manager = GSSManager.getInstance();
            GSSContext context = manager.createContext(
                    manager.createName("nfs/localhost@" + REALM, new Oid("1.2.840.113554.1.2.2.1")),
                    new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
            // Requesting mutual authentication, integrity and confidentiality up front lets one
            // context serve all three services.
            context.requestMutualAuth(true);
            context.requestInteg(true);
            context.requestConf(true);
            GssClient client = new GssClient(context);

            XDR token = new XDR();
            // initSecContext on empty input yields the first token, sent as the INIT argument in
            // XDR opaque form.
            token.writeVariableOpaque(context.initSecContext(new byte[0], 0, 0));
            XDR reply = handle(nfs3, client.call(NFSPROC3.NULL, RPCGSSProc.RPSEC_GSS_INIT, 0,
                    RPCGSSService.RPC_GSS_SVC_NONE, token));
            RpcAcceptedReply accepted = (RpcAcceptedReply) RpcReply.read(reply);
            assertSame(RpcAcceptedReply.AcceptState.SUCCESS, accepted.getAcceptState());
            client.handle = reply.readVariableOpaque();
            assertEquals(0, reply.readInt());               // major
            reply.readInt();
            int window = reply.readInt();
            assertEquals(128, window);
            byte[] answer = reply.readVariableOpaque();
            // The context must be established before getMIC, verifyMIC, wrap or unwrap are used
            // below.
            context.initSecContext(answer, 0, answer.length);
            assertTrue(context.isEstablished());
            // The reply's verifier is the service's checksum of the window.
            client.verify(((VerifierGSS) accepted.getVerifier()).getToken(), window);
            return client;
        }

        int nextSeq() {
            // Pre-increment, so a new client's first DATA number is 1, just after INIT's 0.
            return ++seq;
        }

        void nullCall(RPCGSSService service, int seqNum) throws Exception {
            exchange(NFSPROC3.NULL, RPCGSSProc.RPSEC_GSS_DATA, service, seqNum, new XDR());
        }

        XDR data(NFSPROC3 proc, RPCGSSService service, XDR args) throws Exception {
            return exchange(proc, RPCGSSProc.RPSEC_GSS_DATA, service, nextSeq(), args);
        }

        /**
         * A DATA or DESTROY call: the reply's verifier and body are checked and unwrapped, and the results returned.
         */
        XDR exchange(NFSPROC3 proc, RPCGSSProc gssProc, RPCGSSService service, int seqNum, XDR args) throws Exception {
            XDR call = call(proc, gssProc, seqNum, service, args);
            // The sent bytes are kept so that, under PRIVACY, the handle in the arguments can be
            // shown never to appear in the clear.
            byte[] sent = call.getBytes();
            XDR reply = handle(nfs3, call);
            assertNotNull(reply);
            RpcAcceptedReply accepted = (RpcAcceptedReply) RpcReply.read(reply);
            assertSame(RpcAcceptedReply.AcceptState.SUCCESS, accepted.getAcceptState());
            // An accepted reply's verifier is the service's MIC over the call's sequence number
            // encoded as one XDR int.
            verify(((VerifierGSS) accepted.getVerifier()).getToken(), seqNum);
            // Under NONE the results follow the verifier directly, with no sequence number in
            // front.
            if (service == RPCGSSService.RPC_GSS_SVC_NONE) {
                return reply;
            }
            byte[] body;
            if (service == RPCGSSService.RPC_GSS_SVC_INTEGRITY) {
                // INTEGRITY reply: an opaque holding the sequence number and results, then an
                // opaque MIC over exactly those bytes; verifyMIC throws GSSException when they do
                // not match.
                body = reply.readVariableOpaque();
                byte[] checksum = reply.readVariableOpaque();
                context.verifyMIC(checksum, 0, checksum.length, body, 0, body.length, new MessageProp(0, false));
            } else {
                byte[] wrapped = reply.readVariableOpaque();
                assertFalse(contains(wrapped, CONTENT.getBytes(StandardCharsets.US_ASCII)));
                assertFalse(contains(sent, fileHandle));
                body = context.unwrap(wrapped, 0, wrapped.length, new MessageProp(0, true));
            }
            XDR results = new XDR(body);
            // Both protected forms put the sequence number first; it must equal the call's, and
            // the results follow it.
            assertEquals(seqNum, results.readInt());
            return results;
        }

        /**
         * The call as the wire carries it: header and credential, the verifier (a checksum of both, none for
         * INIT), then the arguments as the service asks.
         */
        XDR call(NFSPROC3 proc, RPCGSSProc gssProc, int seqNum, RPCGSSService service, XDR args) throws Exception {
            // The same credential object is encoded in both header builds below, so their
            // credential bytes are identical.
            CredentialsGSS credentials = new CredentialsGSS();
            credentials.setVersion(CredentialsGSS.RPCSEC_GSS_VERS_1);
            credentials.setProcedure(gssProc);
            credentials.setSequenceNum(seqNum);
            credentials.setService(service);
            credentials.setContext(handle);
            XDR call;
            // INIT has no context yet to sign with, so its verifier is AUTH_NONE.
            if (gssProc == RPCGSSProc.RPSEC_GSS_INIT) {
                call = RpcCall.getInstance(xid++, Nfs3Constant.PROGRAM, Nfs3Constant.VERSION, proc.getValue(), credentials, new VerifierNone())
                        .write(new XDR());
            } else {
                int callXid = xid++;
                // The header is first encoded with an AUTH_NONE verifier, whose 8 bytes (flavor
                // and zero length) are then cut off, leaving the xid through the credential: the
                // part the GSS verifier signs.
                byte[] header = RpcCall.getInstance(callXid, Nfs3Constant.PROGRAM, Nfs3Constant.VERSION, proc.getValue(), credentials, new VerifierNone())
                        .write(new XDR()).getBytes();
                header = Arrays.copyOf(header, header.length - 8);
                byte[] mic = context.getMIC(header, 0, header.length, new MessageProp(0, false));
                // Rebuilt with the same callXid and credential, so the MIC covers exactly the
                // bytes the service reads; drawing a new xid here would break the match.
                call = RpcCall.getInstance(callXid, Nfs3Constant.PROGRAM, Nfs3Constant.VERSION, proc.getValue(), credentials, new VerifierGSS(mic))
                        .write(new XDR());
            }
            byte[] plain = args.getBytes();
            // INIT and NONE send the arguments as they are.
            if (gssProc == RPCGSSProc.RPSEC_GSS_INIT || service == RPCGSSService.RPC_GSS_SVC_NONE) {
                call.buffer().writeBytes(plain);
                return call;
            }
            // For INTEGRITY and PRIVACY, the protected body is the sequence number followed by the
            // arguments.
            XDR body = new XDR();
            body.writeInt(seqNum);
            body.buffer().writeBytes(plain);
            byte[] bodyBytes = body.getBytes();
            if (service == RPCGSSService.RPC_GSS_SVC_INTEGRITY) {
                // INTEGRITY sends the body as an opaque followed by a MIC over it; PRIVACY sends a
                // single opaque holding the wrapped body, with confidentiality requested.
                call.writeVariableOpaque(bodyBytes);
                call.writeVariableOpaque(context.getMIC(bodyBytes, 0, bodyBytes.length, new MessageProp(0, false)));
            } else {
                call.writeVariableOpaque(context.wrap(bodyBytes, 0, bodyBytes.length, new MessageProp(0, true)));
            }
            return call;
        }

        /**
         * Checks a verifier token against the 4-byte XDR encoding of number: the window after
         * INIT, or the sequence number after other calls. A mismatch makes verifyMIC throw and
         * fails the test.
         */
        private void verify(byte[] checksum, int number) throws Exception {
            XDR xdr = new XDR();
            xdr.writeInt(number);
            byte[] data = xdr.getBytes();
            context.verifyMIC(checksum, 0, checksum.length, data, 0, data.length, new MessageProp(0, false));
        }
    }

    /**
     * Brute-force search for part as a contiguous run in data; the bound i + part.length <=
     * data.length keeps every index in range, and an empty part matches at i = 0.
     */
    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * README's realm steps: the realm's database, the service's key in target/gss/nfs.keytab (the default keytab of
     * the realm's krb5.conf), the user's key, the KDC, and the user's ticket in the default cache.
     */
    private static void startRealm() throws Exception {
        // System.getenv cannot be changed from Java, so this JVM's GSS calls use the KRB5_CONFIG
        // it was started with; the check ties that to the krb5.conf written below. String.valueOf
        // turns a missing variable into "null", which fails here with the message rather than
        // throwing.
        assertEquals("the build points the system's GSS library at the test realm (pom.xml)",
                new File(DIR, "krb5.conf").getCanonicalPath(), new File(String.valueOf(System.getenv("KRB5_CONFIG"))).getCanonicalPath());
        // Starting from an empty directory leaves no database, keytab or log from a previous run.
        FileUtils.deleteDirectory(DIR);
        assertTrue(DIR.mkdirs());
        String dir = DIR.getAbsolutePath();
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed at once so the KDC can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        for (String name : new String[] { "krb5.conf", "kdc.conf" }) {
            // Each template gets the absolute directory and the chosen port in place of @DIR@ and
            // @PORT@.
            String template = new String(Files.readAllBytes(new File("stubs/conf/krb5", name).toPath()), StandardCharsets.UTF_8);
            Files.write(new File(DIR, name).toPath(),
                    template.replace("@DIR@", dir).replace("@PORT@", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
        }
        run("kdb5_util", "create", "-s", "-W", "-r", REALM, "-P", "master-of-the-test-realm");
        // Both principals get random keys, which are then exported to keytabs: the service's for
        // the NFS side and the user's for kinit below.
        run("kadmin.local", "-q", "addprinc -randkey nfs/localhost");
        run("kadmin.local", "-q", "addprinc -randkey nfsuser");
        run("kadmin.local", "-q", "ktadd -k " + dir + "/nfs.keytab nfs/localhost");
        run("kadmin.local", "-q", "ktadd -k " + dir + "/nfsuser.keytab nfsuser");
        // -n keeps krb5kdc in the foreground, so kdc is the KDC process itself and stop can end
        // it.
        kdc = builder("krb5kdc", "-n").start();
        // Polls the KDC's port every 50 ms until a connection succeeds; it gives up after 10 s, or
        // as soon as the process has exited.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !kdc.isAlive()) {
                    throw new IllegalStateException("the KDC did not start, see " + dir + "/kdc.out", e);
                }
                Thread.sleep(50);
            }
        }
        // Puts nfsuser's ticket in the default cache, where the initiator in establish finds its
        // credential.
        run("kinit", "-k", "-t", dir + "/nfsuser.keytab", "nfsuser@" + REALM);
    }

    /**
     * Each child tool gets the test realm's config and KDC profile through its own environment.
     * Its stdout and stderr are merged and appended to a log named after the program, so repeated
     * kadmin.local runs share one file.
     */
    private static ProcessBuilder builder(String... command) {
        ProcessBuilder builder = new ProcessBuilder(command);
        Map<String, String> env = builder.environment();
        env.put("KRB5_CONFIG", new File(DIR, "krb5.conf").getAbsolutePath());
        env.put("KRB5_KDC_PROFILE", new File(DIR, "kdc.conf").getAbsolutePath());
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(DIR, command[0] + ".out")));
        return builder;
    }

    /**
     * Waits up to 30 s, then asserts exit code 0, naming the full command in the failure message.
     */
    private static void run(String... command) throws Exception {
        Process process = builder(command).start();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(String.join(" ", command), 0, process.exitValue());
    }
}
