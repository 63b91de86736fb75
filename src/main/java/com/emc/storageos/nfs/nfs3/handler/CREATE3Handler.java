/*
 * Serves the NFSv3 CREATE call for a regular file inside a directory named by a handle. It
 * resolves the export from the handle to get the tenant and bucket, and builds the caller's
 * credential. It then checks the name, that the directory object exists, export access, that the
 * target is a directory, and POSIX permission to add an entry, returning an error reply at the
 * first failure. Owner, group, mode and metadata come from the request's attributes, or from the
 * client's verifier in exclusive mode; an empty object is then created through the client API
 * wrapper, and an "exists" failure counts as success only when the stored verifier matches. On
 * success it updates the attribute and lookup caches and returns the new handle, its attributes
 * and the directory's before/after attributes, while latency and total counts are kept for every
 * call.
 */
package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Permissions;
import com.emc.storageos.blobengine.types.PosixACL;
import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.blobengine.util.AclHelper;
import com.emc.storageos.blobengine.util.StatusHelper;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileCreateResponse;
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
import com.emc.storageos.nfs.common.nfs.nfs3.request.CREATE3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.request.SetAttr3;
import com.emc.storageos.nfs.common.nfs.nfs3.response.CREATE3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccData;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.common.util.MarkingStopwatch;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for NFS3 CREATE procedure.
 *
 */
public class CREATE3Handler extends PROC3Handler {
    private static final Logger _log = LoggerFactory.getLogger(CREATE3Handler.class);
    /**
     * Label handed to initializeStats so this handler's counters are kept under "create".
     */
    private static final String handler_type = "create";
    /**
     * Prefix of the single debug line that dumps the stopwatch marks just before a successful
     * reply.
     */
    private static String profileTag = "CREATE3PROFILE: ";

