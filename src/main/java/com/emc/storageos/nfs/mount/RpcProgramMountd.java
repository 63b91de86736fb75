/*
 * Serves MOUNT protocol version 3 over RPC. handleInternal copies each call's payload into an XDR
 * reader, picks the handler from the procedure number, and returns the XDR reply that the handler
 * wrote. MNT checks the path, finds the client's export entry, splits the path into namespace,
 * bucket and path, and fetches a blob handle with the superuser credential. It wraps that handle
 * with an export id and a fresh session id into a file handle, records the mount and caches the
 * blob handle. UMNT, UMNTALL and DUMP share the per-instance mount list, and EXPORT reads the
 * exports service.
 */
package com.emc.storageos.nfs.mount;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.mount.ExportEntry;
import com.emc.storageos.nfs.common.mount.MountInterface;
import com.emc.storageos.nfs.common.mount.MountList;
import com.emc.storageos.nfs.common.mount.MountOptions;
import com.emc.storageos.nfs.common.mount.MountResponse;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.nfs.NfsPath;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.nfs3.handler.FileHandleHelper;
import com.emc.storageos.nfs.nfs3.handler.FileHelper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.utils.CommonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC for Mountd protocol
 */

public class RpcProgramMountd extends RpcProgram implements MountInterface {
    /**
     * MOUNT program number
     */
    public static final int PROGRAM = 100005;
    /**
     * MOUNT program version
     */
    public static final int VERSION_3 = 3;
    public static final int PORT = 2049;

    private static final Logger _log = LoggerFactory.getLogger(RpcProgramMountd.class);

    /**
     * Filled by MNT, emptied by UMNT and UMNTALL, and read by DUMP, always keyed by client
     * address.
     */
    private final MountList _mounts;
    /**
     * Starts as the shared ExportsService instance; setExportsService replaces it for every later
     * call.
     */
    private ExportsService _exportsService = ExportsService.getInstance();
    @Resource
    ClientAPIWrapper clientApi;

    public RpcProgramMountd(StatisticClient sc) throws IOException {
        super("mountd", "localhost", PROGRAM, VERSION_3, VERSION_3);
        _mounts = new MountList();
        clientApi = new ClientAPIWrapper();
    }

    /**
     * Replaces the wrapper that mnt uses to resolve blob handles; it takes effect on the next MNT
     * call.
     */
    public void setWrapper(ClientAPIWrapper wrap) {
        this.clientApi = wrap;
    }

    public void setExportsService(ExportsService exportsService) {
        this._exportsService = exportsService;
    }


    @Override
    public XDR nullOp(XDR out, int xid, InetAddress client) {
        _log.info("MOUNT NULLOP client: {}", client);
        return RpcAcceptedReply.getAcceptInstance(xid, new VerifierNone()).write(out);
    }

    @Override
    public XDR mnt(XDR xdr, XDR out, int xid, InetAddress client) {
        FileHandle handle = null;
        // The requested path is the only argument of MNT, so it is read before any check.
        String path = xdr.readString();
        _log.info("MOUNT MNT path: {} Client: {}", path, client);

        NfsPath nfsPath = null;

        // An invalid path is answered with NFS3ERR_NOENT
        if (!CommonUtils.isPathValid(path)) {
            _log.error("Given mountPath, \'{}\' is invalid.", path);
            MountResponse.writeMNTResponse(Nfs3Status.NFS3ERR_NOENT.getValue(), out, xid, null, null);
            return out;
        }

        // Before we went ahead and fetch the export entry, add the trailing slashes
        String mountPath = CommonUtils.addTrailingSlashes(path);
        // The lookup is per client, so a path exported to one host can still be refused to another
        // with NFS3ERR_ACCES.
        ExportEntry exportEntry = _exportsService.getExportEntryForPath(mountPath, client);
        if (exportEntry == null) {
            _log.error("Couldn't locate the exportEntry for the path {} ", path);
            MountResponse.writeMNTResponse(Nfs3Status.NFS3ERR_ACCES.getValue(), out, xid, null, null);
            return out;
        }


        String exportPath = exportEntry.getPath();
        _log.debug("exportPath is {} ", exportPath);
        String nfsCompletePath = null;
        try {
            // Strip the leading and trailing slash from the path and get the path details
            nfsCompletePath = mountPath.substring(1, mountPath.length() - 1);
            // NfsPath gets the slash-stripped form, e.g. "/ns1/b1/dir/" becomes "ns1/b1/dir". A
            // parse failure is answered with NFS3ERR_ACCES, not NOENT.
            nfsPath = new NfsPath(nfsCompletePath);
        } catch (IOException e) {
            _log.error("Invalid path {} due to {}", path, e);
            MountResponse.writeMNTResponse(Nfs3Status.NFS3ERR_ACCES.getValue(), out, xid, null, null);
            return out;
        }

        // Resolved with the superuser credential. Any error other than ERROR_OK, including a
        // missing object, is reported to the client as NFS3ERR_NOENT.
        Result<String> res = clientApi.GetBlobHandle(nfsPath.getNamespace(), nfsPath.getBucket(), nfsPath.getPath(), FileHelper.getSuperUserCredential());
        if (res.error() != ObjectAccessException.Error.ERROR_OK) {
            _log.error("Can't get handle for export: {}, error {}", mountPath, res.error().toString());
            MountResponse.writeMNTResponse(Nfs3Status.NFS3ERR_NOENT.getValue(), out, xid, null, null);
            return out;
        }

        // exportId is plain md5sum
        String exportId = Nfs3Utils.generateMd5String(exportPath);
        // The id comes from the export entry's path, not the mount path, so every mount under one
        // export shares it.
        _log.debug("exportId is {}", exportId);

        try {
            // Combines the blob handle, the export id and a new session id. An exception from any
            // of these, including session id failure, is only logged here.
            handle = new FileHandle(FileHandleHelper.getFileHandle(res.result(), exportId, getMountSessionId(exportPath, client.toString())));
        } catch (Exception e) {
            _log.error("Unable to convert fileHandle {}", e);
        }

        _log.info("Blob handle for {} exportId:{} is {} fh: {}", mountPath, exportId, res.result(),
                Hex.encodeHexString(handle.getContent()));

        assert (handle != null);
        // The mount is recorded only once a handle exists, so MNT calls rejected earlier never
        // appear in DUMP.
        _mounts.add(client, mountPath);
        // Options are chosen per client from the export entry and sent back with the handle in the
        // OK reply.
        MountOptions mountOptions = exportEntry.getMountOptions(client);
        MountResponse.writeMNTResponse(Nfs3Status.NFS3_OK.getValue(), out, xid,
                handle.getContent(), mountOptions);

        // Keyed by the slash-stripped path, the same string that was parsed into nfsPath.
        CacheFactory.getInstance().getLookupCache().addHandle(null, nfsCompletePath, res.result(), null);

        return out;
    }


