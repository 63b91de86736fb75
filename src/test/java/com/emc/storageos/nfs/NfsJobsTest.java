/*
 * Drives the NFS v3, MOUNT and NLM programs in process, building each ONC RPC call by hand in XDR
 * and decoding the reply field by field. One context and one mounted root handle are set up for
 * the class and shared by every test. Tests therefore create uniquely named entries through name
 * and never assume the root is empty. call checks the RPC header and leaves the reply at the
 * procedure's result. The small readers then consume that result in the order RFC 1813 and NLM v4
 * lay it out; reading a field out of order misreads everything after it.
 */
package com.emc.storageos.nfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.file.service.FileServiceWiring;
import com.emc.storageos.nfs.common.jmx.JmxAgent;
import com.emc.storageos.nfs.common.mount.MountInterface.MNTPROC;
import com.emc.storageos.nfs.common.nfs.NfsFileType;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant.NFSPROC3;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.NfsRequestFactory;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants.NLMPROC4;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Status;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.oncrpc.RpcReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.codec.RpcMessageParser;
import com.emc.storageos.nfs.common.oncrpc.security.CredentialsSys;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.mount.RpcProgramMountd;
import com.emc.storageos.nfs.nfs3.RpcProgramNfs3;
import com.emc.storageos.nfs.nlm4.BlobEngineLockManager;
import com.emc.storageos.nfs.nlm4.RpcProgramNlm4;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The NFS v3, MOUNT and NLM programs of the file service, wired as FileServiceImpl.start wires them onto the file
 * service's storage side (FileServiceWiring), and called through their own entry (handleInternal) with AUTH_SYS calls
 * from 127.0.0.1 on the export /ns1/bucket1/ of the cluster file. The servers on 111, 2049 and 4045 are not started.
 */
public class NfsJobsTest {
    /**
     * Client address for every call except in the duplicate-xid test, which uses other ports.
     */
    private static final InetSocketAddress CLIENT = new InetSocketAddress("127.0.0.1", 900);
    private static final String EXPORT = "/ns1/bucket1";
    /** uid and gid of the bucket's owner nfsuser and default group nfsgroup in the cluster file's user maps */
    private static final int OWNER_ID = 1000;

    private static FileSystemXmlApplicationContext ctx;
    private static RpcProgramMountd mountd;
    private static RpcProgramNfs3 nfs3;
    private static RpcProgramNlm4 nlm4;
    private static byte[] root;
    /**
     * Shared by all tests; call increments it so that each reply can be matched to its own
     * request.
     */
    private static int xid;
    /**
     * Suffix counter for name, so entries made by different tests in the shared root never
     * collide.
     */
    private static int names;

    @BeforeClass
    public static void start() throws Exception {
        ctx = FileServiceWiring.start();
        // wireNfs sets the static hooks the programs read, so it runs before they are constructed.
        FileServiceWiring.wireNfs(ctx);
        StatisticClient statisticClient = ctx.getBean(StatisticClient.class);
        mountd = new RpcProgramMountd(statisticClient);
        nfs3 = new RpcProgramNfs3(statisticClient);
        nlm4 = new RpcProgramNlm4(TenantUserGroupMapper.getInstance(), new BlobEngineLockManager());
        // Mounted once; every test works under this root handle.
        root = mount(EXPORT);
    }

    @AfterClass
    public static void stop() {
        FileServiceWiring.stop(ctx);
    }

    // ---------------------------------------------------------------------------------------
    // calls
    // ---------------------------------------------------------------------------------------

    /**
     * One call through the program's entry; the reply is left at the procedure's result.
     */
    private static XDR call(RpcProgram program, int prog, int version, int proc, Consumer<XDR> args) {
        // AUTH_SYS credentials with no verifier; the procedure's arguments follow the call header
        // in the same buffer.
        XDR request = RpcCall.getInstance(++xid, prog, version, proc, new CredentialsSys(), new VerifierNone()).write(new XDR());
        args.accept(request);
        // handleInternal is the programs' own entry point, so no socket is involved.
        XDR reply = program.handleInternal(RpcMessageParser.parseMessage(request.buffer(), CLIENT));
        RpcReply header = RpcReply.read(reply);
        assertEquals(xid, header.getXid());
        // Only an accepted, successful RPC passes. A procedure-level error still has SUCCESS here
        // and shows in the status read next.
        assertSame(RpcAcceptedReply.AcceptState.SUCCESS, ((RpcAcceptedReply) header).getAcceptState());
        return reply;
    }

