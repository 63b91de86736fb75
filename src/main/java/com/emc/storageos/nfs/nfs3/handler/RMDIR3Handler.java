/*
 * Serves an NFSv3 RMDIR request by removing a named subdirectory from the directory that the
 * request's file handle points to. The handler resolves the export from the handle to find the
 * tenant and bucket, builds a credential, and then uses the lookup and attribute caches to check
 * the parent, the export access level and the child before asking the client API wrapper to delete
 * by path. After the delete it fetches the parent's attributes again so the reply can carry before
 * and after weak cache consistency data, and it drops the removed entry from both caches on
 * success. Statistics from the base class time every call and count totals, and count failures
 * only for thrown exceptions.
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
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RMDIR3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.RMDIR3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccData;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RMDIR3Handler extends PROC3Handler {
    private static final Logger _log = LoggerFactory.getLogger(RMDIR3Handler.class);

    private static final String handler_type = "rmdir";

    /**
     * The statistics object hs is built by the base class under the "rmdir" label, so each handler
     * type reports its own latency, total and failure counters.
     */
    public RMDIR3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc ) {
        super(cacheFactory, ugMapper );
        hs = super.initializeStats(sc, handler_type);
    }

    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {
        // Set only in the catch blocks, so replies that carry an NFS error status are not counted
        // as failed; only exceptions are.
        boolean error_flag = false;

        hs.getLatency().start();
        hs.getTotal().increment();

        RMDIR3Request request = (RMDIR3Request) nfsRequest;

        // check if the file name is to big.
        if ( request.getName().length() > Nfs3Constant.MAX_FILENAME_LENGTH ) {
            _log.error("Directory name {} greater than {}", request.getName(), Nfs3Constant.MAX_FILENAME_LENGTH);
            // This return comes before the try block, so its finally never runs and the latency
            // timer has to be stopped here by hand.
            hs.getLatency().stop();
            return new RMDIR3Response(Nfs3Status.NFS3ERR_NAMETOOLONG, null);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("rmdir {}, auth='{}'", request.getName());
        }


        FileHandle handle = request.getHandle();
        try {

            // Get export id from the file handle
            String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());

            // The export id stored in the handle is mapped to its export path, which yields the
            // tenant (namespace) and bucket used for every engine call below.
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));

            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();
            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);

            // One EngineParams instance carries the credential, tenant and bucket into every cache
            // and engine call in this request.
            EngineParams engineParams = new EngineParams(credential,getClientAPIWrapper())
                    .bucket(bucket)
                    .tenant(tenant);


            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(handle.getOId(),engineParams);
            if ( ! fileObjectResult.isSuccess() ) {
                // Error. Log the error, return the corresponding nfsstatus
                _log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
                // If the object named by the handle no longer exists, the handle is stale rather
                // than the entry missing, so NFS3ERR_STALE is returned instead of NFS3ERR_NOENT.
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new RMDIR3Response(Nfs3Status.NFS3ERR_STALE, null);
                } else {
                    return new RMDIR3Response(StatusHelper.convert(fileObjectResult.error()), null);
                }
            }

            FileObject dirObj = fileObjectResult.result();

            // Get attributes for reuse in CAN remove calculation.
            Result<FileObjectAttributes> preOpDirAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(
                    dirObj.getId(), engineParams);
            if (! preOpDirAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", preOpDirAttrResult.error(), dirObj.getId());
                return new RMDIR3Response(StatusHelper.convert(preOpDirAttrResult.error()), null);
            }
            FileObjectAttributes preOpDirAttr = preOpDirAttrResult.result();
            // RMDIR removes an entry from inside a directory, so a handle to a non-directory is
            // rejected before any path lookup or access check.
            if ( ! preOpDirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new RMDIR3Response(Nfs3Status.NFS3ERR_NOTDIR, null);
            }
            Nfs3FileAttributes preOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(preOpDirAttr, tenant);

            // Get the path of the parent directory.
            String dirPath = null;

            // The parent's full path is needed because the delete call works by path, not by
            // object id.
            Result<String> dirPathResult = getCacheFactory().getLookupCache().getPath(dirObj.getId(), engineParams);
            if (! dirPathResult.isSuccess()) {
                _log.error("{} Error in fetching path for parent dir oid:{}", dirPathResult.error(), dirObj.getId());
                return new RMDIR3Response(StatusHelper.convert(dirPathResult.error()), null);
            }
            dirPath = dirPathResult.result();

            // Check access on the directory.
            if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_WRITE)) {
                if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
                    _log.error("No {} access for {} on {}", AccessPrivilege.READ_WRITE, client, handle.getOId());
                    return new RMDIR3Response(Nfs3Status.NFS3ERR_ACCES, null);
                } else {
                    _log.error("ReadOnly access for {} on {}", client, handle.getOId());
                    return new RMDIR3Response(Nfs3Status.NFS3ERR_ROFS, null);
                }
            }


            // The child path is the parent path, a slash, and the requested name, so a parent path
            // "x/y" and name "z" give "x/y/z".
            NfsPath nfsPath = new NfsPath(dirPath + "/" + request.getName());

            // Get the object to be removed and its attributes
            // Check if the file exists
            Result<FileObject> lookupResult = getCacheFactory().getLookupCache().getChildInParent(
                    dirObj.getId(), request.getName(), engineParams);
            if (! lookupResult.isSuccess()) {
                // Here a not-found error means the name is absent from a parent that does exist,
                // which NFSv3 reports as NFS3ERR_NOENT.
                if (lookupResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    _log.error("({},{}) not found.", dirObj.getId() ,request.getName());
                    return new RMDIR3Response(Nfs3Status.NFS3ERR_NOENT, null);
                }
                else {
                    _log.error("{} during lookup for ({},{}).", lookupResult.error(), dirObj.getId() ,request.getName());
                    return new RMDIR3Response(StatusHelper.convert(lookupResult.error()), null);
                }
            }
            FileObject objToRemove = lookupResult.result();

            // Make sure the object to remove is a directory
            Result<FileObjectAttributes> objToRemoveAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(
                    objToRemove.getId(), engineParams );
            if (! objToRemoveAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", objToRemoveAttrResult.error(), objToRemove.getId());
                return new RMDIR3Response(StatusHelper.convert(objToRemoveAttrResult.error()), null);
            }
            FileObjectAttributes objToRemoveAttributes = objToRemoveAttrResult.result();
            // A non-directory child is refused, and the reply still includes the parent's
            // attributes from before the operation, with no after-operation attributes.
            if ( ! objToRemoveAttributes.isDirectory()) {
                _log.error("{} is not a directory.", objToRemove.getId());
                return new RMDIR3Response(Nfs3Status.NFS3ERR_NOTDIR,
                        new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), null));
            }
            // Get attributes for reuse in removal calculation.
            Nfs3FileAttributes objToRemoveNfs3Attr = Nfs3Utils.getNfs3Attributes(objToRemoveAttributes, tenant);

            // Determine if we are allowed to remove.
            Nfs3Status nfs3Status = PosixAclHelper.canRemove(objToRemoveNfs3Attr, preOpDirNfs3Attr,
                    tenant, credential);
            // The POSIX check uses the child's and parent's attributes in NFS form plus the
            // caller's credential, and any status other than NFS3_OK is returned unchanged.
            if (nfs3Status != Nfs3Status.NFS3_OK) {
                _log.info("POSIX delete failed for {} not present for {}.", nfsPath.getCompletePath(), credential.getUid());
                return new RMDIR3Response(nfs3Status, null);
            }

            // Delete the directory and then get attributes so we can return
            // the post RMDIR attributes.
            ObjectAccessException.Error ret = getClientAPIWrapper().DeleteDirectory(nfsPath.getNamespace(),
                    nfsPath.getBucket(), nfsPath.getPath(), credential);

            // The delete result in ret is not checked yet; the parent's attributes are read again
            // first so that a failed delete can still report both before and after attributes.
            Result<FileObjectAttributes> postOpDirAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(
                    dirObj.getId(), engineParams);
            if (! postOpDirAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", postOpDirAttrResult.error(), dirObj.getId());
                // When the delete succeeded but the parent's new attributes can't be read, the
                // reply is still NFS3_OK with only the before-operation attributes, and the caches
                // are cleared as on the normal success path.
                if (ret == ObjectAccessException.Error.ERROR_OK) {
                    getCacheFactory().getLookupCache().removeHandle(dirObj.getId(), request.getName(),
                            objToRemove.getId(), credential);
                    getCacheFactory().getObjectAttributeCache().invalidateCache(objToRemove.getId());
                    return new RMDIR3Response(Nfs3Status.NFS3_OK,
                            new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), null));
                }
                return new RMDIR3Response(StatusHelper.convert(postOpDirAttrResult.error()), null);
            }
            FileObjectAttributes postOpDirAttr = postOpDirAttrResult.result();
            // If the parent is no longer a directory after the delete, NFS3ERR_NOTDIR is returned
            // with no weak cache consistency data, whatever ret was.
            if ( ! postOpDirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new RMDIR3Response(Nfs3Status.NFS3ERR_NOTDIR, null);
            }
            Nfs3FileAttributes postOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(postOpDirAttr, tenant);


            // A delete error is converted to an NFS status and sent with full weak cache
            // consistency data, and the caches are left unchanged because the entry may still
            // exist.
            if (ret != ObjectAccessException.Error.ERROR_OK) {
                return new RMDIR3Response(StatusHelper.convert(ret),
                        new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
            }

            // Remove the entry from the parent directory
            getCacheFactory().getLookupCache().removeHandle(dirObj.getId(), request.getName(),
                    objToRemove.getId(), credential);
            // The name-to-handle entry is removed from the parent in the lookup cache first, then
            // the removed object's cached attributes are dropped, so later LOOKUP or GETATTR calls
            // don't return the deleted directory.
            getCacheFactory().getObjectAttributeCache().invalidateCache(objToRemove.getId());

            return new RMDIR3Response(Nfs3Status.NFS3_OK,
                    new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
        } catch (IOException e) {
            // Cache or engine I/O failures map to NFS3ERR_IO and mark the request as failed for
            // statistics.
            _log.error("IOException in RMDIR for {} : ", handle.getOId(), e);
            error_flag = true;
            return new RMDIR3Response(Nfs3Status.NFS3ERR_IO, null);
        } catch (Exception e) {
            // Any other exception, including a failed cast of the request, maps to
            // NFS3ERR_SERVERFAULT.
            _log.error("Exception in RMDIR for {} : ", handle.getOId(), e);
            error_flag = true;
            return new RMDIR3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
        }  finally {
            // This finally runs for every return inside the try, so the latency timer is stopped
            // exactly once on those paths, and the failure counter moves only after an exception.
            if (error_flag)
                hs.getFailed().increment();
            hs.getLatency().stop();
        }
    }
}
