/*
 * Answers NFSv3 READLINK by returning a symbolic link's target path. The export id inside the
 * handle gives the tenant and bucket, and the link object is found through the lookup cache and
 * checked against export privilege. Its attributes must show type NFSLNK and allow POSIX read. The
 * target is then read from the object's metadata under the key targetPath, and the attributes are
 * fetched again to go with it. Only exceptions count as failures in the stats inherited from
 * PROC3Handler; every call is counted and timed.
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
import com.emc.storageos.nfs.common.nfs.NfsFileType;
import com.emc.storageos.nfs.common.nfs.NfsPath;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.READLINK3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.READLINK3Response;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class READLINK3Handler extends PROC3Handler {
    private static final Logger _log = LoggerFactory.getLogger(READLINK3Handler.class);
    private static final String handler_type = "readlink";

    /**
     * Gives the caches and tenant mapper to the base class and gets the stats object labelled
     * readlink.
     */
    public READLINK3Handler(CacheFactory cacheFactory, TenantUserGroupMapper tmgr, StatisticClient sc) {
        super(cacheFactory, tmgr);
        hs = super.initializeStats(sc, handler_type);
    }

    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {
        // Set only by the catch blocks, so NFS3 error statuses returned normally do not raise the
        // failed counter.
        boolean error_flag = false;
        hs.getLatency().start();
        hs.getTotal().increment();
        READLINK3Request request = (READLINK3Request) nfsRequest;
        FileHandle handle = request.getHandle();
        if (_log.isDebugEnabled()) {
            _log.debug("NFS READLINK fileId: {}", handle.getOId());
        }


        try {
            // Tenant and bucket are taken from the export named in the handle and scope every
            // engine and metadata call below.
            String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsExportPath = new NfsPath((Nfs3Utils.sanitizeExportForNfsPath(exportPath)));
            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();
            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
            EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper()).bucket(bucket).tenant(tenant);

            // Get target file object
            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(handle.getOId(), engineParams);
            // A not-found result means the handle points at a removed object, hence NFS3ERR_STALE;
            // other errors are converted by StatusHelper.
            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new READLINK3Response(Nfs3Status.NFS3ERR_STALE, null);
                }
                return new READLINK3Response(StatusHelper.convert(fileObjectResult.error()), null);
            }
            FileObject readObject = fileObjectResult.result();
            // Export privilege is tested after the lookup, so a vanished object reports STALE
            // before any access denial.
            if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
                _log.error("No {} access for {} on {}", AccessPrivilege.READ_ONLY, client, handle.getOId());
                return new READLINK3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }

            Result<FileObjectAttributes> readObjAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(readObject.getId(),
                    engineParams);
            if (!readObjAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", readObjAttrResult.error(), readObject.getId());
                return new READLINK3Response(StatusHelper.convert(readObjAttrResult.error()), null);
            }
            FileObjectAttributes readObjAttributes = readObjAttrResult.result();
            Nfs3FileAttributes readObjNfs3Attributes = Nfs3Utils.getNfs3Attributes(readObjAttributes, tenant);
            // Reading a link target from a regular file or directory is refused with
            // NFS3ERR_INVAL. The attributes go along with the status because the object was found.
            if (readObjNfs3Attributes.getType() != NfsFileType.NFSLNK) {
                _log.error("Request file {} by {} is not a link", handle.getOId(), client, handle.getOId());
                return new READLINK3Response(Nfs3Status.NFS3ERR_INVAL, readObjNfs3Attributes);
            }
            // The link itself must grant POSIX read to the credential; a denial also returns the
            // attributes with NFS3ERR_ACCES.
            if (!PosixAclHelper.canReadFile(readObjNfs3Attributes, credential)) {
                _log.error("POSIX permission r on {} not present in acl {} for {}.", readObject.getId(), readObjNfs3Attributes.getAcl(),
                        credential.getUid());
                return new READLINK3Response(Nfs3Status.NFS3ERR_ACCES, readObjNfs3Attributes);
            }
            Result<Map<String, String>> metadataResult = null;
            String target = null;
            // Get link target by metadata
            metadataResult = FileHelper.getLinkStatByHandle(getClientAPIWrapper(), tenant, bucket, readObject.getId(), credential);
            // The status is converted before the error check, so a failed metadata fetch returns
            // the StatusHelper mapping of that error with no attributes.
            Nfs3Status status = StatusHelper.convert(metadataResult.error());
            if (metadataResult.error() != ObjectAccessException.Error.ERROR_OK) {
                _log.error("GetSystemMetadata failed with error {} for oid:{}", metadataResult.error(), readObject.getId());
                return new READLINK3Response(status, null);
            }
            // A directory marker set to true means the link is stale.
            else if ((metadataResult.result().get("dmarker") != null)
                    && (metadataResult.result().get("dmarker").equals("true"))) {
                return new READLINK3Response(Nfs3Status.NFS3ERR_STALE, null);
            }
            // If the map has no targetPath entry, target is null, getBytes throws, and the generic
            // catch answers NFS3ERR_SERVERFAULT.
            target = metadataResult.result().get("targetPath");
            // The target is encoded with the platform's default charset.
            byte[] targetbuffer = target.getBytes();
            // The attributes are fetched again after the metadata read, so the reply carries the
            // link's state as of the end of the call rather than the earlier copy.
            Result<FileObjectAttributes> postReadObjAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(
                    readObject.getId(), engineParams);
            if (!postReadObjAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", postReadObjAttrResult.error(), readObject.getId());
                return new READLINK3Response(StatusHelper.convert(postReadObjAttrResult.error()), null);
            }
            FileObjectAttributes postReadObjAttributes = postReadObjAttrResult.result();
            Nfs3FileAttributes postReadObjNfs3Attributes = Nfs3Utils.getNfs3Attributes(postReadObjAttributes, tenant);
            // Success is the only path that returns the target bytes; every error path returns no
            // target.
            return new READLINK3Response(Nfs3Status.NFS3_OK, postReadObjNfs3Attributes, targetbuffer);

        } catch (IOException e) {
            // I/O errors map to NFS3ERR_IO and other exceptions to NFS3ERR_SERVERFAULT; both set
            // error_flag so finally counts a failure.
            _log.error("IOException in READLINK for {} : ", handle.getOId(), e);
            error_flag = true;
            return new READLINK3Response(Nfs3Status.NFS3ERR_IO, null);
        } catch (Exception e) {
            _log.error("Exception in READLINK for {} : ", handle.getOId(), e);
            error_flag = true;
            return new READLINK3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
        } finally {
            // Every return inside the try passes through here, so latency is stopped once per call
            // on those paths.
            if (error_flag)
                hs.getFailed().increment();
            hs.getLatency().stop();
        }
    }
}