    private static XDR nfs(NFSPROC3 proc, Consumer<XDR> args) {
        return call(nfs3, Nfs3Constant.PROGRAM, Nfs3Constant.VERSION, proc.getValue(), args);
    }

    private static XDR mountd(MNTPROC proc, String path) {
        // MNT and UMNT take a path; DUMP takes none, which the caller signals with null.
        return call(mountd, RpcProgramMountd.PROGRAM, RpcProgramMountd.VERSION_3, proc.getValue(), x -> {
            if (path != null) {
                x.writeString(path);
            }
        });
    }

    private static byte[] mount(String path) {
        XDR reply = mountd(MNTPROC.MNT, path);
        // fhs_status 0 is MNT3_OK; the handle follows, and the rest of the reply is left unread.
        assertEquals(0, reply.readInt());
        return reply.readVariableOpaque();
    }

    private static int status(XDR reply) {
        return reply.readInt();
    }

    private static String name(String prefix) {
        return prefix + (++names);
    }

    /**
     * post_op_attr: a flag, then a fixed-size fattr3 only when the flag is set.
     */
    private static void skipAttr(XDR reply) {
        if (reply.readBoolean()) {
            reply.readFixedOpaque(Nfs3FileAttributes.SERIALIZED_SIZE);
        }
    }

    private static void skipWcc(XDR reply) {
        if (reply.readBoolean()) {
            // pre_op_attr holds size, mtime and ctime at 8 bytes each, so 24 bytes.
            reply.readFixedOpaque(24);
        }
        skipAttr(reply);
    }

    /**
     * fattr3 as { type, mode, uid, gid, size, mtime seconds, ctime seconds, ctime nanoseconds, mtime nanoseconds }.
     */
    private static long[] attr(XDR reply) {
        int type = reply.readInt();
        int mode = reply.readInt();
        // nlink is skipped.
        reply.readInt();
        int uid = reply.readInt();
        int gid = reply.readInt();
        long size = reply.readHyper();
        // used, rdev, fsid, fileid and atime, 8 bytes each.
        reply.readFixedOpaque(8 + 8 + 8 + 8 + 8);
        // Seconds are unsigned 32-bit values, hence the mask: an int of -1 becomes 4294967295.
        long mtime = reply.readInt() & 0xffffffffL;
        long mtimeNs = reply.readInt();
        long ctime = reply.readInt() & 0xffffffffL;
        long ctimeNs = reply.readInt();
        return new long[] { type, mode, uid, gid, size, mtime, ctime, ctimeNs, mtimeNs };
    }

    private static long[] getattr(byte[] fh) {
        XDR reply = nfs(NFSPROC3.GETATTR, x -> x.writeVariableOpaque(fh));
        assertEquals(0, status(reply));
        return attr(reply);
    }

    private static void sattr(XDR x, int mode, long mtimeSeconds) {
        // sattr3 sets the mode only when mode is not negative; uid, gid and size are never set.
        x.writeBoolean(mode >= 0);
        if (mode >= 0) {
            x.writeInt(mode);
        }
        x.writeBoolean(false);
        x.writeBoolean(false);
        x.writeBoolean(false);
        // atime is DONT_CHANGE (0). mtime is SET_TO_CLIENT_TIME (2) with the given seconds and 0
        // ns, or DONT_CHANGE when mtimeSeconds is negative.
        x.writeInt(0);
        x.writeInt(mtimeSeconds >= 0 ? 2 : 0);
        if (mtimeSeconds >= 0) {
            x.writeInt((int) mtimeSeconds);
            x.writeInt(0);
        }
    }

    /**
     * The status, and on NFS3_OK the new object's handle (post_op_fh3) with its attributes.
     */
    private static XDR made(NFSPROC3 proc, byte[] dir, String name, Consumer<XDR> how) {
        return nfs(proc, x -> {
            x.writeVariableOpaque(dir);
            x.writeString(name);
            how.accept(x);
        });
    }

