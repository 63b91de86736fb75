/*
 * Serves the NFSv3 SETATTR procedure by checking a requested size and resolving the export, bucket
 * and caller credential from the file handle. It then loads the cached object, its attributes, its
 * ACL and its system metadata before changing anything. Requested times and the setuid flag go
 * into the metadata map, while owner, group and mode go into the ACL; a size change truncates the
 * blob or appends zero-filled chunks. These are applied in that order: metadata first, then the
 * ACL, then the size. Failures return an NFS status, mostly with weak cache consistency data built
 * by getResponse from the pre-change attributes plus a fresh lookup.
 */
package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Permissions;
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
import com.emc.storageos.nfs.common.nfs.NfsPath;
import com.emc.storageos.nfs.common.nfs.NfsTime;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.request.SETATTR3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.SetAttr3;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.SETATTR3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccAttr;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccData;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SETATTR3Handler extends PROC3Handler {

    private static final Logger _log = LoggerFactory.getLogger(SETATTR3Handler.class);
    /**
     * Name under which this handler's statistics are registered through initializeStats.
     */
    private static final String handler_type = "setattr";
    /**
     * Largest zero buffer written per call when a file is extended, so a large size increase never
     * allocates the whole gap at once.
     */
    private static final int PAD_CHUNK_SIZE = 1024 * 1024;

    public SETATTR3Handler(CacheFactory cacheFactory,
                           TenantUserGroupMapper ugMapper,
                           StatisticClient sc) {

        super(cacheFactory, ugMapper);
        // hs holds the latency, total and failed counters shared by every call to handle.
        hs = super.initializeStats(sc, handler_type);
    }

    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest,
                               SecurityHandler securityHandler,
                               InetAddress client) {

        // Set only in the catch blocks, so the failed counter rises only when an exception is
        // caught, not on the error statuses returned from the checks.
        boolean error_flag = false;
        hs.getLatency().start();
        hs.getTotal().increment();

        SETATTR3Request request = (SETATTR3Request) nfsRequest;
        // Size is validated before the try block; this early return stops the latency timer itself
        // because the finally block does not cover it.
        if (request.getAttr().getUpdateFields().contains(SetAttr3.SetAttrField.SIZE)) {
            // Accepts sizes from 0 to Long.MAX_VALUE - 1, so only negative values and exactly
            // Long.MAX_VALUE are rejected.
            if ((request.getAttr().getSize() < 0) || (request.getAttr().getSize() > Long.MAX_VALUE - 1)) {
                _log.error("Invalid SETATTR file size {}", request.getAttr().getSize());
                hs.getLatency().stop();
                return new SETATTR3Response(Nfs3Status.NFS3ERR_INVAL, new WccData(null, null));
            }
        }
        FileHandle handle = request.getHandle();

        if (_log.isDebugEnabled()) {
            _log.debug("Processing SETATTR for handle: " + handle);
        }

        try {
            // The export id carried inside the handle content selects the export path, whose
            // namespace and bucket become the tenant and bucket for every later engine call.
            String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();
            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
            EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper())
                    .bucket(bucket).tenant(tenant);
            // The lookup cache is keyed by the handle's object id; the returned FileObject
            // supplies the id used for all later attribute, ACL and metadata calls.
            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(handle.getOId(), engineParams);

            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
                // A missing object means the client holds a handle to something that no longer
                // exists, which NFS reports as a stale handle rather than a generic error.
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new SETATTR3Response(Nfs3Status.NFS3ERR_STALE, null);
                } else {
                    return new SETATTR3Response(StatusHelper.convert(fileObjectResult.error()), null);
                }
            }

            FileObject accessObject = fileObjectResult.result();

            // Access is decided from the handle and client address. Lacking read-write but having
            // read-only yields a read-only file system error, and lacking both yields an access
            // error.
            if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_WRITE)) {
                if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
                    _log.error("No {} access for {} on {}", AccessPrivilege.READ_WRITE, client, handle.getOId());
                    return new SETATTR3Response(Nfs3Status.NFS3ERR_ACCES, null);
                } else {
                    _log.error("ReadOnly access for {} on {}", client, handle.getOId());
                    return new SETATTR3Response(Nfs3Status.NFS3ERR_ROFS, null);
                }
            }

            Result<FileObjectAttributes> objAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams);
            if(!objAttrResult.isSuccess()) {
                _log.error("{} getting attributes for ({},{}).", objAttrResult.error(), accessObject.getId());
                return new SETATTR3Response(StatusHelper.convert(objAttrResult.error()), null);
            }
            FileObjectAttributes objAttr = objAttrResult.result();
            // Converts the engine attributes into NFS form for the tenant; the uid, size and ctime
            // used below come from this snapshot taken before any change.
            Nfs3FileAttributes objNfsAttr = Nfs3Utils.getNfs3Attributes(objAttr, tenant);

            // Guarded SETATTR: when the client asks for a check, the update proceeds only if its
            // ctime equals the server's current ctime.
            if (request.isCheck()) {
                if (!request.getCtime().equals(objNfsAttr.getCtime())) {
                    _log.error("File attributes modification time mismatch, Client time : {} - Server time : {}",
                            request.getCtime(), objNfsAttr.getCtime());
                    // Nothing has been changed yet, so the same attributes serve as both the
                    // before and after values.
                    return getResponse(Nfs3Status.NFS3ERR_NOT_SYNC, tenant, objAttrResult, objAttrResult);
                }
            }

            Result<Acl> aclResult = getAcl(accessObject.getId(), engineParams);
            if (!aclResult.isSuccess()) {
                _log.error("Failed to get Acl for {} on oid:{} : {}",
                        securityHandler.getUser(exportId, client),
                        accessObject.getId(), aclResult.error());
                // The second argument is a fresh attribute lookup used as the post-operation
                // attributes in the reply.
                return getResponse(StatusHelper.convert(aclResult.error()), tenant, objAttrResult,
                        getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams));
            }

            if (_log.isDebugEnabled()) {
                _log.debug("SETATTR obtained file attributes and acls for {}", accessObject.getId());
            }

            Acl aclObj = aclResult.result();
            // -1 marks a field the request does not set, so later steps run only for fields
            // present in the update set.
            int uid = -1, gid = -1, mode = -1;
            boolean attrChange = false, aclChange = false, sizeChange = false;
            long newSize = 0;
            Map<String, String> metadata = null;
            // System metadata holds the atime, fs-mtime and setuid values; the map is edited in
            // place and written back only if attrChange becomes true.
            Result<Map<String, String>> metadataResult = FileHelper.getSystemMetadataByHandle(getClientAPIWrapper(), tenant, bucket, accessObject.getId(), credential);
            if (!metadataResult.isSuccess()) {
                _log.error("Failed to get Metadata for {} on oid:{}",
                        securityHandler.getUser(exportId, client),
                        accessObject.getId());
                return getResponse(StatusHelper.convert(metadataResult.error()), tenant, objAttrResult,
                        getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams));
            }

            metadata = metadataResult.result();
            EnumSet<SetAttr3.SetAttrField> updateFields = request.getAttr().getUpdateFields();

            // Times only mark attrChange here, while uid, gid and mode are just recorded because
            // they need name mapping or ACL edits before being applied.
            for (SetAttr3.SetAttrField field : updateFields) {
                switch(field) {
                    case ATIME:
                        metadata.put("atime", Nfs3Utils.timeMillisToString(request.getAttr().getAtime().getMilliSeconds()));
                        attrChange = true;
                        break;
                    case MTIME:
                        metadata.put("fs-mtime", Nfs3Utils.timeMillisToString(request.getAttr().getMtime().getMilliSeconds()));
                        attrChange = true;
                        break;
                    case UID:
                        uid = request.getAttr().getUid();
                        break;
                    case GID:
                        gid = request.getAttr().getGid();
                        break;
                    case MODE:
                        mode = request.getAttr().getMode();
                        break;
                    case SIZE:
                        newSize = request.getAttr().getSize();
                        sizeChange = true;
                        break;
                }
            }

            // An empty string means no change was requested; null means the id has no name mapping
            // for this tenant.
            String sUid = uid != -1 ? TenantUserGroupMapper.getInstance().getUsernameById(tenant, request.getAttr().getUid()) : "";
            String sGid = gid != -1 ? TenantUserGroupMapper.getInstance().getGroupnameById(tenant, request.getAttr().getGid()) : "";

            // Entered when at least one requested id failed to map; any unmapped uid fails the
            // request with NFS3ERR_INVAL.
            if (sUid == null || sGid == null) {
                boolean validOwner = true, validGroup = true;
                if (sUid == null) {
                    validOwner = false;
                }
                // An unmapped gid equal to Integer.MAX_VALUE is tolerated and cleared to an empty
                // string, so it is treated as no group change.
                if (sGid == null && gid != Integer.MAX_VALUE) {
                    validGroup = false;
                } else {
                    sGid = "";
                }
                if (!validOwner || !validGroup) {
                    _log.error("Error in SETATTR : Unmapped uid: {} gid: {}", uid, gid);
                    return getResponse(Nfs3Status.NFS3ERR_INVAL, tenant, objAttrResult,
                            getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams));
                }
            }

            Credential ownerCredential = null;
            boolean ownerChange = false;

            // Owner or group changes are allowed only when the caller's mapped user id equals the
            // file's current uid; any other caller gets NFS3ERR_PERM.
            if (!sUid.isEmpty() || !sGid.isEmpty()) {
                int callerId = TenantUserGroupMapper.getInstance().getUserIdByName(tenant, credential.getUid());
                if (callerId != objNfsAttr.getUid()) {
                    return getResponse(Nfs3Status.NFS3ERR_PERM, tenant, objAttrResult,
                            getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams));
                }

                // Ownership is kept in the ACL, so changing uid or gid rewrites the ACL rather
                // than the metadata.
                aclObj = AclHelper.updateOwner(aclObj, sUid, sGid);
                aclChange = true;

                // Builds a credential for the current owner, using the username and group name
                // that the mapper returns for the owner's uid.
                int ownerId = objNfsAttr.getUid();
                String ownerPrincipal = TenantUserGroupMapper.getInstance().getUsernameById(tenant, ownerId);
                Set groups = new HashSet<>();
                groups.add(TenantUserGroupMapper.getInstance().getGroupnameById(tenant, ownerId));
                ownerCredential = new Credential(ownerPrincipal, groups);
            }

            // Mode bits rewrite the ACL permissions; the setuid bit is tracked separately in
            // metadata.
            if (mode != -1) {
                Permissions permissions = new Permissions(mode);
                _log.debug("Permission to be set : {}", permissions);
                aclObj = AclHelper.updatePermissions(aclObj, permissions);
                // A missing setuid entry counts as not set; otherwise the stored string must parse
                // as an integer, with only 1 meaning set.
                boolean isUIDSet = (metadata.get("setuid") != null) ? Integer.parseInt(metadata.get("setuid")) == 1 : false;

                // Metadata is touched only when the requested setuid bit differs from the stored
                // flag, for example mode 04755 with no stored flag writes "1".
                if(permissions.hasUIDBit() && !isUIDSet) {
                    metadata.put("setuid", "1");
                    attrChange = true;
                } else if (!permissions.hasUIDBit() && isUIDSet) {
                    metadata.put("setuid", "0");
                    attrChange = true;
                }
                aclChange = true;
            }

            if (_log.isDebugEnabled()) {
                _log.debug("SETATTR updated local file attributes and acls : {} for oid:{}", aclObj, accessObject.getId());
            }

            NfsPath nfsPath = null;
            Result<ObjectWriteResponse> setMetadataResult = null;
            // Metadata is written by path, so the object's complete path is resolved from the
            // lookup cache first and kept for a later size change.
            if (attrChange) {
                Result<String> completePathResult = getCacheFactory().getLookupCache().getPath(accessObject.getId(), engineParams);
                if(!completePathResult.isSuccess()) {
                    _log.error("{} Error in fetching path for parent dir oid:{}", completePathResult.error(), accessObject.getId());
                    return new SETATTR3Response(StatusHelper.convert(completePathResult.error()), null);
                }
                nfsPath = new NfsPath(completePathResult.result());
                _log.debug("SetSystemMetadata to {} for {}", metadata, nfsPath.getPath());
                setMetadataResult = getClientAPIWrapper().SetSystemMetadata(tenant, bucket,
                        nfsPath.getPath(),
                        ownerChange ? ownerCredential : credential,
                        metadata, false);
                if (setMetadataResult.error() != ObjectAccessException.Error.ERROR_OK) {
                    _log.error("Setting ATTRIBUTES of the file oid:{} failed with status {}", accessObject.getId(),
                            StatusHelper.convert(setMetadataResult.error()));
                    return getResponse(StatusHelper.convert(setMetadataResult.error()), tenant, objAttrResult,
                            getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams));
                }
                _log.debug("SETATTR updated attributes for file oid:{} in server", accessObject.getId());
            }

            ObjectAccessException.Error setAclResult = null;
            // The ACL is written by object id after the metadata, so an ACL failure can leave the
            // metadata already updated.
            if(aclChange) {
                setAclResult = getClientAPIWrapper().SetAclByHandle(tenant, bucket,
                        accessObject.getId(),
                        ownerChange ? ownerCredential : credential, aclObj);
                if (setAclResult != ObjectAccessException.Error.ERROR_OK) {
                    _log.error("Setting ACL of the file oid:{} failed with status {}", accessObject.getId(),
                            StatusHelper.convert(setAclResult));
                    // Metadata was already written, so the cached attributes are dropped to keep
                    // the cache from serving pre-change values.
                    if (attrChange) {
                        getCacheFactory().getObjectAttributeCache().invalidateCache(accessObject.getId());
                    }
                    // No after attributes are passed, so the reply carries no weak cache
                    // consistency data for this failure.
                    return getResponse(StatusHelper.convert(setAclResult), tenant, objAttrResult, null);
                }
                _log.debug("SETATTR updated ACL for file oid:{} in server", accessObject.getId());
            }

            if(sizeChange) {
                // the path is only resolved above when other attributes changed too
                if (nfsPath == null) {
                    Result<String> completePathResult = getCacheFactory().getLookupCache().getPath(accessObject.getId(), engineParams);
                    if(!completePathResult.isSuccess()) {
                        _log.error("{} Error in fetching path for oid:{}", completePathResult.error(), accessObject.getId());
                        return new SETATTR3Response(StatusHelper.convert(completePathResult.error()), null);
                    }
                    nfsPath = new NfsPath(completePathResult.result());
                }
                // Shrinking truncates the blob in place; growing is handled below by writing zeros
                // from the current end of file.
                if (newSize < objNfsAttr.getSize()) {
                    ObjectAccessException.Error result = getClientAPIWrapper().truncateBlob(nfsPath.getNamespace(), nfsPath.getBucket(), nfsPath.getPath(),
                            ownerChange ? ownerCredential : credential, newSize);
                    if (result != ObjectAccessException.Error.ERROR_OK) {
                        _log.error("Truncating blob for the file {} failed with status {}", nfsPath.getCompletePath(),
                                StatusHelper.convert(result));
                        return getResponse(StatusHelper.convert(result), tenant, objAttrResult,
                                getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams));
                    }
                    _log.debug("SETATTR truncated file {} to size {}", nfsPath.getCompletePath(), newSize);
                } else if (newSize > objNfsAttr.getSize()) {
                    // Example: growing from 100 to 2,500,000 bytes writes 1,048,576 bytes at
                    // offset 100, 1,048,576 at 1,048,676 and 402,748 at 2,097,252, ending at
                    // 2,500,000.
                    long padRemaining = newSize - objNfsAttr.getSize();
                    long padOffset = objNfsAttr.getSize();
                    // Buffer length is capped at PAD_CHUNK_SIZE, and a gap smaller than that
                    // allocates only the gap's length.
                    byte[] zeros = new byte[(int) Math.min((long) PAD_CHUNK_SIZE, padRemaining)];
                    while (padRemaining > 0) {
                        // Only the final chunk can be shorter than the buffer; the stream reads
                        // just padLength bytes of it.
                        int padLength = (int) Math.min((long) zeros.length, padRemaining);
                        InputStream padStream = new ByteArrayInputStream(zeros, 0, padLength);
                        Result<ObjectWriteResponse> result = getClientAPIWrapper().writeBlobByHandle(nfsPath.getNamespace(),
                                nfsPath.getBucket(),
                                accessObject.getId(),
                                credential,
                                padOffset,
                                padLength,
                                padStream,
                                null, null, null, null);
                        // Closed before the result is checked, so the stream is released on both
                        // the success and failure paths.
                        padStream.close();
                        if (result.error() != ObjectAccessException.Error.ERROR_OK) {
                            _log.error("Appending blob for the file {} failed with status {}", nfsPath.getCompletePath(),
                                    StatusHelper.convert(result.error()));
                            return getResponse(StatusHelper.convert(result.error()), tenant, objAttrResult,
                                    getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams));
                        }
                        // Offset and remaining count move together, so each chunk starts where the
                        // previous one ended.
                        padOffset += padLength;
                        padRemaining -= padLength;
                    }
                    _log.debug("SETATTR appended file {} new size {}", nfsPath.getCompletePath(), newSize);
                } // new size equals current size: nothing to resize
            }

            // Dropping the cached entry first makes the following getAttributes reload, so the
            // reply's after attributes reflect the changes just written.
            getCacheFactory().getObjectAttributeCache().invalidateCache(accessObject.getId());
            return getResponse(Nfs3Status.NFS3_OK, tenant, objAttrResult,
                    getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams));
        } catch (IOException e) {
            _log.error("Error in SETATTR. Handle: {} {}", handle, e);
            error_flag = true;
            return new SETATTR3Response(Nfs3Status.NFS3ERR_IO, new WccData(null, null));
        } catch (Exception e) {
            _log.error("Error in SETATTR. Handle: {} {}", handle, e);
            error_flag = true;
            return new SETATTR3Response(Nfs3Status.NFS3ERR_SERVERFAULT, new WccData(null, null));
        } finally {
            // Runs for every return inside the try, recording latency each time but counting a
            // failure only when error_flag was set by a catch.
            if (error_flag){
                hs.getFailed().increment();
            }
            hs.getLatency().stop();
        }
    }

    /**
     * Builds the reply's weak cache consistency data from the attributes seen before the change
     * and those read after it.
     */
    private SETATTR3Response getResponse(Nfs3Status status,
                                         String tenant,
                                         Result<FileObjectAttributes> oldFileAttrInfo,
                                         Result<FileObjectAttributes> newFileAttrInfo) {
        WccAttr wccAttr = null;
        WccData wccData = null;
        // The before part keeps only size, mtime and ctime from a successful earlier lookup;
        // otherwise it stays null.
        if (oldFileAttrInfo != null && oldFileAttrInfo.isSuccess()) {
            wccAttr = new WccAttr(oldFileAttrInfo.result().getSize(),
                    new NfsTime(oldFileAttrInfo.result().getMtime()),
                    new NfsTime(oldFileAttrInfo.result().getCtime()));
        }
        // WccData is created only when after attributes are available, so a failed or absent
        // lookup yields null and the before attributes are dropped too.
        if (newFileAttrInfo != null && newFileAttrInfo.isSuccess()) {
            wccData = new WccData(wccAttr, Nfs3Utils.getNfs3Attributes(newFileAttrInfo.result(), tenant));
        }
        return new SETATTR3Response(status, wccData);
    }
}
