/*
 * Answers NFSv3 GETATTR requests, following the same opening steps as the FSSTAT handler. The
 * handle's export id gives the namespace and bucket, the caller's credential is built for that
 * export, the object is found through the lookup cache, and READ_ONLY privilege is checked.
 * Attributes are then read from the attribute cache alone, and read again with the cache bypassed
 * when that read fails or the object is a directory. Every call is timed and counted, and only
 * thrown exceptions count as failures.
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
import com.emc.storageos.nfs.common.nfs.nfs3.request.GETATTR3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.GETATTR3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GETATTR3Handler extends PROC3Handler {

    private static final Logger _log = LoggerFactory.getLogger(GETATTR3Handler.class);
    private static final String handler_type = "getattr";

    public GETATTR3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
        super(cacheFactory, ugMapper);
        // Registers this handler's statistics under the "getattr" tag; hs supplies the latency
        // timer and the counters used in handle.
        hs = super.initializeStats(sc,handler_type);
    }

    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {
        boolean error_flag = false;
        hs.getLatency().start();
        hs.getTotal().increment();
        GETATTR3Request request = (GETATTR3Request) nfsRequest;
        FileHandle handle = request.getHandle();
        if (_log.isDebugEnabled()) {
            _log.debug("Processing GETATTR for handle: {}", handle);
        }

        try {
            // Bytes 32 to 47 of the handle hold the export id, which maps to an export path whose
            // namespace serves as the tenant.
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
                // Not-found means the handle points to an object that no longer exists, so
                // NFS3ERR_STALE is sent; other errors go through StatusHelper.
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new GETATTR3Response(Nfs3Status.NFS3ERR_STALE);
                }
                return new GETATTR3Response(StatusHelper.convert(fileObjectResult.error()));
            }
            FileObject accessObject = fileObjectResult.result();
            if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
                _log.error("No {} access for {} on {}", AccessPrivilege.READ_ONLY, client, handle.getOId());
                return new GETATTR3Response(Nfs3Status.NFS3ERR_ACCES);
            }

            // The first pass may answer only from the cache. engineParams is mutable, and its call
            // policy is switched before any refetch, so this order of steps matters.
            engineParams.callPolicy(EngineParams.CallPolicy.OnlyCache);
            boolean reFetchAttr = false;
            Result<FileObjectAttributes> objAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams);
            FileObjectAttributes objAttr = null;

            if (!objAttrResult.isSuccess()) {
                // Try bypassing cache and re-getting information just in case it has changed
                reFetchAttr = true;
            } else {
                objAttr = objAttrResult.result();
                // Always get fresh attributes for directories
                if (objAttr.isDirectory())
                    reFetchAttr = true;
            }

            // The second read uses BypassCache, and its failure is final and converted to an NFS
            // status. For a directory, a successful cached value is discarded in favour of this
            // read, so a cached directory attribute is never returned.
            if (reFetchAttr) {
                engineParams.callPolicy(EngineParams.CallPolicy.BypassCache);
                objAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams);
                if (!objAttrResult.isSuccess()) {
                    _log.error("{} getting attributes for ({},{}).", objAttrResult.error(), accessObject.getId());
                    return new GETATTR3Response(StatusHelper.convert(objAttrResult.error()));
                }
                objAttr = objAttrResult.result();
            }
            // Attributes are converted to NFS3 form using the tenant taken from the export path.
            return new GETATTR3Response(Nfs3Status.NFS3_OK, Nfs3Utils.getNfs3Attributes(objAttr, tenant));
        } catch (Exception e) {
            // Any exception inside the try block, such as a failure while resolving the export, is
            // answered with NFS3ERR_SERVERFAULT and counted as failed.
            _log.error("Exception in GETATTR for {} due to {}", handle.getOId(), e);
            error_flag = true;
            return new GETATTR3Response(Nfs3Status.NFS3ERR_SERVERFAULT);
        } finally {
            // Latency stops on every exit, including the early error returns that do not touch the
            // failed counter.
            if ( error_flag )
                hs.getFailed().increment();
            hs.getLatency().stop();
        }
    }
}