    private static byte[] handle(XDR reply) {
        assertEquals(0, status(reply));
        // post_op_fh3 must be present for the handle to be returned; the attributes after it are
        // left for the caller.
        assertTrue(reply.readBoolean());
        return reply.readVariableOpaque();
    }

    /** GUARDED CREATE with mode 0644 */
    private static XDR create(byte[] dir, String name) {
        return made(NFSPROC3.CREATE, dir, name, x -> {
            // 1 is the GUARDED value of createmode3, and the sattr3 follows.
            x.writeInt(1);
            sattr(x, 0644, -1);
        });
    }

    private static XDR mkdir(byte[] dir, String name) {
        return made(NFSPROC3.MKDIR, dir, name, x -> sattr(x, 0755, -1));
    }

    private static XDR mkfifo(byte[] dir, String name) {
        return made(NFSPROC3.MKNOD, dir, name, x -> {
            // For a FIFO, mknoddata3 is the type followed only by sattr3, with no device numbers.
            x.writeInt(NfsFileType.NFSFIFO.toValue());
            sattr(x, 0644, -1);
        });
    }

    /**
     * Only the status is read; the rest of the reply is ignored.
     */
    private static int dirop(NFSPROC3 proc, byte[] dir, String name) {
        return status(nfs(proc, x -> {
            x.writeVariableOpaque(dir);
            x.writeString(name);
        }));
    }

    /**
     * The names of a READDIR (or READDIRPLUS) listing of the directory in one reply.
     */
    private static List<String> list(byte[] dir, boolean plus) {
        XDR reply = nfs(plus ? NFSPROC3.READDIRPLUS : NFSPROC3.READDIR, x -> {
            x.writeVariableOpaque(dir);
            // Cookie 0 and a zero verifier start from the beginning. 8192 is the count (dircount
            // for READDIRPLUS), and READDIRPLUS also takes maxcount 65536.
            x.writeLongAsHyper(0);
            x.writeFixedOpaque(new byte[8]);
            x.writeInt(8192);
            if (plus) {
                x.writeInt(65536);
            }
        });
        assertEquals(0, status(reply));
        skipAttr(reply);
        // The reply's cookie verifier.
        reply.readFixedOpaque(8);
        List<String> listed = new ArrayList<>();
        // Each entry follows a true flag and holds fileid, name and cookie; READDIRPLUS adds a
        // post_op_attr and an optional handle.
        while (reply.readBoolean()) {
            reply.readHyper();
            listed.add(new String(reply.readVariableOpaque(), StandardCharsets.UTF_8));
            reply.readHyper();
            if (plus) {
                skipAttr(reply);
                if (reply.readBoolean()) {
                    reply.readVariableOpaque();
                }
            }
        }
        // eof must be true, so the whole directory fits into this one reply.
        assertTrue(reply.readBoolean());
        return listed;
    }

    private static void alock(XDR x, byte[] fh, int svid, long offset, long length) {
        alock(x, "client1", fh, svid, offset, length);
    }

    private static void alock(XDR x, String caller, byte[] fh, int svid, long offset, long length) {
        // nlm4_lock holds the caller name, the file handle, an owner handle derived from svid, the
        // svid, the offset and the length.
        x.writeString(caller);
        x.writeVariableOpaque(fh);
        x.writeVariableOpaque(("owner" + svid).getBytes(StandardCharsets.UTF_8));
        x.writeInt(svid);
        x.writeLongAsHyper(offset);
        x.writeLongAsHyper(length);
    }

    private static XDR nlm(NLMPROC4 proc, Consumer<XDR> args) {
        XDR reply = call(nlm4, RpcProgramNlm4.PROGRAM, RpcProgramNlm4.VERSION, proc.getValue(), x -> {
            // A one-byte cookie is sent; it is read back from the reply, leaving the reply at the
            // status.
            x.writeVariableOpaque(new byte[] { 1 });
            args.accept(x);
        });
        reply.readVariableOpaque();
        return reply;
    }

    // ---------------------------------------------------------------------------------------
    // jobs
    // ---------------------------------------------------------------------------------------

