/*
 * Answers NFSv3 READDIRPLUS, the listing that can also carry per-entry attributes. The request's
 * cookie and dirCount are validated, the export id inside the handle is resolved to tenant and
 * bucket, and the directory is looked up and checked against export privilege. A POSIX read check
 * decides whether listing is allowed at all, and a second check decides whether attributes may be
 * included. The result from ListDirectoryHelper is returned as is. Latency, totals and exception
 * failures go to the stats object inherited from PROC3Handler.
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
import com.emc.storageos.nfs.common.nfs.nfs3.request.READDIRPLUS3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.READDIRPLUS3Response;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class READDIRPLUS3Handler extends PROC3Handler {
    private static final Logger _log = LoggerFactory.getLogger(READDIRPLUS3Handler.class);
    private static final String handler_type = "readdirplus";

    /**
     * Obtains the stats object under the label readdirplus after giving the caches and tenant
     * mapper to the base class.
     */
    public READDIRPLUS3Handler(CacheFactory cacheFactory, TenantUserGroupMapper tmgr, StatisticClient sc) {
        super(cacheFactory, tmgr);
        hs = super.initializeStats(sc, handler_type);
    }

    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {
        // Becomes true only in the catch blocks, so only thrown exceptions raise the failed
        // counter.
        boolean error_flag = false;
        hs.getLatency().start();
        hs.getTotal().increment();
        READDIRPLUS3Request request = (READDIRPLUS3Request) nfsRequest;
        FileHandle handle = request.getHandle();
        long cookie = request.getCookie();
        long cookieVerf = request.getCookieVerf();
        // Negative cookies are refused with NFS3ERR_INVAL. This check and the dirCount check
        // return before the try, so each stops latency itself.
        if (cookie < 0) {
            _log.error("Invalid READDIRPLUS request, with negative cookie: {} from client:{}", cookie, client);
            hs.getLatency().stop();
            return new READDIRPLUS3Response(Nfs3Status.NFS3ERR_INVAL, null);
        }
        long dirCount = request.getDirCount();
        // A dirCount of 0 or less is invalid; for example 0 returns NFS3ERR_INVAL.
        if (dirCount <= 0) {
            _log.info("Nonpositive count in invalid READDIRPLUS request: {} from client:{}", dirCount, client);
            hs.getLatency().stop();
            return new READDIRPLUS3Response(Nfs3Status.NFS3ERR_INVAL, null);
        }
        // Unlike dirCount, maxCount is not range-checked here; it is passed straight on to
        // ListDirectoryHelper.
        int maxCount = request.getMaxCount();
        if (_log.isDebugEnabled()) {
            _log.debug("Processing READDIRPLUS for handle: {} cookie: {} dirCount: {} maxCount: {}", handle, cookie, dirCount, maxCount);
        }

        try {
            // Tenant and bucket come from the export named in the handle, not from the request,
            // and they scope the lookup, attribute and listing calls.
            String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsPath.getNamespace();
            String bucket = nfsPath.getBucket();
            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
            EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper()).bucket(bucket).tenant(tenant);
            // A missing object means the handle has gone stale, so it maps to NFS3ERR_STALE; other
            // lookup errors are converted by StatusHelper.
            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(handle.getOId(), engineParams);
            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new READDIRPLUS3Response(Nfs3Status.NFS3ERR_STALE, null);
                }
                return new READDIRPLUS3Response(StatusHelper.convert(fileObjectResult.error()), null);
            }
            FileObject dirObject = fileObjectResult.result();
            // Read-only export access is enough to list; the check runs after the lookup, so a
            // stale handle wins over an access denial.
            if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
                _log.error("No {} access for {} on {}", AccessPrivilege.READ_ONLY, client, handle.getOId());
                return new READDIRPLUS3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }
            // Stays true unless the list-with-attributes check fails; it is the last argument to
            // ListDirectoryHelper.
            boolean hasExecute = true;
            Result<FileObjectAttributes> dirObjAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(dirObject.getId(),
                    engineParams);
            if (!dirObjAttrResult.isSuccess()) {
                _log.error("{} getting attributes for ({},{}).", dirObjAttrResult.error(), dirObject.getId());
                return new READDIRPLUS3Response(StatusHelper.convert(dirObjAttrResult.error()), null);
            }
            FileObjectAttributes dirObjAttr = dirObjAttrResult.result();
            Nfs3FileAttributes dirObjnfs3Attr = Nfs3Utils.getNfs3Attributes(dirObjAttr, tenant);
            TenantUserGroupMapper tmgr = TenantUserGroupMapper.getInstance();
            // Read permission is required: without it the whole call fails with NFS3ERR_ACCES
            // before the execute check is reached.
            if (!PosixAclHelper.canListDirectory(dirObjnfs3Attr, credential)) {
                _log.error("POSIX permission r on {} not present in acl {} for {}.", dirObject.getId(), dirObjnfs3Attr.getAcl(),
                        credential.getUid());
                return new READDIRPLUS3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }
            // Missing execute permission is not an error; the listing still goes ahead, and per
            // the log message its entries come without attributes.
            if (!PosixAclHelper.canListDirectoryWithAttributes(dirObjnfs3Attr, credential)) {
                hasExecute = false;
                _log.warn("Execute permission required for oid:{} to get full list at {}", credential.getUid(), dirObject.getId());
                _log.warn("POSIX permission x on {} not present in acl {} for {}. Listing files without attributes.", dirObject.getId(),
                        dirObjnfs3Attr.getAcl(), credential.getUid());
            }
            // Passes true and hasExecute as the flags, while READDIR passes false and true.
            return ListDirectoryHelper.getListDirResponse(engineParams, getCacheFactory(), handle, cookie, cookieVerf, dirCount, maxCount,
                    true, hasExecute);
        } catch (IOException e) {
            // I/O errors become NFS3ERR_IO and any other exception NFS3ERR_SERVERFAULT; both are
            // counted as failures in finally.
            _log.error("IOException in READDIRPLUS for {} : ", handle.getOId(), e);
            error_flag = true;
            return new READDIRPLUS3Response(Nfs3Status.NFS3ERR_IO, null);
        } catch (Exception e) {
            _log.error("Exception in READDIR for {} : ", handle.getOId(), e);
            error_flag = true;
            return new READDIRPLUS3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
        } finally {
            if (error_flag)
                hs.getFailed().increment();
            hs.getLatency().stop();
        }
    }
}
