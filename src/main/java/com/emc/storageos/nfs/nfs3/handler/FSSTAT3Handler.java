/*
 * Answers NFSv3 FSSTAT requests. The export id stored in the handle resolves to an export path.
 * That path's namespace and bucket, together with the caller's credential from the security
 * handler, form the EngineParams for a cached object lookup and then a cached attribute fetch. A
 * missing object yields NFS3ERR_STALE, other lookup failures go through StatusHelper, and a failed
 * READ_ONLY check yields NFS3ERR_ACCES. On success the reply carries the object's NFS3 attributes
 * with fixed filesystem figures rather than measured ones, and every call is timed and counted in
 * the handler statistics.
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
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.FSSTAT3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.FSSTAT3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSSTAT3Handler extends PROC3Handler{

    private static final Logger _log = LoggerFactory.getLogger(FSSTAT3Handler.class);
    private static final String handler_type = "fsstat";


    public FSSTAT3Handler(CacheFactory cacheFactory,
                          TenantUserGroupMapper ugMapper, StatisticClient sc) {
        super(cacheFactory,ugMapper);
        // Registers this handler's statistics under the "fsstat" tag; handle uses the latency
        // timer and the total and failed counters taken from hs.
        hs = super.initializeStats(sc,handler_type);
    }

    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {
        // Set only in the catch block, so the failed counter records thrown exceptions; early
        // returns that carry an error status are not counted as failures.
        boolean error_flag = false;
        // Latency starts before any work so that the stop in the finally block covers every return
        // path, including the early error returns.
        hs.getLatency().start();
        hs.getTotal().increment();
        FSSTAT3Request request = (FSSTAT3Request) nfsRequest;
        FileHandle handle = request.getHandle();
        if (_log.isDebugEnabled()) {
            _log.debug("NFS FSSTAT fileId: {} handle: {}", handle.getFileId(), handle.toString());
        }
        try {
            // The export id is bytes 32 to 47 of the 64-byte handle content, returned by
            // FileHandleHelper as a 32-character hex string.
            String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();

            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
            EngineParams engineParams = new EngineParams(credential, this.getClientAPIWrapper()).bucket(bucket).tenant(tenant);

            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(handle.getOId(), engineParams);
            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
                // A lookup that finds no object means the client holds an outdated handle, so the
                // NFS stale status is sent instead of the generic StatusHelper conversion.
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new FSSTAT3Response(Nfs3Status.NFS3ERR_STALE, null);
                }
                return new FSSTAT3Response(StatusHelper.convert(fileObjectResult.error()), null);
            }
            FileObject accessObject = fileObjectResult.result();
            // The privilege check runs after the lookup, so an unknown handle reports STALE even
            // to a client without read access.
            if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
                _log.error("No {} access for {} on {}", AccessPrivilege.READ_ONLY, client, handle.getOId());
                return new FSSTAT3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }

            Result<FileObjectAttributes> objAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams);
            if (!objAttrResult.isSuccess()) {
                _log.error("{} getting attributes for ({},{}).", objAttrResult.error(), accessObject.getId());
                return new FSSTAT3Response(StatusHelper.convert(objAttrResult.error()), null);
            }
            FileObjectAttributes objAttr = objAttrResult.result();

            // No capacity is measured: each of the six 64-bit figures is passed as Long.MAX_VALUE
            // and the final argument is 0, so the reply is the same for every object that
            // resolves.
            return new FSSTAT3Response(Nfs3Status.NFS3_OK, Nfs3Utils.getNfs3Attributes(objAttr, tenant), Long.MAX_VALUE, Long.MAX_VALUE,
                    Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, 0);
        } catch (Exception e) {
            _log.error("Exception in FSSTAT for {} : ", handle.getOId(), e);
            error_flag = true;
            // Any exception thrown inside the try block becomes NFS3ERR_SERVERFAULT with no
            // attributes, and the finally block then counts it as failed.
            return new FSSTAT3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
        } finally {
            if (error_flag)
                hs.getFailed().increment();
            hs.getLatency().stop();
        }
    }
}