    @Test
    public void mountMntDumpUmnt() {
        // A second MNT of the export already mounted in setup.
        assertTrue(mount(EXPORT).length > 0);
        XDR dump = mountd(MNTPROC.DUMP, null);
        // DUMP lists one mount: the client host, then the export path with a trailing slash.
        assertTrue(dump.readBoolean());
        assertEquals("127.0.0.1", new String(dump.readVariableOpaque(), StandardCharsets.UTF_8));
        assertEquals(EXPORT + "/", new String(dump.readVariableOpaque(), StandardCharsets.UTF_8));
        assertFalse(dump.readBoolean());
        // Linux clients unmount the path without its trailing slash.
        mountd(MNTPROC.UMNT, EXPORT);
        assertFalse(mountd(MNTPROC.DUMP, null).readBoolean());
        // A bucket that is not exported is refused.
        assertEquals(Nfs3Status.NFS3ERR_ACCES.getValue(), mountd(MNTPROC.MNT, "/ns1/nobucket").readInt());
    }

    @Test
    public void getattrSetattrAccess() {
        long[] rootAttr = getattr(root);
        assertEquals(NfsFileType.NFSDIR.toValue(), rootAttr[0]);
        // The export root belongs to the bucket's owner and default group.
        assertEquals(OWNER_ID, rootAttr[2]);
        assertEquals(OWNER_ID, rootAttr[3]);

        byte[] file = handle(create(root, name("attr")));
        // SETATTR: the handle, a sattr3 setting mode 0600 and mtime, and a false guard, so no
        // ctime check is made.
        assertEquals(0, status(nfs(NFSPROC3.SETATTR, x -> {
            x.writeVariableOpaque(file);
            sattr(x, 0600, 1000000000L);
            x.writeBoolean(false);
        })));
        long[] fileAttr = getattr(file);
        assertEquals(1000000000L, fileAttr[5]);
        // The mask drops the file-type bits from the mode.
        assertEquals(0600, fileAttr[1] & 0777);

        XDR access = nfs(NFSPROC3.ACCESS, x -> {
            x.writeVariableOpaque(root);
            // 0x3f asks for all six ACCESS3 bits; only READ (0x1) must be granted on the root.
            x.writeInt(0x3f);
        });
        assertEquals(0, status(access));
        skipAttr(access);
        assertEquals(0x1, access.readInt() & 0x1);
    }

    @Test
    public void lookupReaddirReadlinkInARootOfSeveralEntries() {
        String a = name("ls");
        String b = name("ls");
        byte[] fileA = handle(create(root, a));
        handle(create(root, b));
        String link = name("link");
        // SYMLINK takes the link's sattr3 and then the target path, here the file a.
        byte[] symlink = handle(made(NFSPROC3.SYMLINK, root, link, x -> {
            sattr(x, 0777, -1);
            x.writeString(a);
        }));

        for (boolean plus : new boolean[] { false, true }) {
            List<String> listed = list(root, plus);
            // Both listings include . and .. and the three names; entries from other tests may
            // also appear.
            assertTrue(listed.toString(), listed.containsAll(List.of(".", "..", a, b, link)));
        }

        XDR lookup = nfs(NFSPROC3.LOOKUP, x -> {
            x.writeVariableOpaque(root);
            x.writeString(a);
        });
        assertEquals(0, status(lookup));
        // LOOKUP returns the same handle that CREATE returned.
        assertArrayEquals(fileA, lookup.readVariableOpaque());
        assertEquals(Nfs3Status.NFS3ERR_NOENT.getValue(), dirop(NFSPROC3.LOOKUP, root, name("missing")));

        XDR readlink = nfs(NFSPROC3.READLINK, x -> x.writeVariableOpaque(symlink));
        assertEquals(0, status(readlink));
        skipAttr(readlink);
        assertEquals(a, new String(readlink.readVariableOpaque(), StandardCharsets.UTF_8));
    }