    @Override
    public XDR dump(XDR out, int xid, InetAddress client) {
        _log.info("MOUNT DUMP client: {}", client);
        // Only this client's own mounts are listed, not those of other hosts.
        MountResponse.writeMountList(out, xid, _mounts.getEntries(client));
        return out;
    }

    @Override
    public XDR umnt(XDR xdr, XDR out, int xid, InetAddress client) {
        String path = xdr.readString();
        _log.info("MOUNT UMNT path: {} client: {}", path, client);
        // MNT recorded the mount under the slash-terminated path, so the same form is removed.
        _mounts.remove(client, CommonUtils.addTrailingSlashes(path));
        // The reply is accepted without a status, whether or not the path was actually recorded
        // for this client.
        RpcAcceptedReply.getAcceptInstance(xid, new VerifierNone()).write(
                out);
        return out;
    }

    @Override
    public XDR umntall(XDR out, int xid, InetAddress client) {
        _log.info("MOUNTD UMNTALL client: {}", client);
        // Drops every path this client mounted, whatever its export.
        _mounts.removeAll(client);
        return RpcAcceptedReply.getAcceptInstance(xid, new VerifierNone())
                .write(out);
    }

    @Override
    public XDR export(XDR out, int xid, InetAddress client) {
        // Both EXPORT and EXPORTALL land here, and the list is not filtered by the calling client.
        out = MountResponse.writeExportList(out, xid,
                _exportsService.getAllExports());
        _log.info("MOUNTD EXPORT client: {} exports: {}", client, _exportsService.getAllExports().size());
        return out;
    }

    @Override
    public XDR handleInternal(RpcInfo info) {
        RpcCall rpcCall = (RpcCall) info.header();
        MNTPROC mntproc = MNTPROC.fromValue(rpcCall.getProcedure());
        int xid = rpcCall.getXid();
        // Reads all remaining readable bytes, so the argument reader for mnt and umnt starts at
        // the first procedure argument.
        byte[] data = new byte[info.data().readableBytes()];
        info.data().readBytes(data);
        XDR xdr = new XDR(data);
        XDR out = new XDR();
        // Only the IP part of the remote address is kept; export lookup and the mount list key on
        // it.
        InetAddress client = ((InetSocketAddress) info.remoteAddress()).getAddress();

        if (mntproc == MNTPROC.NULL) {
            out = nullOp(out, xid, client);
        } else if (mntproc == MNTPROC.MNT) {
            out = mnt(xdr, out, xid, client);
        } else if (mntproc == MNTPROC.DUMP) {
            out = dump(out, xid, client);
        } else if (mntproc == MNTPROC.UMNT) {
            out = umnt(xdr, out, xid, client);
        } else if (mntproc == MNTPROC.UMNTALL) {
            out = umntall(out, xid, client);
        } else if (mntproc == MNTPROC.EXPORT
                || mntproc == MNTPROC.EXPORTALL) {
            out = export(out, xid, client);
        } else {
            // Invalid procedure
            RpcAcceptedReply.getInstance(xid,
                    RpcAcceptedReply.AcceptState.PROC_UNAVAIL,
                    new VerifierNone()).write(out);
        }
        return out;
    }

    @Override
    protected boolean isIdempotent(RpcCall call) {
        return false;
    }


    /**
     * Generates a mount session id, unique per mount attempt: the md5sum of a random UUID.
     * If the same client mounts the share twice, each mount gets its own session id.
     *
     * @param mountPath export path, used for logging
     * @param client client address
     * @return mountSessionId
     */
    private String getMountSessionId(String mountPath, String client) throws Exception {
        try {
            // Create an md5sum of UUID
            String uuid = UUID.randomUUID().toString();
            // The random UUID string is what gets hashed; the path and client take no part in the
            // digest.
            byte[] pathInBytes = uuid.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The 16-byte MD5 digest becomes 32 lowercase hex characters.
            return Hex.encodeHexString(md.digest(pathInBytes));
        } catch (NoSuchAlgorithmException e) {
            _log.error("Unable to generate md5sum for {} due to {}", mountPath, e);
            // Both checked failures are rethrown as a plain Exception, which the handle-building
            // catch in mnt receives.
            throw new Exception("Error generating Mount Session Id");
        } catch (UnsupportedEncodingException e) {
            _log.error("Export path is not UTF-8 encoded {}", e);
            throw new Exception("Error reading encoding for mountPath");
        }
    }
}
