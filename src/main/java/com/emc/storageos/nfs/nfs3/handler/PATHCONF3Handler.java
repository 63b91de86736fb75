/*
 * Answers an NFSv3 PATHCONF request for the object named by the request handle. The handle's
 * export is resolved to a tenant and bucket, and the object is looked up through the lookup cache
 * with the superuser credential. If the client has read-only export privilege, the reply combines
 * the object's current attributes with a fixed set of path limits. Latency, total and failure
 * counts are kept in the inherited statistics object.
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
import com.emc.storageos.nfs.common.nfs.nfs3.request.PATHCONF3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.PATHCONF3Response;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PATHCONF3Handler extends PROC3Handler {

    private static final Logger _log = LoggerFactory.getLogger(PATHCONF3Handler.class);

    /**
     * Label under which this handler's statistics are registered by initializeStats.
     */
    private static final String handler_type = "pathconf";

    public PATHCONF3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
        super(cacheFactory, ugMapper);
        hs = super.initializeStats(sc, handler_type);
    }

    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest,
                               SecurityHandler securityHandler,
                               InetAddress client) {
        // Set only in the catch block, so error statuses returned normally from inside the try are
        // not counted as failures.
        boolean error_flag = false;

        hs.getLatency().start();
        hs.getTotal().increment();
        PATHCONF3Request request = (PATHCONF3Request) nfsRequest;
        FileHandle handle = request.getHandle();
        if (_log.isDebugEnabled()) {
            _log.debug("PATHCONF oid: " + handle.getOId());
        }
        try {
            String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());
            // The export id embedded in the handle selects the export path, whose namespace and
            // bucket scope the lookups below.
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();
            // The superuser credential means the lookup and attribute read do not depend on the
            // caller's POSIX permissions. Access is gated only by the export privilege check
            // below.
            Credential credential = FileHelper.getSuperUserCredential();
            EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper())
                    .bucket(bucket).tenant(tenant);
            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(handle.getOId(), engineParams);

            // An OID that no longer resolves to an object means the client holds an obsolete
            // handle, so the reply is STALE. Other errors are converted through StatusHelper.
            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new PATHCONF3Response(Nfs3Status.NFS3ERR_STALE, null);
                }
                return new PATHCONF3Response(StatusHelper.convert(fileObjectResult.error()), null);
            }

            FileObject accessObject = fileObjectResult.result();

            // The object is looked up before this check, so a handle to a missing object is
            // answered with STALE even if the client would have had no access.
            if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
                _log.error("No {} access for {} on {}", AccessPrivilege.READ_ONLY, client, handle.getOId());
                return new PATHCONF3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }
            // Attributes come from the attribute cache under the OID that the lookup returned, not
            // directly from the handle.
            Result<FileObjectAttributes> objAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams);

            if (!objAttrResult.isSuccess()) {
                _log.error("{} getting attributes for ({},{}).", objAttrResult.error(), accessObject.getId());
                return new PATHCONF3Response(StatusHelper.convert(objAttrResult.error()), null);
            }

            FileObjectAttributes objAttr = objAttrResult.result();

            // Only the attributes depend on the object. The limits that follow are the same for
            // every object and export: link max 0, name max 8000, long names rejected rather than
            // truncated, chown not restricted, names case-sensitive and case-preserving.
            return new PATHCONF3Response(Nfs3Status.NFS3_OK,
                    Nfs3Utils.getNfs3Attributes(objAttr, tenant),
                    0,  //LINK MAX
                    8000,  //NAME MAX
                    true,  //NO TRUNC
                    false,  // CHOWN RESTRICTED
                    false,  //CASE INSENSITIVE
                    true);  //PRESERVING
        } catch (Exception ex) {
            // Every exception, whatever its type, is answered with NFS3ERR_IO and counted as a
            // failure.
            _log.error("Exception in CREATE for {} : ", handle.getOId(), ex);
            error_flag = true;
            return new PATHCONF3Response(Nfs3Status.NFS3ERR_IO, null);
        } finally {
            if (error_flag)
                hs.getFailed().increment();
            // This runs on every exit from the try, so latency is stopped once per call, including
            // after the early error returns.
            hs.getLatency().stop();
        }
    }
}