    @Test
    public void createMkdirMknodAndTheirExistsErrors() {
        String dirName = name("dir");
        byte[] dir = handle(mkdir(root, dirName));
        assertEquals(NfsFileType.NFSDIR.toValue(), getattr(dir)[0]);
        handle(create(dir, "x"));
        // GUARDED CREATE of a name that exists, inside a subdirectory
        assertEquals(Nfs3Status.NFS3ERR_EXIST.getValue(), status(create(dir, "x")));
        // A MKDIR of the existing directory name fails the same way.
        assertEquals(Nfs3Status.NFS3ERR_EXIST.getValue(), status(mkdir(root, dirName)));

        String fifoName = name("fifo");
        XDR mknod = mkfifo(root, fifoName);
        byte[] fifo = handle(mknod);
        // After the handle comes the new node's post_op_attr, which must be present and report a
        // FIFO.
        assertTrue(mknod.readBoolean());
        assertEquals(NfsFileType.NFSFIFO.toValue(), attr(mknod)[0]);
        assertEquals(NfsFileType.NFSFIFO.toValue(), getattr(fifo)[0]);
        assertEquals(Nfs3Status.NFS3ERR_EXIST.getValue(), status(mkfifo(root, fifoName)));
    }

    @Test
    public void writeCommitRead() throws Exception {
        byte[] file = handle(create(root, name("data")));
        byte[] data = "written over NFS".getBytes(StandardCharsets.UTF_8);
        long[] created = getattr(file);
        // Pause so that a change time set by the write can differ from the one at creation, even
        // at millisecond precision.
        Thread.sleep(20);
        XDR write = nfs(NFSPROC3.WRITE, x -> {
            x.writeVariableOpaque(file);
            x.writeLongAsHyper(0);
            x.writeInt(data.length);
            // stable_how 2 is FILE_SYNC.
            x.writeInt(2);
            x.writeVariableOpaque(data);
        });
        assertEquals(0, status(write));
        skipWcc(write);
        // After wcc_data comes the count written.
        assertEquals(data.length, write.readInt());
        // The write changed the file: its change time moved with its modification time.
        long[] written = getattr(file);
        assertEquals(data.length, written[4]);
        // Seconds and nanoseconds to milliseconds: 5 s and 250000000 ns give 5250.
        long mtimeMillis = written[5] * 1000 + written[8] / 1000000;
        long ctimeMillis = written[6] * 1000 + written[7] / 1000000;
        assertTrue(ctimeMillis > created[6] * 1000 + created[7] / 1000000);
        assertTrue(ctimeMillis >= mtimeMillis);

        XDR commit = nfs(NFSPROC3.COMMIT, x -> {
            x.writeVariableOpaque(file);
            x.writeLongAsHyper(0);
            // Offset 0 with count 0 commits the whole file.
            x.writeInt(0);
        });
        assertEquals(0, status(commit));

        XDR read = nfs(NFSPROC3.READ, x -> {
            x.writeVariableOpaque(file);
            x.writeLongAsHyper(0);
            x.writeInt(4096);
        });
        assertEquals(0, status(read));
        skipAttr(read);
        // count, then eof, then the data.
        assertEquals(data.length, read.readInt());
        assertTrue(read.readBoolean());
        assertArrayEquals(data, read.readVariableOpaque());
    }

    @Test
    public void writeReachingPastTheLargestOffsetIsRefused() {
        byte[] file = handle(create(root, name("far")));
        byte[] data = new byte[16];
        assertEquals(Nfs3Status.NFS3ERR_INVAL.getValue(), status(nfs(NFSPROC3.WRITE, x -> {
            x.writeVariableOpaque(file);
            // The write would end 12 bytes past Long.MAX_VALUE, since MAX_VALUE - 4 + 16 exceeds
            // it.
            x.writeLongAsHyper(Long.MAX_VALUE - 4);
            x.writeInt(data.length);
            x.writeInt(2);
            x.writeVariableOpaque(data);
        })));
    }

    @Test
    public void removeRmdirRename() {
        String dirName = name("full");
        byte[] dir = handle(mkdir(root, dirName));
        handle(create(dir, "f"));
        // A directory that still holds f cannot be removed.
        assertEquals(Nfs3Status.NFS3ERR_NOTEMPTY.getValue(), dirop(NFSPROC3.RMDIR, root, dirName));

        String moved = name("moved");
        // RENAME moves f from the directory into the root, emptying the directory so that RMDIR
        // then succeeds.
        assertEquals(0, status(nfs(NFSPROC3.RENAME, x -> {
            x.writeVariableOpaque(dir);
            x.writeString("f");
            x.writeVariableOpaque(root);
            x.writeString(moved);
        })));
        assertEquals(0, dirop(NFSPROC3.RMDIR, root, dirName));
        assertEquals(0, dirop(NFSPROC3.REMOVE, root, moved));
        assertEquals(Nfs3Status.NFS3ERR_NOENT.getValue(), dirop(NFSPROC3.LOOKUP, root, moved));
        // A second REMOVE of the same name finds nothing.
        assertEquals(Nfs3Status.NFS3ERR_NOENT.getValue(), dirop(NFSPROC3.REMOVE, root, moved));
    }

