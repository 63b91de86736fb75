/*
 * Answers NFSv3 READDIR by checking the cookie and count, then resolving the export id stored in
 * the file handle to a tenant and bucket that scope all engine calls. The directory is found
 * through the lookup cache and must pass the client's export privilege and a POSIX read check on
 * its attributes. The entry listing itself is delegated to ListDirectoryHelper. Statistics
 * inherited from PROC3Handler count every call, time it, and count a failure only when an
 * exception is caught.
 */
package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.blobengine.util.StatusHelper;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.engine.FileObject;
import com.emc.storageos.nfs.common.engine.FileObjectAttributes;
import com.emc.storageos.nfs.common.nfs.AccessPrivilege;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.nfs.NfsPath;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.READDIR3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.READDIR3Response;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class READDIR3Handler extends PROC3Handler {
    private static final Logger _log = LoggerFactory.getLogger(READDIR3Handler.class);
    private static final String handler_type = "readdir";

    /**
     * Hands the shared caches and tenant mapper to the base class, then obtains the stats object
     * for the label readdir from the statistics client.
     */
    public READDIR3Handler(CacheFactory cacheFactory, TenantUserGroupMapper tmgr, StatisticClient sc) {
        super(cacheFactory, tmgr);
        hs = super.initializeStats(sc, handler_type);
    }

    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {
        // Set only in the catch blocks, so error statuses returned normally from the try body,
        // such as STALE or ACCES, do not count as failures.
        boolean error_flag = false;
        hs.getLatency().start();
        hs.getTotal().increment();
        READDIR3Request request = (READDIR3Request) nfsRequest;
        FileHandle handle = request.getHandle();
        long cookie = request.getCookie();
        // A cookie below zero, for example -1, gets NFS3ERR_INVAL before any lookup. Latency is
        // stopped by hand because this return lies outside the try whose finally would stop it.
        if (cookie < 0) {
            _log.error("Invalid READDIR request, with negitve cookie: {}", cookie);
            hs.getLatency().stop();
            return new READDIR3Response(Nfs3Status.NFS3ERR_INVAL, null);
        }
        long cookieVerf = request.getCookieVerf();
        long dirCount = request.getCount();
        // A count of 0 or less leaves no room for entries, so it is rejected the same way.
        if (dirCount <= 0) {
            _log.info("Nonpositive count in invalid READDIR request: {}", dirCount);
            hs.getLatency().stop();
            return new READDIR3Response(Nfs3Status.NFS3ERR_INVAL, null);
        }
        if (_log.isDebugEnabled()) {
            _log.debug("Processing READDIR for handle: {} cookie: {} dirCount: {}", handle, cookie, dirCount);
        }
        try {
            // The export comes from the handle bytes; its path yields the namespace used as tenant
            // and the bucket.
            String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsPath.getNamespace();
            String bucket = nfsPath.getBucket();
            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
            EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper()).bucket(bucket).tenant(tenant);
            // A not-found result means the handle names an object that no longer exists, so it
            // maps to NFS3ERR_STALE; other errors go through StatusHelper.
            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(handle.getOId(), engineParams);
            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new READDIR3Response(Nfs3Status.NFS3ERR_STALE, null);
                }
                return new READDIR3Response(StatusHelper.convert(fileObjectResult.error()), null);
            }
            FileObject dirObject = fileObjectResult.result();
            // Export privilege is checked only after the lookup succeeds, so a vanished directory
            // reports STALE even to a client without access.
            if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
                _log.error("No {} access for {} on {}", AccessPrivilege.READ_ONLY, client, handle.getOId());
                return new READDIR3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }
            Result<FileObjectAttributes> dirObjAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(dirObject.getId(),
                    engineParams);
            if (!dirObjAttrResult.isSuccess()) {
                _log.error("{} getting attributes for ({},{}).", dirObjAttrResult.error(), dirObject.getId());
                return new READDIR3Response(StatusHelper.convert(dirObjAttrResult.error()), null);
            }
            FileObjectAttributes dirObjAttr = dirObjAttrResult.result();
            Nfs3FileAttributes dirObjnfs3Attr = Nfs3Utils.getNfs3Attributes(dirObjAttr, tenant);
            // The attributes are turned into NFS3 form so PosixAclHelper can test the directory's
            // ACL against the caller's credential.
            if (!PosixAclHelper.canListDirectory(dirObjnfs3Attr, credential)) {
                _log.error("POSIX permission r on {} not present in acl {} for {}.", dirObject.getId(), dirObjnfs3Attr.getAcl(),
                        credential.getUid());
                return new READDIR3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }
            // READDIR carries a single count, so Integer.MAX_VALUE fills the maxCount argument
            // that READDIRPLUS takes from its request; the flags here are false and true.
            return ListDirectoryHelper.getListDirResponse(engineParams, getCacheFactory(), handle, cookie, cookieVerf, dirCount,
                    Integer.MAX_VALUE, false, true);
        } catch (IOException e) {
            // I/O failures map to NFS3ERR_IO and any other exception to NFS3ERR_SERVERFAULT; both
            // set error_flag for the finally block.
            _log.error("IOException in READDIR for {} : ", handle.getOId(), e);
            error_flag = true;
            return new READDIR3Response(Nfs3Status.NFS3ERR_IO, null);
        } catch (Exception e) {
            _log.error("Exception in READDIR for {} : ", handle.getOId(), e);
            error_flag = true;
            return new READDIR3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
        } finally {
            // Runs for every return inside the try, so on those paths latency is stopped exactly
            // once, by this line.
            if (error_flag)
                hs.getFailed().increment();
            hs.getLatency().stop();
        }
    }
}
