/*
 * Handles an NFSv3 MKNOD request by creating a block device, character device, FIFO or socket as a
 * blob inside the directory named by the request handle. The request is checked for name and type,
 * and its export is resolved to a tenant and bucket. The parent directory is then found through
 * the lookup cache and checked for export privilege and POSIX write and search permission. The
 * blob is created with an ACL built from the requested or default mode, owner and group, and its
 * system metadata is then rewritten with the special type, device numbers and requested times or
 * size. Finally the new object's attributes are read back and its name is cached under the parent,
 * and the reply carries a new handle plus the directory's before and after attributes.
 */
package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Permissions;
import com.emc.storageos.blobengine.types.PosixACL;
import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.blobengine.util.AclHelper;
import com.emc.storageos.blobengine.util.StatusHelper;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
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
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.MKNOD3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.request.SetAttr3;
import com.emc.storageos.nfs.common.nfs.nfs3.request.SetAttr3.SetAttrField;
import com.emc.storageos.nfs.common.nfs.nfs3.response.MKNOD3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccData;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timing, total and failure counts go through the inherited hs statistics object, which the
 * constructor sets up.
 */
public class MKNOD3Handler extends PROC3Handler {
    private static final Logger _log = LoggerFactory.getLogger(MKNOD3Handler.class);

    /**
     * Label under which this handler's statistics are registered by initializeStats.
     */
    private static final String handler_type = "mknod";