    @Test
    public void nullFsstatFsinfoPathconf() {
        // NULL takes no arguments; call still checks the reply header.
        nfs(NFSPROC3.NULL, x -> {
        });
        assertEquals(0, status(nfs(NFSPROC3.FSSTAT, x -> x.writeVariableOpaque(root))));

        XDR fsinfo = nfs(NFSPROC3.FSINFO, x -> x.writeVariableOpaque(root));
        assertEquals(0, status(fsinfo));
        skipAttr(fsinfo);
        // rtmax, the first field after the attributes, must be positive.
        assertTrue(fsinfo.readInt() > 0);

        XDR pathconf = nfs(NFSPROC3.PATHCONF, x -> x.writeVariableOpaque(root));
        assertEquals(0, status(pathconf));
        skipAttr(pathconf);
        // linkmax is skipped; name_max must equal the constant.
        pathconf.readInt();
        assertEquals(Nfs3Constant.MAX_FILENAME_LENGTH, pathconf.readInt());
    }

    @Test
    public void nlmLockTestUnlockWithAConflictingOwner() {
        byte[] file = handle(create(root, name("locked")));
        assertEquals(NLM4Status.NLM4_GRANTED.getValue(), nlm(NLMPROC4.NLMPROC4_LOCK, x -> {
            // LOCK: block false, exclusive true, the lock, reclaim false and state 1.
            x.writeBoolean(false);
            x.writeBoolean(true);
            alock(x, file, 1, 0, 100);
            x.writeBoolean(false);
            x.writeInt(1);
        }).readInt());

        XDR test = nlm(NLMPROC4.NLMPROC4_TEST, x -> {
            x.writeBoolean(true);
            // Owner 2 tests bytes 50 to 59, inside owner 1's bytes 0 to 99.
            alock(x, file, 2, 50, 10);
        });
        assertEquals(NLM4Status.NLM4_DENIED.getValue(), test.readInt());
        // The denial names the holder: exclusive, svid 1, owner1, offset 0, length 100.
        assertTrue(test.readBoolean());
        assertEquals(1, test.readInt());
        assertArrayEquals("owner1".getBytes(StandardCharsets.UTF_8), test.readVariableOpaque());
        assertEquals(0, test.readHyper());
        assertEquals(100, test.readHyper());
        // Bytes 200 to 209 lie outside the held range, so this test is granted.
        assertEquals(NLM4Status.NLM4_GRANTED.getValue(), nlm(NLMPROC4.NLMPROC4_TEST, x -> {
            x.writeBoolean(true);
            alock(x, file, 2, 200, 10);
        }).readInt());

        // After owner 1 unlocks, the range that was denied is granted.
        assertEquals(NLM4Status.NLM4_GRANTED.getValue(), nlm(NLMPROC4.NLMPROC4_UNLOCK, x -> alock(x, file, 1, 0, 100)).readInt());
        assertEquals(NLM4Status.NLM4_GRANTED.getValue(), nlm(NLMPROC4.NLMPROC4_TEST, x -> {
            x.writeBoolean(true);
            alock(x, file, 2, 50, 10);
        }).readInt());
    }

    @Test
    public void nlmTestReportsAHolderWithAnEmptyCallerName() {
        byte[] file = handle(create(root, name("unnamed")));
        assertEquals(NLM4Status.NLM4_GRANTED.getValue(), nlm(NLMPROC4.NLMPROC4_LOCK, x -> {
            x.writeBoolean(false);
            x.writeBoolean(true);
            // The holder's caller name is empty, and the denial must still report it.
            alock(x, "", file, 1, 0, 100);
            x.writeBoolean(false);
            x.writeInt(1);
        }).readInt());

        XDR test = nlm(NLMPROC4.NLMPROC4_TEST, x -> {
            x.writeBoolean(true);
            alock(x, file, 2, 50, 10);
        });
        assertEquals(NLM4Status.NLM4_DENIED.getValue(), test.readInt());
        assertTrue(test.readBoolean());
        assertEquals(1, test.readInt());
    }

