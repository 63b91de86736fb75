/*
 * Serves an NFSv3 MKDIR: it creates a named subdirectory under the directory a handle refers to
 * and returns the new handle, the new directory's attributes and before/after attributes of the
 * parent. The handle's content gives the export id, and the export's namespace and bucket plus the
 * caller's credential form the EngineParams for cache reads. After export-level and POSIX checks,
 * it builds an owner/group/mode ACL and resolves the parent's path through the lookup cache. It
 * then creates the directory through the client API wrapper at parent path plus name. Parent
 * attributes are read before and after the create so replies, including failed creates, can carry
 * WccData, and the new entry is added to the lookup cache before the handle is returned.
 */
package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Permissions;
import com.emc.storageos.blobengine.types.PosixACL;
import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.blobengine.util.AclHelper;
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
import com.emc.storageos.nfs.common.nfs.nfs3.request.MKDIR3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.request.SetAttr3;
import com.emc.storageos.nfs.common.nfs.nfs3.response.MKDIR3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccData;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MKDIR Request Handler 
 */
public class MKDIR3Handler extends PROC3Handler {
	private static final Logger _log = LoggerFactory.getLogger(MKDIR3Handler.class);
	
	private static final String handler_type = "mkdir";

	/**
	 * Registers statistics under the "mkdir" type; handle() uses hs for latency, total and failed
	 * counts on every call.
	 */
	public MKDIR3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
		super(cacheFactory, ugMapper);
	    this.hs = super.initializeStats(sc, handler_type);
	}

	@Override
	public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {
	    // Set only in the catch blocks, so the failed counter counts exceptions; error replies
	    // such as ACCES, ROFS or NOTDIR do not increment it.
	    boolean error_flag = false; // if we got 'internal' error (used for statistics).
		// Update the latency before anything
		hs.getLatency().start();
		hs.getTotal().increment();
		
		MKDIR3Request request = (MKDIR3Request) nfsRequest;
		
		// Rejected before the try block, so latency is stopped here explicitly; the finally clause
		// only covers returns inside the try.
		if (request.getName().length() > Nfs3Constant.MAX_FILENAME_LENGTH) {
            _log.error("MKDIR call Filename: {} greater than {}", request.getName(),
                    Nfs3Constant.MAX_FILENAME_LENGTH);
            hs.getLatency().stop();
            return new MKDIR3Response(Nfs3Status.NFS3ERR_NAMETOOLONG, null);
        }
        
		if (_log.isDebugEnabled()) {
			_log.debug("mkdir {}, auth='{}'", request.getName());
		}
		
		FileHandle fileHandle;
        FileHandle handle = request.getHandle();
		try {
		    // A name Nfs3Utils rejects as invalid is answered with NFS3ERR_ACCES rather than a
		    // name-specific error, before any export lookup.
		    if (Nfs3Utils.isInvalidFileName(request.getName())) {
			    _log.error("Invalid directory: {} created in directory: {} by {}",
                        new Object[] {
                            request.getName(),
			                handle.getOId(),
                            client });
                return new MKDIR3Response(Nfs3Status.NFS3ERR_ACCES, null);
		    }

            // Extract the export id from the handle content.            
            String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());

            // Lookup the export id in ExportService to get the export path
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);

            // Tenant and bucket are used to do many operations in the below.
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
			// The export's namespace and bucket scope every cache read; the create itself instead
			// uses the namespace and bucket parsed from the parent's resolved path.
			String tenant = nfsExportPath.getNamespace();
			String bucket = nfsExportPath.getBucket();
			
			Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
           
			// Create the parameters for object access
			EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper())
                .bucket(bucket).tenant(tenant);

            // Verify whether the parent directory exists or not
            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache()
                    .getObject(handle.getOId(), engineParams);
			// A parent object that does not resolve maps to NFS3ERR_STALE; other lookup errors go
			// through StatusHelper.convert.
			if (!fileObjectResult.isSuccess()) {
				_log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
				// TODO: Add Failed metrics
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new MKDIR3Response(Nfs3Status.NFS3ERR_STALE, null);
                } else {
                    return new MKDIR3Response(StatusHelper.convert(fileObjectResult.error()), null);
                }
            }
            FileObject dirObj = fileObjectResult.result();

			// The export-level check needs READ_WRITE; a client with only READ_ONLY gets
			// NFS3ERR_ROFS, so it sees a read-only file system, and anyone else gets
			// NFS3ERR_ACCES.
			if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_WRITE)) {
				if (checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
					// Return Error Read-only file system
					_log.error("ReadOnly access for {} on {}", new Object[] { client, handle.getOId() });
	                return new MKDIR3Response(Nfs3Status.NFS3ERR_ROFS, null);
				} else {
					_log.error("No {} access for {} on {}", new Object[] { AccessPrivilege.READ_WRITE, client, handle.getOId() });
	                return new MKDIR3Response(Nfs3Status.NFS3ERR_ACCES, null);
				}
			}

            // Get the pre-op directory attributes
            Result<FileObjectAttributes> preOpDirAttrResult = getCacheFactory()
                    .getObjectAttributeCache().getAttributes(dirObj.getId(), engineParams);
            if (!preOpDirAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", preOpDirAttrResult.error(),
                        dirObj.getId());
                return new MKDIR3Response(StatusHelper.convert(preOpDirAttrResult.error()), null);
            }
            FileObjectAttributes preOpDirAttr = preOpDirAttrResult.result();

            // Check if the dir is indeed a directory
            if (!preOpDirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new MKDIR3Response(Nfs3Status.NFS3ERR_NOTDIR, null);
            }
            // These pre-op attributes feed the POSIX check, the setgid test and the "before" half
            // of every WccData returned later, so they must be read before CreateDirectory changes
            // the parent.
            Nfs3FileAttributes preOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(preOpDirAttr, tenant);

            // Check POSIX write permissions
            if (PosixAclHelper.canCreateDirectory(preOpDirNfs3Attr, credential) == false) {
                _log.error("POSIX permissions wx on {} not present in acl {} for {}.",
                        new Object[] { dirObj.getId(), preOpDirNfs3Attr.getAcl(), credential.getUid() });
                return new MKDIR3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }

            // Set Mode
            SetAttr3 objAttr = request.getObjAttr();
            // The default mode is octal 0770, giving full access to owner and group and none to
            // others; a MODE field in the request's attributes replaces it.
            int mode = 0770 | 0010;;

            // Get the user and its first group
            String owner = credential.getUid();
            // Group defaults to the empty string and becomes whichever group the credential's
            // collection yields first; a caller with no groups keeps the empty string unless
            // setgid below supplies one.
            String group = "";
            Iterator<String> groupIterator = credential.getGroups().iterator();
            if (groupIterator.hasNext()) {
                String grp = groupIterator.next();
                group = grp;
            }
            // A requested mode overrides the default exactly as given; no umask or masking is
            // applied here.
            if (objAttr.getUpdateFields().contains(SetAttr3.SetAttrField.MODE)) {
                mode = objAttr.getMode();
            }

            // Check if setgid bit (0x400) is set on the parent directory
            if ((preOpDirNfs3Attr.getMode() & 0x400) != 0) {
                // 0x400 is the setgid bit (octal 02000). Example: a parent at mode 02775 has it,
                // so the new directory takes the parent's group name from its gid if the mapper
                // returns one, and mode 0770 becomes 02770 so setgid propagates; a parent at 0755
                // leaves group and mode untouched.
                String dirGroup = TenantUserGroupMapper.getInstance().getGroupnameById(tenant,
                        preOpDirNfs3Attr.getGid());
                if (dirGroup != null) {
                    group = dirGroup;
                }
                mode |= 0x400;
            }

            // Create the object to be passed on
            PosixACL posixACL = new PosixACL(owner, group, new Permissions(mode));
            // The POSIX owner/group/mode triple is converted to the blob Acl form, and that same
            // Acl is passed twice to CreateDirectory.
            Acl acl = AclHelper.convertToBlobAcl(posixACL);

            // Get the path of the parent directory
            String dirPath = null;
            // The parent's full path comes from the lookup cache; appending "/" and the name gives
            // the new directory's NfsPath, e.g. a parent path ending in /dir with name sub yields
            // .../dir/sub, from which the create's namespace, bucket and path are parsed.
            Result<String> dirPathResult = getCacheFactory().getLookupCache().getPath(dirObj.getId(),
                    engineParams);
            if (!dirPathResult.isSuccess()) {
                _log.error("{} Error in fetching path for parent dir oid:{}", dirPathResult.error(), dirObj.getId());
                return new MKDIR3Response(StatusHelper.convert(dirPathResult.error()), null);
            }
            dirPath = dirPathResult.result();
            NfsPath nfsPath = new NfsPath(dirPath + "/" + request.getName());
            // The create returns an error code instead of throwing; that code is not checked until
            // the post-op parent attributes are read, so a failed create can still report WccData.
            ObjectAccessException.Error ret = getClientAPIWrapper().CreateDirectory(nfsPath.getNamespace(),
                    nfsPath.getBucket(), nfsPath.getPath(), credential, acl, acl, false);

            // Get the modified directory attributes
            Result<FileObjectAttributes> postOpDirAttrResult = getCacheFactory()
                    .getObjectAttributeCache().getAttributes(dirObj.getId(), engineParams);
            // Post-op parent attributes are fetched even if the create failed; if this read fails,
            // the reply carries no WccData.
            if (!postOpDirAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", postOpDirAttrResult.error(),
                        dirObj.getId());
                return new MKDIR3Response(StatusHelper.convert(postOpDirAttrResult.error()), null);
            }
            FileObjectAttributes postOpDirAttr = postOpDirAttrResult.result();

            // Check if the dir is indeed a directory
            if (!postOpDirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new MKDIR3Response(Nfs3Status.NFS3ERR_NOTDIR, null);
            }

            Nfs3FileAttributes postOpDirNfs3Attr = Nfs3Utils.getNfs3Attributes(postOpDirAttr, tenant);
            // Create failure: the converted error is returned with the parent's pre-op and post-op
            // attributes.
            if (ret != ObjectAccessException.Error.ERROR_OK) {
                _log.error("Can't get attributes for dir : {} file path: {} error: {}",
                        new Object[] {
                        dirObj.getId(),
                        dirPath,
                        ret
                        });
                return new MKDIR3Response(StatusHelper.convert(ret), new WccData(
                    getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
            }

            // Fetch the created directory attributes
            Result<FileObjectAttributes> dirObjAttrResult = getCacheFactory()
                    .getObjectAttributeCache().getAttributesByPath(nfsPath.getCompletePath(), engineParams);
            // The new directory is found by its complete path rather than by id, since
            // CreateDirectory returns only an error code.
            if (!dirObjAttrResult.isSuccess()) {
                _log.error("{} getting the attributes of directory {}", dirObjAttrResult.error(),
                        nfsPath.getCompletePath());
                return new MKDIR3Response(StatusHelper.convert(dirObjAttrResult.error()),
                        new WccData(getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
            }
            // The new (parent id, name) to object id mapping is recorded in the lookup cache, the
            // same cache LOOKUP3Handler queries by parent id and name.
            FileObjectAttributes createdDirObjAttributes = dirObjAttrResult.result();

            // Add it in the cache
            getCacheFactory().getLookupCache().addHandle(dirObj.getId(), request.getName(),
                    createdDirObjAttributes.getOId(), engineParams);

            // Create the file handle to be returned
            fileHandle = new FileHandle(FileHandleHelper.getFileHandle(
                    createdDirObjAttributes.getOId(), handle.getContent()));

			// Success returns the handle built from the new object id and the parent handle's
			// content, the new directory's attributes, and the parent's WccData.
			return new MKDIR3Response(Nfs3Status.NFS3_OK, fileHandle,
	            Nfs3Utils.getNfs3Attributes(createdDirObjAttributes, tenant), new WccData(
                        getWccAttrFromNfsAttr(preOpDirNfs3Attr), postOpDirNfs3Attr));
		} catch (IOException e) {
            // IOException maps to NFS3ERR_IO and any other exception to NFS3ERR_SERVERFAULT; both
            // mark error_flag for the failed counter.
            _log.error("IOException in MKDIR for {}/{} : ", handle.getOId(), request.getName(), e);
            error_flag = true;
            return new MKDIR3Response(Nfs3Status.NFS3ERR_IO, null);
		} catch (Exception e) {
            _log.error("Exception in MKDIR for {}/{} : ", handle.getOId(), request.getName(), e);
            error_flag = true;
			return new MKDIR3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
		} finally {
		    // Runs for every return inside the try, stopping the latency timer once per call on
		    // those paths.
		    if (error_flag) {
		        hs.getFailed().increment();
		    }
            hs.getLatency().stop();
		}
	}

    /**
     * Builds an Acl owned by the caller's uid with one ACE granting that uid the "full_control"
     * permission.
     */
    private Acl createDummyAcl(Credential credential) {
        Acl ret = new Acl(credential.getUid());
        ret.addAce(credential.getUid(), AcePermission.fromValue("full_control"));
        return ret;
    }

}
