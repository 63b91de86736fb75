/*
 * Serves an NFSv3 SYMLINK call. It resolves the parent directory handle through the lookup cache,
 * checks the client's export access, builds a POSIX-style ACL for the new link, and asks the
 * object client to create the link in the export's namespace and bucket. The parent's attributes
 * are read from the attribute cache before and after the create, so replies from the create step
 * onward carry weak cache consistency data. On success it reads the new object's attributes by
 * path, records it in the lookup cache under the parent, and returns a file handle built from the
 * parent handle's content.
 */
package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Permissions;
import com.emc.storageos.blobengine.types.PosixACL;
import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.blobengine.util.AclHelper;
import com.emc.storageos.blobengine.util.StatusHelper;
import com.emc.storageos.data.object.ipc.protocol.Api;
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
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.request.SYMLINK3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.SetAttr3;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.SYMLINK3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccData;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the NFSv3 SYMLINK procedure.
 */
public class SYMLINK3Handler extends PROC3Handler {

    private static final Logger _log = LoggerFactory
            .getLogger(SYMLINK3Handler.class);

    /**
     * Label passed to initializeStats in the constructor to name this handler's statistics.
     */
    private static final String handler_type = "symlink";

    public SYMLINK3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
        super(cacheFactory, ugMapper);
        hs = super.initializeStats(sc, handler_type);
    }

    /**
     * Handle nfs symlink request
     *
     * @param nfsRequest request info
     * @param securityHandler security info
     * @param client address of the client machine
     * @return symlink3 response
     */
    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest,
                               SecurityHandler securityHandler, InetAddress client) {
        // Set only by the exception handlers, so the finally block counts a call as failed only
        // when an exception escaped; status replies such as NFS3ERR_STALE or NFS3ERR_ACCES are not
        // counted.
        boolean error_flag = false;
        hs.getLatency().start();
        hs.getTotal().increment();

        SYMLINK3Request request = (SYMLINK3Request) nfsRequest;
        FileHandle dirHandle = request.getHandle();
        String fileName = request.getName();

        // This check runs before the try block, so the finally block will not stop the latency
        // timer and it is stopped explicitly before returning.
        if (fileName.length() > Nfs3Constant.MAX_FILENAME_LENGTH) {
            _log.error("Filename {} greater than {}", fileName, Nfs3Constant.MAX_FILENAME_LENGTH);
            hs.getLatency().stop();
            return new SYMLINK3Response(Nfs3Status.NFS3ERR_NAMETOOLONG, null);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("NFS SYMLINK client={}, dir_handle={}, filename={}",
                    client, dirHandle, fileName);
        }

        try {
            // Names rejected by isInvalidFileName are answered with NFS3ERR_ACCES, not
            // NFS3ERR_INVAL.
            if (Nfs3Utils.isInvalidFileName(fileName)) {
                return new SYMLINK3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }
            // The export id is read from the handle content and mapped to an export path, whose
            // sanitized form gives the tenant (namespace) and bucket used by every backend call
            // below.
            String exportId = FileHandleHelper.getExportIdFromFileHandle(dirHandle.getContent());
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();

            // The credential depends on the RPC security data, the export and the client address,
            // and is used for the cache lookups, the ACL defaults and the create call.
            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
            EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper())
                    .bucket(bucket).tenant(tenant);

            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(dirHandle.getOId(), engineParams);

            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", dirHandle, fileObjectResult.error());
                // A missing parent object is reported as a stale handle; every other lookup error
                // goes through StatusHelper.convert.
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    // If we can't find the originating directory, then assume it is stale.
                    return new SYMLINK3Response(Nfs3Status.NFS3ERR_STALE, null);
                }
                return new SYMLINK3Response(StatusHelper.convert(fileObjectResult.error()), null);
            }
            FileObject dirObj = fileObjectResult.result();
            String dirPath = null;

            // The parent's path is needed because the link is created by path, not by parent id.
            Result<String> dirPathResult = getCacheFactory().getLookupCache().getPath(dirObj.getId(), engineParams);

            if (!dirPathResult.isSuccess()) {
                _log.error("{} Error in fetching path for parent dir oid:{}", dirPathResult.error(), dirObj.getId());
                return new SYMLINK3Response(StatusHelper.convert(dirPathResult.error()), null);
            }

            dirPath = dirPathResult.result();

            // READ_WRITE is required; if only READ_ONLY is granted the reply is NFS3ERR_ROFS, and
            // if neither is granted it is NFS3ERR_ACCES.
            if (!checkAccessPrivilege(dirHandle, client, AccessPrivilege.READ_WRITE)) {
                if (!checkAccessPrivilege(dirHandle, client, AccessPrivilege.READ_ONLY)) {
                    _log.error("No {} access for {} on {}", AccessPrivilege.READ_WRITE,
                            client, dirHandle.getOId());
                    return new SYMLINK3Response(Nfs3Status.NFS3ERR_ACCES, null);
                }

                _log.error("ReadOnly access for {} on {}", client, dirHandle.getOId());
                return new SYMLINK3Response(Nfs3Status.NFS3ERR_ROFS, null);
            }
            // For example, a dirPath of "a/b" and a fileName of "ln" give "a/b/ln", which is
            // parsed into namespace, bucket and path for the create call.
            String completePath = dirPath + "/" + fileName;
            // get the parent dir attributes before the obj creation
            Result<FileObjectAttributes> preOpDirAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(dirObj.getId(), engineParams);

            // The pre-op attributes both feed the WCC data and confirm that the handle names a
            // directory before anything is created.
            if (!preOpDirAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", preOpDirAttrResult.error(), dirObj.getId());
                return new SYMLINK3Response(StatusHelper.convert(preOpDirAttrResult.error()), null);
            }

            FileObjectAttributes preOpDirAttr = preOpDirAttrResult.result();

            if (!preOpDirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new SYMLINK3Response(Nfs3Status.NFS3ERR_NOTDIR, null);
            }

            // Converted once here so the same pre-op values can be reused in every later reply.
            Nfs3FileAttributes preOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(preOpDirAttr, tenant);

            NfsPath nfsPath = new NfsPath(completePath);
            SetAttr3 objAttr = request.getSymAttr();
            // Octal 0770 gives read, write and execute to owner and group and nothing to others;
            // it is used unless the request's attributes set MODE.
            int mode = 0770;
            String owner = credential.getUid();
            String group = "";
            // The group defaults to the first entry the credential's group collection yields, or
            // to an empty string when the credential has no groups.
            Iterator<String> groupIterator = credential.getGroups().iterator();

            if (groupIterator.hasNext()) {
                String grp = groupIterator.next();
                group = grp;
            }

            if (objAttr.getUpdateFields().contains(SetAttr3.SetAttrField.MODE)) {
                mode = objAttr.getMode();
            }

            if (objAttr.getUpdateFields().contains(SetAttr3.SetAttrField.UID)) {
                // A UID the tenant mapper cannot resolve to a name (null) leaves the owner as the
                // caller's uid; GIDs below are handled the same way.
                String uid = TenantUserGroupMapper.getInstance().getUsernameById(tenant, objAttr.getUid());
                if (uid != null) {
                    owner = uid;
                }
            }

            if (objAttr.getUpdateFields().contains(SetAttr3.SetAttrField.GID)) {
                String gid = TenantUserGroupMapper.getInstance().getGroupnameById(tenant, objAttr.getGid());
                if (gid != null) {
                    group = gid;
                }
            }

            // The owner, group and mode are combined into a POSIX ACL, which is then converted to
            // the object store's ACL form.
            PosixACL posixACL = new PosixACL(owner, group, new Permissions(mode));
            Acl acl = AclHelper.convertToBlobAcl(posixACL);

            String link = request.getSymData();
            _log.info("creating link {} data {}", nfsPath.getCompletePath(), link);

            // The create result is only checked after the post-op directory attributes are read,
            // so a failed create can still return WCC data.
            ObjectAccessException.Error error = getClientAPIWrapper().CreateSymlink(nfsPath.getNamespace(), nfsPath.getBucket(), link, nfsPath.getPath(), acl, credential, acl, false, Api.SymLinkType.absolute);
            // get the parent dir attributes post the obj creation
            Result<FileObjectAttributes> postOpDirAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(dirObj.getId(), engineParams);

            // If the post-op read fails, the reply has no WCC data, whatever the create returned.
            if (!postOpDirAttrResult.isSuccess()) {
                _log.error("{} while getting post op attributes for {}", postOpDirAttrResult.error(), dirObj.getId());
                return new SYMLINK3Response(StatusHelper.convert(postOpDirAttrResult.error()), null);
            }

            FileObjectAttributes postOpDirAttr = postOpDirAttrResult.result();

            if (!postOpDirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new SYMLINK3Response(Nfs3Status.NFS3ERR_NOTDIR, null);
            }

            Nfs3FileAttributes postOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(postOpDirAttr, tenant);

            // Create errors are mapped through StatusHelper.convert and returned together with the
            // before and after directory attributes.
            if (error != ObjectAccessException.Error.ERROR_OK) {
                _log.error("Error during symlnk call for file {} : {}", nfsPath.toString(), error);
                return new SYMLINK3Response(StatusHelper.convert(error),
                        new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
            }

            // get attributes of the created object
            Result<Map<String, String>> metadataResult = FileHelper.getSystemMetadata(getClientAPIWrapper(), nfsPath.getNamespace(),
                    nfsPath.getBucket(), nfsPath.getPath(), credential);
            // Only the success of this system-metadata read decides whether to go on; its returned
            // map is not examined here.
            if (!metadataResult.isSuccess()) {
                _log.error("Can't get attributes for dir handle: {} file path: {}", dirHandle,
                        completePath);
                return new SYMLINK3Response(StatusHelper.convert(metadataResult.error()),
                        new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
            }

            // The new object's attributes are fetched by its full path, which yields the object id
            // used for the cache entry and the returned handle.
            Result<FileObjectAttributes> objAttrResult = getCacheFactory().getObjectAttributeCache().getAttributesByPath(completePath, engineParams);

            if (!objAttrResult.isSuccess()) {
                _log.error("{} getting attributes of {}", objAttrResult.error(), completePath);
                return new SYMLINK3Response(StatusHelper.convert(objAttrResult.error()),
                        new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
            }

            FileObjectAttributes createdObjAttributes = objAttrResult.result();

            // add the info into lookupcache for later use.
            getCacheFactory().getLookupCache().addHandle(dirObj.getId(), request.getName(), createdObjAttributes.getOId(), engineParams);

            // The new handle combines the created object's id with the parent handle's content.
            FileHandle fileHandle = new FileHandle(FileHandleHelper.getFileHandle(createdObjAttributes.getOId(), dirHandle.getContent()));
            return new SYMLINK3Response(Nfs3Status.NFS3_OK, fileHandle, Nfs3Utils.getNfs3Attributes(createdObjAttributes, tenant),
                    new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
        } catch (IOException e) {
            // I/O failures map to NFS3ERR_IO and set error_flag so the finally block counts the
            // call as failed.
            _log.error("IOException in SYMLINK for {}/{} : ", dirHandle.getOId(), fileName, e);
            error_flag = true;
            return new SYMLINK3Response(Nfs3Status.NFS3ERR_IO, null);
        } catch (Exception e) {
            // Any other exception maps to NFS3ERR_SERVERFAULT and is also counted as failed.
            _log.error("Exception in SYMLINK for {}/{} : ", dirHandle.getOId(), fileName, e);
            error_flag = true;
            return new SYMLINK3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
        } finally {
            if (error_flag) {
                hs.getFailed().increment();
            }
            // Runs on every return inside the try, including the early error replies.
            hs.getLatency().stop();
        }
    }
}