    @Test
    public void nlmLockOfLengthZeroReachesTheEndOfTheFile() {
        byte[] file = handle(create(root, name("locked")));
        assertEquals(NLM4Status.NLM4_GRANTED.getValue(), nlm(NLMPROC4.NLMPROC4_LOCK, x -> {
            x.writeBoolean(false);
            x.writeBoolean(true);
            // Length 0 from offset 10 covers everything from offset 10 on, so bytes 100 to 109
            // conflict.
            alock(x, file, 1, 10, 0);
            x.writeBoolean(false);
            x.writeInt(1);
        }).readInt());
        assertEquals(NLM4Status.NLM4_DENIED.getValue(), nlm(NLMPROC4.NLMPROC4_TEST, x -> {
            x.writeBoolean(true);
            alock(x, file, 2, 100, 10);
        }).readInt());
    }

    @Test
    public void linkArgumentsAreReadInLinksShape() {
        XDR args = new XDR();
        // LINK3args: the file handle, then the directory handle and the new name.
        args.writeVariableOpaque(root);
        args.writeVariableOpaque(root);
        args.writeString(name("hard"));
        assertNotNull(NfsRequestFactory.createRequest(NFSPROC3.LINK, args));
        // No bytes are left, so the parser read exactly the LINK layout.
        assertEquals(0, args.buffer().readableBytes());
    }

    @Test
    public void linkOnAnUnknownExportIsRefusedInLinksReplyShape() {
        byte[] stranger = root.clone();
        // One byte of a copy of the root handle is altered, giving a handle the server refuses
        // with ACCES.
        stranger[40] ^= 0x5a;
        XDR reply = nfs(NFSPROC3.LINK, x -> {
            x.writeVariableOpaque(stranger);
            x.writeVariableOpaque(stranger);
            x.writeString(name("hard"));
        });
        assertEquals(Nfs3Status.NFS3ERR_ACCES.getValue(), status(reply));
        // file_attributes (post_op_attr), then linkdir_wcc (wcc_data), and nothing after them
        assertFalse(reply.readBoolean());
        assertFalse(reply.readBoolean());
        assertFalse(reply.readBoolean());
        assertEquals(0, reply.buffer().readableBytes());
    }

    @Test
    public void twoClientsSendingTheSameXidAreEachAnswered() {
        // Both creates use one xid from different client ports. Both files can exist only if
        // replies are not matched on the xid alone.
        int sameXid = ++xid;
        String first = name("drc");
        String second = name("drc");
        int port = 901;
        for (String file : new String[] { first, second }) {
            XDR request = RpcCall.getInstance(sameXid, Nfs3Constant.PROGRAM, Nfs3Constant.VERSION, NFSPROC3.CREATE.getValue(),
                    new CredentialsSys(), new VerifierNone()).write(new XDR());
            request.writeVariableOpaque(root);
            request.writeString(file);
            request.writeInt(1);
            sattr(request, 0644, -1);
            // The replies are not checked here; the lookups below show that each create ran.
            nfs3.handleInternal(RpcMessageParser.parseMessage(request.buffer(), new InetSocketAddress("127.0.0.1", port++)));
        }
        assertEquals(0, dirop(NFSPROC3.LOOKUP, root, first));
        assertEquals(0, dirop(NFSPROC3.LOOKUP, root, second));
    }

    @Test
    public void jmxAgentStartsWithItsDefaultsAndAnswersJconsole() throws Exception {
        // The property enables the agent only while it starts, and is cleared afterwards so other
        // code does not see it.
        System.setProperty("com.emc.storageos.management.jmxremote.startjmx", "true");
        try {
            JmxAgent.start();
        } finally {
            System.clearProperty("com.emc.storageos.management.jmxremote.startjmx");
        }
        // Port 20000 on loopback must answer with an MBean server holding at least one MBean.
        try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:20000/jmxrmi"))) {
            assertTrue(jmx.getMBeanServerConnection().getMBeanCount() > 0);
        }
        // another address of this machine is not listened on
        for (int port : new int[] { 20000, 20001 }) {
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", port).close());
        }
    }
}
