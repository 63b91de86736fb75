/*
 * Serves the NFSv3 REMOVE procedure: given a directory handle and a name, it deletes that
 * non-directory entry from the object store behind the export. handle reads the export id from the
 * handle to get tenant, bucket and the caller's credential, then loads the directory object, its
 * attributes and its path through the lookup and attribute caches. It checks export access and
 * POSIX remove rights, then picks a blob or symlink delete by file type. Post-operation directory
 * attributes are read afterwards for the weak cache consistency reply. On success the removed
 * entry is dropped from the lookup cache and its cached attributes are invalidated.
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
import com.emc.storageos.nfs.common.nfs.nfs3.request.REMOVE3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.REMOVE3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccData;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class REMOVE3Handler extends PROC3Handler {

    private static final Logger _log = LoggerFactory.getLogger(REMOVE3Handler.class);
    /**
     * Label passed to initializeStats for this handler's statistics.
     */
    private static final String handler_type = "remove";

    public REMOVE3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
        super(cacheFactory, ugMapper);
        hs = super.initializeStats(sc, handler_type);
    }

    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {
        // Set only by the two catch blocks, so the failed counter grows only when an exception
        // ends the request; NFS error statuses returned normally are not counted as failures.
        boolean error_flag=false;
        hs.getLatency().start();
        hs.getTotal().increment();

        REMOVE3Request request = (REMOVE3Request) nfsRequest;

        FileHandle dirHandle = request.getHandle();
        // Only one leading slash is dropped, so "/a.txt" becomes "a.txt" and "//a.txt" becomes
        // "/a.txt"; the length check and completePath use this stripped name.
        String fileName = (request.getName().startsWith("/")) ? request.getName().substring(1) : request.getName();
        // Over-long names are rejected before any cache or backend access. The latency timer is
        // stopped by hand here because this return comes before the try block whose finally stops
        // it.
        if (fileName.length() > Nfs3Constant.MAX_FILENAME_LENGTH) {
            _log.error("Filename {} greater than {}", fileName, Nfs3Constant.MAX_FILENAME_LENGTH);
            hs.getLatency().stop();
            return new REMOVE3Response(Nfs3Status.NFS3ERR_NAMETOOLONG, null);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("NFS REMOVE dir handle: {} name: {}", dirHandle, fileName);
        }

        try {
            // The export id is carried in the handle's content; the export path it maps to
            // supplies the tenant (namespace) and bucket for every later cache and backend call.
            String exportId = FileHandleHelper.getExportIdFromFileHandle(dirHandle.getContent());
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();
            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
            // engineParams bundles credential, client wrapper, bucket and tenant, and is passed to
            // each cache call so lookups run as this caller within this bucket.
            EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper()).bucket(bucket).tenant(tenant);

            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(dirHandle.getOId(), engineParams);
            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", dirHandle, fileObjectResult.error());
                // A directory object that cannot be found means the client's handle no longer
                // refers to anything, so the reply is NFS3ERR_STALE rather than NOENT; other
                // errors are mapped by StatusHelper.
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new REMOVE3Response(Nfs3Status.NFS3ERR_STALE, null);
                } else {
                    return new REMOVE3Response(StatusHelper.convert(fileObjectResult.error()), null);
                }
            }

            FileObject dirObj = fileObjectResult.result();
            Result<FileObjectAttributes> preOpDirAttrResult =
                    getCacheFactory().getObjectAttributeCache().getAttributes(dirObj.getId(), engineParams);
            if (!preOpDirAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", preOpDirAttrResult.error(), dirObj.getId());
                return new REMOVE3Response(StatusHelper.convert(preOpDirAttrResult.error()), null);
            }
            // These pre-operation attributes are read before any change; they feed both the POSIX
            // check and the wcc "before" data of every later reply that carries wcc data.
            FileObjectAttributes preOpDirAttr = preOpDirAttrResult.result();
            if (!preOpDirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new REMOVE3Response(Nfs3Status.NFS3ERR_NOTDIR, null);
            }
            Nfs3FileAttributes preOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(preOpDirAttr, tenant);

            String dirPath = null;
            // The directory's path is needed because the backend delete below is addressed by
            // path, not by object id.
            Result<String> dirPathResult = getCacheFactory().getLookupCache().getPath(dirObj.getId(), engineParams);
            if (!dirPathResult.isSuccess()) {
                _log.error("{} Error in fetching path for parent dir oid:{}", dirPathResult.error(), dirObj.getId());
                return new REMOVE3Response(StatusHelper.convert(dirPathResult.error()), null);
            } else {
                dirPath = dirPathResult.result();
            }

            // NfsPath later splits completePath into namespace, bucket and object path for the
            // delete call.
            String completePath = dirPath + "/" + fileName;

            // Export-level access is checked first: read-only access gives NFS3ERR_ROFS, and no
            // access at all gives NFS3ERR_ACCES.
            if (!checkAccessPrivilege(dirHandle, client, AccessPrivilege.READ_WRITE)) {
                if (checkAccessPrivilege(dirHandle, client, AccessPrivilege.READ_ONLY)) {
                    _log.error("ReadOnly access for {} on {}", client, dirHandle.getOId());
                    return new REMOVE3Response(Nfs3Status.NFS3ERR_ROFS, null);
                }
                _log.error("No {} access for {} on {}", AccessPrivilege.READ_WRITE, client, dirHandle.getOId());
                return new REMOVE3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }

            // A child that is not found gives NFS3ERR_NOENT; other lookup errors are mapped by
            // StatusHelper.
            Result<FileObject> lookupResult =
                    getCacheFactory().getLookupCache().getChildInParent(dirObj.getId(), request.getName(), engineParams);
            if (!lookupResult.isSuccess()) {
                if (lookupResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    _log.error("({},{}) not found.", dirObj.getId(), request.getName());
                    return new REMOVE3Response(Nfs3Status.NFS3ERR_NOENT, null);
                } else {
                    _log.error("{} during lookup for ({},{}).", lookupResult.error(), dirObj.getId(), request.getName());
                    return new REMOVE3Response(StatusHelper.convert(lookupResult.error()), null);
                }
            }
            FileObject objToRemove = lookupResult.result();

            Result<FileObjectAttributes> objToRemoveAttrResult =
                    getCacheFactory().getObjectAttributeCache().getAttributes(objToRemove.getId(), engineParams);
            if (!objToRemoveAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", objToRemoveAttrResult.error(), objToRemove.getId());
                return new REMOVE3Response(StatusHelper.convert(objToRemoveAttrResult.error()), null);
            }
            FileObjectAttributes objToRemoveAttributes = objToRemoveAttrResult.result();
            Nfs3FileAttributes objToRemoveNfs3Attr = Nfs3Utils.getNfs3Attributes(objToRemoveAttributes, tenant);

            // canRemove decides from the target's and parent's NFS attributes and the caller's
            // credential; any status other than NFS3_OK is returned unchanged, with no wcc data.
            Nfs3Status nfs3Status = PosixAclHelper.canRemove(objToRemoveNfs3Attr, preOpDirNfs3Attr, tenant, credential);
            if (nfs3Status != Nfs3Status.NFS3_OK) {
                _log.error("POSIX delete failed for oid:{} with parent acl {} for {}.", objToRemove.getId(), preOpDirNfs3Attr.getAcl(),
                        credential.getUid());
                return new REMOVE3Response(nfs3Status, null);
            }

            if (_log.isDebugEnabled()) {
                _log.debug("Trying to remove file: oid:{}", objToRemove.getId());
            }

            NfsPath nfsPath = new NfsPath(completePath);
            ObjectAccessException.Error error;
            // The file type picks the backend call. Directories are refused with NFS3ERR_ISDIR.
            // Regular files, fifos, sockets and character and block devices are deleted as blobs,
            // and symlinks through DeleteSymlink. Any other type gets NFS3ERR_NOTSUPP. Both
            // refusals carry only pre-operation wcc data because nothing was deleted.
            switch (objToRemoveNfs3Attr.getType()) {
                case NFSDIR:
                    return new REMOVE3Response(Nfs3Status.NFS3ERR_ISDIR, new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), null));
                case NFSREG:
                case NFSFIFO:
                case NFSSOCK:
                case NFSCHR:
                case NFSBLK:
                    error = getClientAPIWrapper()
                            .DeleteBlob(nfsPath.getNamespace(), nfsPath.getBucket(), nfsPath.getPath(), credential);
                    break;
                case NFSLNK:
                    error = getClientAPIWrapper().DeleteSymlink(nfsPath.getNamespace(), nfsPath.getBucket(), nfsPath.getPath(),
                            credential, false);
                    break;
                default:
                    return new REMOVE3Response(Nfs3Status.NFS3ERR_NOTSUPP, new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), null));
            }

            // Post-operation attributes are fetched whether or not the delete succeeded, so
            // failure replies still carry wcc data. If this fetch fails after a successful delete,
            // success is returned without post-operation attributes; otherwise its error is
            // returned in place of the delete's result.
            Result<FileObjectAttributes> postOpDirAttrResult =
                    getCacheFactory().getObjectAttributeCache().getAttributes(dirObj.getId(), engineParams);
            if (!postOpDirAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", postOpDirAttrResult.error(), dirObj.getId());
                // The delete succeeded, so the caches are updated even though post-operation
                // attributes are missing; the reply is NFS3_OK with only the "before" half of the
                // wcc data.
                if (error == ObjectAccessException.Error.ERROR_OK) {
                    getCacheFactory().getLookupCache().removeHandle(dirObj.getId(), request.getName(), objToRemove.getId(), credential);
                    getCacheFactory().getObjectAttributeCache().invalidateCache(objToRemove.getId());
                    return new REMOVE3Response(Nfs3Status.NFS3_OK, new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), null));
                }
                return new REMOVE3Response(StatusHelper.convert(postOpDirAttrResult.error()), null);
            }
            FileObjectAttributes postOpDirAttr = postOpDirAttrResult.result();
            // The directory type is checked again on the freshly read attributes before they are
            // reported.
            if (!postOpDirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new REMOVE3Response(Nfs3Status.NFS3ERR_NOTDIR, null);
            }
            Nfs3FileAttributes postOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(postOpDirAttr, tenant);

            // A failed delete still reports both before and after directory attributes, and the
            // backend error is mapped by StatusHelper.
            if (error != ObjectAccessException.Error.ERROR_OK) {
                _log.error("Error during remove call for file {} : {}", nfsPath.toString(), error);
                return new REMOVE3Response(StatusHelper.convert(error), new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
            }

            // Cache updates happen only after a confirmed delete: the child's entry under this
            // directory and name is removed from the lookup cache, and the removed object's cached
            // attributes are invalidated.
            getCacheFactory().getLookupCache().removeHandle(dirObj.getId(), request.getName(), objToRemove.getId(), credential);
            getCacheFactory().getObjectAttributeCache().invalidateCache(objToRemove.getId());
            return new REMOVE3Response(Nfs3Status.NFS3_OK, new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
        } catch (IOException e) {
            _log.error("IOException in REMOVE. Handle: {}", dirHandle, e);
            error_flag = true;
            return new REMOVE3Response(Nfs3Status.NFS3ERR_IO, null);
        } catch (Exception e) {
            _log.error("Exception in REMOVE. Handle: {}", dirHandle, e);
            error_flag = true;
            return new REMOVE3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
        } finally {
            // The finally block runs on every return inside the try, including normal error
            // replies, so the latency timer is stopped there for all of them.
            if(error_flag){
                hs.getFailed().increment();
            }
            hs.getLatency().stop();
        }
    }
}