    public CREATE3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc ) {
        super(cacheFactory, ugMapper);
        // handle dereferences the latency, total and failed counters of this inherited holder on
        // every call, so it has to be set here.
        hs = super.initializeStats(sc, handler_type);
    }

    /**
     * API to handle requests to perform CREATE procedure
     * @param nfsRequest the NFS request
     * @param securityHandler the security handler
     * @param client the IP address of the client
     * @return the response to the CREATE request
     */
    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {
        boolean error_flag = false;
        // Latency starts before any check; the name-length return stops it by hand and every other
        // path stops it in the finally block.
        hs.getLatency().start();
        hs.getTotal().increment();
        // Created with the current debug flag; its marks are logged in one line before the success
        // reply and not on error paths.
        MarkingStopwatch timer = MarkingStopwatch.createStarted(_log.isDebugEnabled());

        CREATE3Request request = (CREATE3Request) nfsRequest;
        FileHandle dirHandle = request.getHandle();
        String fileName = request.getName();

        // Tested before the try, so an over-long name costs no export lookup; because this return
        // skips the finally block, latency is stopped explicitly.
        if (fileName.length()  > Nfs3Constant.MAX_FILENAME_LENGTH) {
            _log.error("CREATE call Filename: {} greater than {}", fileName, Nfs3Constant.MAX_FILENAME_LENGTH );
            hs.getLatency().stop();
            return new CREATE3Response(Nfs3Status.NFS3ERR_NAMETOOLONG, (WccData) null);
        }

        try {
            // The export id travels inside the directory handle's bytes and maps to an export path
            // whose namespace and bucket select the tenant and bucket for every engine call below.
            String exportId = FileHandleHelper.getExportIdFromFileHandle(dirHandle.getContent());
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);


            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();

            // Built from the RPC security data, the export and the client address; later
            // permission, owner and group decisions all use this identity.
            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
            EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper()).bucket(bucket).tenant(tenant);

            // A rejected name is reported as access denied, not as a name error, and the directory
            // is not looked up first.
            if (Nfs3Utils.isInvalidFileName(fileName)) {
                _log.error("Invalid file: {} created in directory: {} by {}", fileName, dirHandle.getOId(), client);
                return new CREATE3Response(Nfs3Status.NFS3ERR_ACCES, (WccData) null);
            }

            // A handle whose object is gone yields STALE so the client discards it; other lookup
            // errors are mapped through StatusHelper.
            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(dirHandle.getOId(), engineParams);
            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", dirHandle, fileObjectResult.error());
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND)
                    return new CREATE3Response(Nfs3Status.NFS3ERR_STALE,(WccData) null);

                return new CREATE3Response(StatusHelper.convert(fileObjectResult.error()), (WccData) null);
            }
            
            FileObject dirObj = fileObjectResult.result();
            timer.mark("ProcessRequestHandle");

            // Write privilege on the export is required; a client with only read access gets ROFS,
            // and one with neither gets ACCES.
            if (!checkAccessPrivilege(dirHandle, client, AccessPrivilege.READ_WRITE) ) {
                if (!checkAccessPrivilege(dirHandle, client, AccessPrivilege.READ_ONLY) ) {
                    _log.error("No {} access for {} on {}", AccessPrivilege.READ_WRITE, client, dirHandle.getOId());
                    return new CREATE3Response(Nfs3Status.NFS3ERR_ACCES, (WccData) null);
                }
                _log.error("ReadOnly access for {} on {}", client, dirHandle.getOId());
                return new CREATE3Response(Nfs3Status.NFS3ERR_ROFS, (WccData) null);
            }

            timer.mark("CheckAccessPrivilege");

            Result<FileObjectAttributes> dirAttrResult = getCacheFactory().getObjectAttributeCache()
                    .getAttributes(dirObj.getId(), engineParams);
            if (!dirAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", dirAttrResult.error(), dirObj.getId());
                return new CREATE3Response(StatusHelper.convert(dirAttrResult.error()), (WccData) null);
            }
            
            FileObjectAttributes dirAttr = dirAttrResult.result();

            if (!dirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new CREATE3Response(Nfs3Status.NFS3ERR_NOTDIR, (WccData) null);
            }

            // This pre-operation snapshot feeds the permission check, the setgid test and the
            // "before" half of the WCC data in every later reply.
            Nfs3FileAttributes preOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(dirAttr, tenant);
            timer.mark("PreOpDirAttributes");

            // Refused when PosixAclHelper finds that the directory's attributes do not let this
            // credential add a file; the log reports it as missing "wx".
            if (!PosixAclHelper.canCreateFile(preOpDirNfs3Attr, credential)) {
                _log.error("POSIX permissions {} on {} not present in acl {} for {}.", "wx", dirHandle.getOId(),
                        preOpDirNfs3Attr.getAcl(), credential.getUid());
                return new CREATE3Response(Nfs3Status.NFS3ERR_ACCES, (WccData) null);
            }
            timer.mark("CanCreateFile");

            // default mode rwxrwx---
            int mode = 0770;
            // Owner defaults to the caller's uid and group to the first group the credential
            // yields, or the empty string if it has none; request attributes and the directory's
            // setgid bit may override both below.
            String owner = credential.getUid();
            String group = "";
            for (String grp : credential.getGroups()) {
                group = grp;
                break;
            }

            SetAttr3 objAttr = null;
            Map<String, String> metadata = new HashMap<>();

            // NFS implements exclusive create using a verifier. It is stored as
            // metadata "cookieverf" to check uniqueness during the create. When the
            // file already exists and the verifier matches, NFS3_OK is returned.
            // The verifier check is done for every create, not only for the exclusive create.
            // Create modes: 0 = UNCHECKED, 2 = EXCLUSIVE.
            if (request.getMode() != 2) {
                // UNCHECKED and GUARDED requests carry initial attributes; only fields flagged in
                // updateFields are applied, the rest keep the defaults above.
                objAttr = request.getObjAttr();
                EnumSet<SetAttr3.SetAttrField> updateFields = request.getObjAttr().getUpdateFields();
                for (SetAttr3.SetAttrField field : updateFields) {
                    // Times and size go into the create metadata as strings, while mode, uid and
                    // gid change the ACL built below.
                    switch (field) {
                        case ATIME:
                            metadata.put("atime",
                                    Nfs3Utils.timeMillisToString(request.getObjAttr().getAtime().getMilliSeconds()));
                            break;
                        case MTIME:
                            metadata.put("mtime",
                                    Nfs3Utils.timeMillisToString(request.getObjAttr().getMtime().getMilliSeconds()));
                            break;
                        case SIZE:
                            metadata.put("size", Long.toString(request.getObjAttr().getSize()));
                            break;
                        case MODE:
                            // The cast keeps the low 16 bits, so a mode such as 0644 passes
                            // unchanged and replaces the 0770 default.
                            mode = (short) objAttr.getMode();
                            break;
                        case UID:
                            // Numeric ids are mapped to names within the tenant; an id with no
                            // name leaves the default owner (or group) in place instead of failing
                            // the call.
                            String uid = TenantUserGroupMapper.getInstance().getUsernameById(tenant, objAttr.getUid());
                            if (uid != null) {
                                owner = uid;
                            }
                            break;
                        case GID:
                            String gid = TenantUserGroupMapper.getInstance().getGroupnameById(tenant, objAttr.getGid());
                            if (gid != null) {
                                group = gid;
                            }
                            break;
                    }
                }
            } else {
                // EXCLUSIVE mode: store the client's verifier as metadata.
                long verf = request.getVerf();
                if (_log.isDebugEnabled()) {
                    _log.debug("EXCLUSIVE CREATE Adding verf:{}", verf);
                }
                // Stored as a decimal string; when a retried create hits an existing file it is
                // parsed back and compared with the request's verifier.
                metadata.put("cookieverf", String.valueOf(verf));
            }

            // If the set group ID bit is set on the parent directory, the new
            // file's group is inherited from the parent directory. The requester's
            // membership in that group is not checked.
            if ((preOpDirNfs3Attr.getMode() & 0x400) != 0) {
                // 0x400 is octal 02000, the setgid bit; when set, the directory's group replaces
                // both the credential's group and any GID attribute, unless that gid has no name
                // in the tenant.
                String dirGroup = TenantUserGroupMapper.getInstance().getGroupnameById(tenant, preOpDirNfs3Attr.getGid());
                if (dirGroup != null) {
                    group = dirGroup;
                }
            }

            // With no MODE attribute the mode stays 0770, so others get no rights on the new file.
            PosixACL posixACL = new PosixACL(owner, group, new Permissions(mode));
            Acl acl = AclHelper.convertToBlobAcl(posixACL);
            timer.mark("AclCreated");

            if (_log.isDebugEnabled()) {
                _log.debug("Acl : {}", acl);
            }

            // Creates a zero-length object named fileName under the directory's id with the
            // metadata map, passing the same ACL twice; the last flag is true only for UNCHECKED
            // (0) and false for GUARDED (1) and EXCLUSIVE (2).
            Result<FileCreateResponse> result = getClientAPIWrapper().
                    createBlob(tenant, bucket, dirHandle.getOId(), fileName, credential,
                            acl, new byte[0], 0, 0, null, metadata, acl,
                            false, (request.getMode() == 0));

            timer.mark("FileCreated");

            FileObjectAttributes createdObjAttributes = null;

            if (!result.isSuccess()) {
                // Any failure other than "already exists" is returned at once, with the
                // pre-operation directory attributes and no post-operation attributes.
                if (StatusHelper.convert(result.error()) != Nfs3Status.NFS3ERR_EXIST)  {
                    return new CREATE3Response(StatusHelper.convert(result.error()),
                            new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), null));
                }
                long verf = request.getVerf();
                // The existing file is read by its path in the bucket: the directory's path and the
                // name.
                Result<String> dirPathResult = getCacheFactory().getLookupCache().getPath(dirObj.getId(), engineParams);
                if (!dirPathResult.isSuccess()) {
                    return new CREATE3Response(StatusHelper.convert(dirPathResult.error()),
                            new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), null));
                }
                // The existing object's system metadata supplies both the stored verifier and, on
                // a match, the attributes returned for it.
                Result<Map<String,String>> engineMetadataResult = FileHelper.getSystemMetadata(
                        engineParams.getClientAPIWrapper(), engineParams.getTenant(), engineParams.getBucket(),
                        new NfsPath(dirPathResult.result() + "/" + fileName).getPath(), credential);
                if (!engineMetadataResult.isSuccess()) {
                    return new CREATE3Response(StatusHelper.convert(engineMetadataResult.error()),
                            new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), null));
                }

                Map<String, String> engineMetadata = engineMetadataResult.result();
                String metaVerf = engineMetadata.get("cookieverf");
                // A missing or different verifier returns the create's own error, which maps to
                // EXIST; a stored "42" against request verifier 42 succeeds, 43 fails, and a
                // stored value that is not a number throws and ends as SERVERFAULT.
                if ((metaVerf == null) || (Long.parseLong(metaVerf) != verf)) {
                    _log.error("Error EXCLUSIVE CREATE cookie not found or mismatch during create call for file {} : {}." +
                            " client.verf:{} server.verf:{}", fileName, result.isSuccess(), verf, metaVerf);
                    return new CREATE3Response(StatusHelper.convert(result.error()),
                            new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), null));
                }
                result = new Result<>(result.result(), ObjectAccessException.Error.ERROR_OK);
                if (_log.isDebugEnabled()) {
                    _log.debug("EXCLUSIVE CREATE cookie matched. Sending OK. client.verf:{} server.verf:{}", verf, metaVerf);
                }
                // On a verifier match the reply describes the existing file, rebuilt from its
                // metadata rather than from a create response.
                createdObjAttributes = Nfs3Utils.convertToFileObjectAttributes(engineMetadata);
            } else {
                FileCreateResponse fr = result.result();

                // Built from the create response; its last-modified time fills all three time
                // slots, and the type is NFSREG.
                createdObjAttributes = new FileObjectAttributes(
                        fr.get_oid(),
                        fr.getParentOid(),
                        fr.getAcl(),
                        fr.getObjectName(),
                        fr.getLastModifiedTime(),
                        fr.getLastModifiedTime(),
                        fr.getLastModifiedTime(),
                        fr.getSize(),
                        1,
                        NfsFileType.NFSREG,
                        null);
            }


            timer.mark("GetSystemMetadata");

            // A shallow copy lets the post-op attributes take the new file's mtime while the
            // pre-op snapshot keeps the old one for the WCC "before" part.
            Nfs3FileAttributes postOpDirNfs3Attr = preOpDirNfs3Attr.makeShallowCopy();
            dirAttr.setMtime(createdObjAttributes.getMtime());
            postOpDirNfs3Attr.setMtime(createdObjAttributes.getMtime());
            // Caching the new file's attributes and the directory-plus-name to id mapping lets
            // later lookups of this id and name hit the caches.
            getCacheFactory().getObjectAttributeCache().putAttributes(createdObjAttributes.getOId(), createdObjAttributes);

            timer.mark("PostOpDirAttributes");

            getCacheFactory().getLookupCache().addHandle(dirObj.getId(), request.getName(), createdObjAttributes.getOId(), engineParams);

            // The new handle combines the new object's id with the directory handle's content,
            // which carries the export id, so later calls on it resolve to the same export.
            FileHandle fileHandle = new FileHandle(FileHandleHelper.getFileHandle(
                    createdObjAttributes.getOId(), dirHandle.getContent()));
            timer.mark("CreateResponseSent");
            timer.stop();

            if (_log.isDebugEnabled()) {
                _log.debug("{} {}", profileTag, timer.getMarkedListLog(TimeUnit.MICROSECONDS));
            }

            return new CREATE3Response(Nfs3Status.NFS3_OK,
                    fileHandle,
                    Nfs3Utils.getNfs3Attributes(createdObjAttributes, tenant),
                    new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
        } catch (IOException e) {
            // IO errors map to NFS3ERR_IO and any other exception to SERVERFAULT; only these two
            // paths raise the failed counter, and error replies returned inside the try do not.
            _log.error("IOException in CREATE for {}/{} : ", dirHandle.getOId(), fileName, e);
            error_flag = true;
            return new CREATE3Response(Nfs3Status.NFS3ERR_IO, (WccData) null);
        } catch (Exception e) {
            _log.error("Exception in CREATE for {}/{} : ", dirHandle.getOId(), fileName, e);
            error_flag = true;
            return new CREATE3Response(Nfs3Status.NFS3ERR_SERVERFAULT, (WccData) null);
        } finally {
            if (error_flag) {
                hs.getFailed().increment();
            }
            hs.getLatency().stop();
        }
    }
}