    /**
     * The statistics client is used only to build hs. The cache factory and user/group mapper go
     * to the base class.
     */
    public MKNOD3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
        super(cacheFactory, ugMapper);
        hs = super.initializeStats(sc, handler_type);
    }
    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest,
                               SecurityHandler securityHandler,
                               InetAddress client) {
        // Set only in the two catch blocks, so the finally block counts a failure only for thrown
        // exceptions, not for error statuses returned normally.
        boolean error_flag=false;
        // Latency starts before validation, and the total count includes rejected requests. The
        // three early returns below stop the timer themselves because they come before the try
        // whose finally stops it.
        hs.getLatency().start();
        hs.getTotal().increment();

        MKNOD3Request request = (MKNOD3Request) nfsRequest;
        FileHandle dirHandle = request.getHandle();
        String fileName = request.getName();
        // The length test runs before the content tests, so an over-long name that also contains a
        // slash is answered with NAMETOOLONG rather than INVAL.
        if(fileName.length() > Nfs3Constant.MAX_FILENAME_LENGTH)
        {
            _log.error("MKNOD call Filename: {} greater than {}", fileName, Nfs3Constant.MAX_FILENAME_LENGTH);
            hs.getLatency().stop();
            return new MKNOD3Response(Nfs3Status.NFS3ERR_NAMETOOLONG, null);
        }
        // The name is later appended to the directory path after a "/", so a slash or NUL inside
        // it, or the "." and ".." entries, would point the new object somewhere other than a new
        // entry in this directory.
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")
                || fileName.indexOf('/') >= 0 || fileName.indexOf('\0') >= 0) {
            _log.error("MKNOD call invalid filename: {}", fileName);
            hs.getLatency().stop();
            return new MKNOD3Response(Nfs3Status.NFS3ERR_INVAL, null);
        }
        if (_log.isDebugEnabled()) {
            _log.debug("NFS MKNOD client={}, dir_handle={}, filename={}", client, dirHandle, fileName);
        }

        NfsFileType fileType = request.getFileType();
        // Only the four special types pass. Any other type, including a regular file or directory,
        // gets NFS3ERR_INVAL before any lookup is done.
        if(fileType != NfsFileType.NFSBLK &&
            fileType != NfsFileType.NFSCHR &&
            fileType != NfsFileType.NFSFIFO &&
            fileType != NfsFileType.NFSSOCK) {
            _log.error("Invalid file type {}", fileType);
            hs.getLatency().stop();
            return new MKNOD3Response(Nfs3Status.NFS3ERR_INVAL, null);
        }
        try {
            ///////////////////////////// Step 1. Resolve export  /////////////////////////////////

            String exportId = FileHandleHelper.getExportIdFromFileHandle(dirHandle.getContent());

            // The export id carried inside the directory handle selects the export path. The
            // namespace and bucket of that path become the tenant and bucket for every cache
            // lookup below.
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();

            // This credential is built from the RPC security data, the export and the client
            // address. It drives both the POSIX permission check and every blob call that follows.
            Credential credential = FileHelper.getUserCredential(securityHandler,
                    exportId, client);
            // The engine parameters bundle the credential, the client API wrapper, the bucket and
            // the tenant, and each cache call below takes them.
            EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper())
                    .bucket(bucket).tenant(tenant);

            ///////////////////////////// Step 2. Resolve parent dir id  /////////////////////////////////

            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(dirHandle.getOId(), engineParams);
            // If the directory's OID no longer resolves to an object, the client holds a handle to
            // something gone, so the reply is STALE. Any other lookup error is converted through
            // StatusHelper.
            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", dirHandle, fileObjectResult.error());
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new MKNOD3Response(Nfs3Status.NFS3ERR_STALE, null);
                }
                return new MKNOD3Response(StatusHelper.convert(fileObjectResult.error()), null);
            }
            FileObject dirObj = fileObjectResult.result();

            // to get the path of the dir
            String dirPath = null ;

            // The parent's full path is needed because the new object is addressed by path, not by
            // OID.
            Result<String> dirPathResult = getCacheFactory().getLookupCache().getPath(dirObj.getId(), engineParams);
            if (!dirPathResult.isSuccess()) {
                _log.error("{} Error in fetching path for parent dir oid:{}", dirPathResult.error(), dirObj.getId());
                return new MKNOD3Response(StatusHelper.convert(dirPathResult.error()), null);
            }
            dirPath = dirPathResult.result();

            ///////////////////////////// Step 3 : Check  access on dir... then WX on dir   //////////////

            if (!checkAccessPrivilege(dirHandle, client, AccessPrivilege.READ_WRITE)) {
                // Once read-write privilege fails, a second read-only check separates a read-only
                // export (ROFS) from no access at all (ACCES).
                if (!checkAccessPrivilege(dirHandle, client, AccessPrivilege.READ_ONLY))
                {
                    _log.error("No {} access for {} on {}", AccessPrivilege.READ_WRITE, client, dirHandle.getOId());
                    return new MKNOD3Response(Nfs3Status.NFS3ERR_ACCES, null);
                }
                else {
                    _log.error("ReadOnly access for {} on {}", client, dirHandle.getOId());
                    return new MKNOD3Response(Nfs3Status.NFS3ERR_ROFS, null);
                }
            }
            // file path construction...
            String completePath = dirPath + "/" + fileName;

            // These attributes are read before the create. They serve both the directory check and
            // the "before" half of every WccData returned from here on.
            Result<FileObjectAttributes> preOpDirAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(dirObj.getId(), engineParams);
            if (!preOpDirAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", preOpDirAttrResult.error(), dirObj.getId());
                return new MKNOD3Response(StatusHelper.convert(preOpDirAttrResult.error()), null);
            }
            FileObjectAttributes preOpDirAttr = preOpDirAttrResult.result();
            // A handle to a regular file passes the lookup, so this check is what turns it into
            // NOTDIR.
            if (!preOpDirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new MKNOD3Response(Nfs3Status.NFS3ERR_NOTDIR, null);
            }
            Nfs3FileAttributes preOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(preOpDirAttr, tenant);
            // Blob calls use this path's own namespace, bucket and path split, not the export's
            // tenant and bucket.
            NfsPath nfsPath=new NfsPath(completePath);
            // Creating any entry needs the same write and search permission on the parent as
            // making a directory, so the directory check is reused for device nodes.
            if (!PosixAclHelper.canCreateDirectory(preOpDirNfs3Attr, credential)) {
                _log.error("POSIX permissions wx on {} not present in acl {} for {}.", dirObj.getId(), preOpDirNfs3Attr.getAcl(), credential.getUid());
                return new MKNOD3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }
            // Set default mode if it was not set.
            SetAttr3 objAttr = request.getObjAttr();
            // Octal 0770 grants read, write and execute to owner and group and nothing to others.
            // It applies only when the request carries no MODE.
            int mode = 0770;
            // The owner defaults to the caller.
            String owner = credential.getUid();

            // The group defaults to the first group the credential's iterator yields. If the
            // credential has no groups, it stays an empty string.
            String group="";
            Iterator<String> groupIterator=credential.getGroups().iterator();
            if(groupIterator.hasNext())
              group=groupIterator.next();
            // The cast to short keeps the low 16 bits, which hold every permission and special
            // bit. For example, 0644 stays 420.
            if (objAttr.getUpdateFields().contains(SetAttrField.MODE)) {
                mode = (short) objAttr.getMode();
            }

            if (objAttr.getUpdateFields().contains(SetAttrField.UID)) {
                // The numeric uid is mapped to a name within the tenant. An unmapped uid yields
                // null and leaves the caller as owner.
                String uid = TenantUserGroupMapper.getInstance().getUsernameById(tenant, objAttr.getUid());
                if (uid != null) {
                    owner = uid;
                }
            }

            if (objAttr.getUpdateFields().contains(SetAttrField.GID)) {
                // This is the same mapping as for uid. An unknown gid keeps the default group
                // chosen above.
                String gid = TenantUserGroupMapper.getInstance().getGroupnameById(tenant, objAttr.getGid());
                if (gid != null) {
                    group = gid;
                }
            }

            // Updates mode, owner and group information.
            PosixACL posixACL = new PosixACL(owner, group, new Permissions(mode));
            // The same converted ACL object is passed in two argument positions of createBlob
            // below.
            Acl acl = AclHelper.convertToBlobAcl(posixACL);

            _log.debug("creating device {} type {}", nfsPath.getCompletePath(), request.getFileType());
            // No overwrite: an existing name is answered with its exists error.
            Result<String> result = getClientAPIWrapper().createBlob(nfsPath.getNamespace(), nfsPath.getBucket(), nfsPath.getPath(), credential, acl,
                    null, 0, 0, null, acl, false, false);

            // The directory is re-read before the create result is inspected, so even a failed
            // create is answered with both halves of the directory's attributes.
            Result<FileObjectAttributes> postOpDirAttrResult = getCacheFactory().getObjectAttributeCache().
                    getAttributes(dirObj.getId(), engineParams);
            if (!postOpDirAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", postOpDirAttrResult.error(), dirObj.getId());
                return new MKNOD3Response(StatusHelper.convert(postOpDirAttrResult.error()), null);
            }

            FileObjectAttributes postOpDirAttr = postOpDirAttrResult.result();
            // The directory is checked again because the object under this OID is re-read after
            // the create.
            if (!postOpDirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new MKNOD3Response(Nfs3Status.NFS3ERR_NOTDIR, null);
            }
            Nfs3FileAttributes postOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(postOpDirAttr, tenant);
            ///////////////////////////// Step 4. Form MKNOD3 Response  /////////////////////////////////
            if (result.error() != ObjectAccessException.Error.ERROR_OK) {
                // A create error, such as an existing name, is returned with the before and after
                // directory attributes so the client can revalidate its view of the directory.
                _log.error("Error during symlnk call for file {} : {}", nfsPath.toString(), result);
                return new MKNOD3Response(StatusHelper.convert(result.error()), new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
            }

            // writing the attrs for the new mknod object
            Result<Map<String, String>> metaResult = FileHelper.getSystemMetadata(getClientAPIWrapper(), nfsPath.getNamespace(), nfsPath.getBucket(), nfsPath.getPath(), credential);
            // The new object's current system metadata is read so the special-file keys can be
            // added to it and the whole map written back.
            if(!metaResult.isSuccess())
            {
                _log.error("Can't get attributes for dir handle: {} file path: {}", dirHandle, dirPath);
                return new MKNOD3Response(StatusHelper.convert(metaResult.error()), new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
            }
            // These are the same request fields used earlier for mode, uid and gid. Only the time
            // and size fields are applied from them below.
            EnumSet<SetAttrField> updateFields = request.getObjAttr().getUpdateFields();
            // Get objects metadata
            Map<String, String> metadata = metaResult.result();
            // record the special file type and, for devices, the device numbers
            switch (fileType) {
                // Device nodes record their device numbers as "specdata1:specdata2". For example,
                // 8 and 1 are stored as rdev "8:1". Sockets and FIFOs get only specialtype.
                case NFSBLK:
                    metadata.put("specialtype", "block");
                    metadata.put("rdev", request.getSpecData().getSpecdata1()+":"+request.getSpecData().getSpecdata2());
                    break;
                case NFSSOCK:
                    metadata.put("specialtype", "sock");
                    break;
                case NFSCHR:
                    metadata.put("specialtype", "char");
                    metadata.put("rdev", request.getSpecData().getSpecdata1()+":"+request.getSpecData().getSpecdata2());
                    break;
                case NFSFIFO:
                    metadata.put("specialtype", "fifo");
                    break;
                // This branch cannot run, because the type was limited to the four cases above
                // before the try.
                default:
                    break;
            }
            //set mtime, atime and size fields to the values in the request
            for (SetAttrField field : updateFields) {
                // MODE, UID and GID were already applied through the ACL, so only ATIME, MTIME and
                // SIZE are copied here. The modification time is stored under the key "fs-mtime".
                switch (field) {
                    case ATIME:
                        metadata.put("atime", Nfs3Utils.timeMillisToString(request.getObjAttr().getAtime().getMilliSeconds()));
                        break;
                    case MTIME:
                        metadata.put("fs-mtime", Nfs3Utils.timeMillisToString(request.getObjAttr().getMtime().getMilliSeconds()));
                        break;
                    case SIZE:
                        metadata.put("size", Long.toString(request.getObjAttr().getSize()));
                        break;

                    default:
                        break;
                }
            }
            // The modified metadata map, including any keys already read, is written back to the
            // new object in one call.
            Result<ObjectWriteResponse> metadataResult = getClientAPIWrapper().SetSystemMetadata(nfsPath.getNamespace(), nfsPath.getBucket(), nfsPath.getPath(), credential, metadata, false);
            if(metadataResult.error() != ObjectAccessException.Error.ERROR_OK)
            {
                // On failure, the directory attributes captured around the create still go back in
                // the WccData.
                _log.error("Setting ATTRIBUTES of the file {} failed with status {}", completePath, StatusHelper.convert(metadataResult.error()));
                return new MKNOD3Response(StatusHelper.convert(metadataResult.error()), new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
            }
            // to get the file attributes from the object created above
            Result<FileObjectAttributes> objAttrResult = getCacheFactory().getObjectAttributeCache()
                    .getAttributesByPath(nfsPath.getCompletePath(), engineParams);
            // The new object is looked up by its complete path, which gives the OID needed for the
            // cache entry and the handle.
            if (!objAttrResult.isSuccess()) {
                _log.error("{} getting the attributes of directory {}", objAttrResult.error(), nfsPath.getCompletePath());
                return new MKNOD3Response(StatusHelper.convert(objAttrResult.error()), new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
            }

            FileObjectAttributes createdDirObjAttributes = objAttrResult.result();
            // Recording the name-to-OID entry under the parent lets later LOOKUPs of this name be
            // answered from the cache.
            getCacheFactory().getLookupCache().addHandle(dirObj.getId(), request.getName(), createdDirObjAttributes.getOId(), engineParams);
            // The new handle is derived from the parent handle's content, so it carries the same
            // export id the request arrived with.
            FileHandle fileHandle = new FileHandle(FileHandleHelper.
                    getFileHandle(createdDirObjAttributes.getOId(), dirHandle.getContent()));
            return new MKNOD3Response(Nfs3Status.NFS3_OK, fileHandle, Nfs3Utils.getNfs3Attributes(createdDirObjAttributes, tenant),
                    new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));

        } catch (IOException e) {
            // An IOException maps to NFS3ERR_IO, and any other exception maps to
            // NFS3ERR_SERVERFAULT. Both mark the call as failed for the statistics.
            _log.error("IOException in CREATE for {}/{} : ", dirHandle.getOId(), request.getName(), e);
            error_flag=true;
            return new MKNOD3Response(Nfs3Status.NFS3ERR_IO, null);
        } catch (Exception e) {
            _log.error("Exception in CREATE for {}/{} : ", dirHandle.getOId(), request.getName(), e);
            error_flag=true;
            return new MKNOD3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
        } finally {
            if (error_flag)
                hs.getFailed().increment();
            // This runs on every exit from the try, including its early error returns, so latency
            // is stopped exactly once per call that reached the try.
            hs.getLatency().stop();
        }
    }
}
