/*
 * Handles an NFSv3 RENAME request by moving one named entry from a source directory to a
 * destination directory, both given as file handles. The source directory handle's export decides
 * the tenant, bucket and user credential. Both directories and their paths are resolved through
 * the lookup cache, then export access, pre-operation directory attributes, the source and any
 * existing target entry, and POSIX remove and create permissions are checked before the engine
 * rename runs with overwrite enabled. Afterwards both directories' attributes and lookup entries
 * are invalidated, and fresh post-operation attributes are read so the reply carries before and
 * after (wcc) data. Per-handler statistics time every call and count only calls that end in an
 * exception as failed.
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
import com.emc.storageos.nfs.common.nfs.nfs3.request.RENAME3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.RENAME3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccData;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps its statistics in the inherited hs field, set up once in the constructor and shared by all
 * requests this handler serves.
 */
public class RENAME3Handler extends PROC3Handler {
	private static final Logger _log = 
            LoggerFactory.getLogger(RENAME3Handler.class);
	/**
	 * Label passed to initializeStats, so the rename counters are kept apart from those of other
	 * handlers.
	 */
	private static final String handler_type = "rename";
	
	public RENAME3Handler(CacheFactory cacheFactory, 
			TenantUserGroupMapper ugMapper,
			StatisticClient sc) {
		super(cacheFactory, ugMapper);
		// hs must be set here because handle uses it on its first line, before any other check.
		hs = super.initializeStats(sc, handler_type);
	}

	/**
	 * Returns a status and, when both directories' attributes are known, wcc data for each. Errors
	 * reported by the engine or the caches become statuses through StatusHelper.convert or fixed
	 * codes. An IOException becomes NFS3ERR_IO and any other exception becomes
	 * NFS3ERR_SERVERFAULT.
	 */
	@Override
	public NFS3Response handle(RequestWithHandle nfsRequest,
			SecurityHandler securityHandler, InetAddress client) {
		// Only the two catch blocks set this flag, so a request that returns an error status
		// normally still does not count as failed.
		boolean error_flag = false;
		
		// Latency starts before any check, so every exit must stop it: the early return below
		// stops it itself and the finally block covers all other returns.
		hs.getLatency().start();
		hs.getTotal().increment();
		
		RENAME3Request request = (RENAME3Request) nfsRequest;
		FileHandle fromDirHandle = request.getFromDirHandle();
		FileHandle toDirHandle = request.getToDirHandle();
		
		// Strips only one leading slash, so "/a.txt" becomes "a.txt" while "//a.txt" becomes
		// "/a.txt".
		String fromFilename = (request.getFromName().startsWith("/")) ? request.getFromName().substring(1) : request.getFromName();
        String toFilename = (request.getToName().startsWith("/")) ? request.getToName().substring(1) : request.getToName();
        
        // This check runs before the try, so the finally block does not apply and the latency
        // timer is stopped by hand. Only the target name is limited, because the source name
        // already exists.
        if (toFilename.length() > Nfs3Constant.MAX_FILENAME_LENGTH) { 
            _log.error("Target filename {} greater than {}", toFilename, Nfs3Constant.MAX_FILENAME_LENGTH);
            hs.getLatency().stop();
            return new RENAME3Response(Nfs3Status.NFS3ERR_NAMETOOLONG,null,null);
		}
		
        try {
        	// A bad source name is only logged, so entries that already carry such names can still
        	// be renamed to a valid one.
        	if (Nfs3Utils.isInvalidFileName(fromFilename)) {
            	/*
            	 * An existing entry with an invalid name is still allowed to be renamed.
            	 */
                _log.warn("Invalid filename found in system: Rename allowed to proceed");
            }

            if (Nfs3Utils.isInvalidFileName(toFilename)) {
                return new RENAME3Response(Nfs3Status.NFS3ERR_ACCES,null,null);
            }
            
			// The export id, and with it the tenant, bucket and credential, comes from the source
			// directory handle only. The destination handle's export is not read.
			String exportId = FileHandleHelper.getExportIdFromFileHandle(fromDirHandle.getContent());
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();
            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
        	EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper())
        										.bucket(bucket)
												.tenant(tenant);
            
        	// A source directory that no longer exists is reported as a stale handle rather than
        	// NFS3ERR_NOENT. Any other lookup error is converted as is.
        	Result<FileObject> dirObjResult = getCacheFactory().getLookupCache().getObject(fromDirHandle.getOId(), engineParams);
        	if (!dirObjResult.isSuccess()) {
                //Return back stale on source directory check failure instead of error_noent        	    
        	    _log.warn("Unable to get handle {} due to {}", fromDirHandle, dirObjResult.error());
        	    if (dirObjResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
        	        return new RENAME3Response(Nfs3Status.NFS3ERR_STALE, null, null);
        	    } else {
                    return new RENAME3Response(StatusHelper.convert(dirObjResult.error()),null,null);
        	    }
        	}
            FileObject fromDirObj = dirObjResult.result();
            
            // The result variable is reused for the destination directory, which follows the same
            // stale-or-convert rule.
            dirObjResult = getCacheFactory().getLookupCache().getObject(toDirHandle.getOId(), engineParams);
            if (!dirObjResult.isSuccess()) {
                //Return back stale on destination directory check failure instead of error_noent            
                _log.warn("Unable to get handle {} due to {}", toDirHandle, dirObjResult.error());
                if (dirObjResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new RENAME3Response(Nfs3Status.NFS3ERR_STALE, null, null);
                } else {
                    return new RENAME3Response(StatusHelper.convert(dirObjResult.error()),null,null);
                }
            }
            FileObject toDirObj = dirObjResult.result();

            String fromDirPath = null;
            // The source directory's path is needed to build the full source path and to tell
            // whether the entry changes directory.
            Result<String> fromDirPathResult = getCacheFactory().getLookupCache().getPath(fromDirHandle.getOId(), engineParams);
            if (!fromDirPathResult.isSuccess()) {
                _log.error("{} Error in fetching path for parent dir oid:{}",fromDirPathResult.error(),fromDirHandle.getOId());
                return new RENAME3Response(StatusHelper.convert(fromDirPathResult.error()), null ,null);
            }
            else {
                fromDirPath = fromDirPathResult.result();
            }
            
            // When read-write access is denied but read-only access is granted, the reply is
            // NFS3ERR_ROFS. Otherwise it is NFS3ERR_ACCES.
            if (!checkAccessPrivilege(fromDirHandle, client, AccessPrivilege.READ_WRITE)) {
                if (checkAccessPrivilege(fromDirHandle, client, AccessPrivilege.READ_ONLY)) {
                    _log.error("ReadOnly access for {} on {}", client, fromDirHandle.getOId());
                    return new RENAME3Response(Nfs3Status.NFS3ERR_ROFS, null, null);
                }
                _log.error("No {} access for {} on {}", AccessPrivilege.READ_WRITE, client, fromDirHandle.getOId());
                return new RENAME3Response(Nfs3Status.NFS3ERR_ACCES, null, null);
            }
            
            String toDirPath = null;
            // Unlike the source, a failed path lookup for the destination always answers stale and
            // drops the destination's cached attributes through the CacheFactory singleton.
            Result<String> toDirPathResult = getCacheFactory().getLookupCache().getPath(toDirHandle.getOId(), engineParams);
            if (!toDirPathResult.isSuccess()) {
                _log.error("{} Error in fetching path for parent dir oid:{}",toDirPathResult.error(),toDirHandle.getOId());
                CacheFactory.getInstance().getObjectAttributeCache().invalidateCache(toDirHandle.getOId());
                return new RENAME3Response(Nfs3Status.NFS3ERR_STALE, null, null);
            }
            else {
                toDirPath = toDirPathResult.result();
            }
            /*
             * If it is moved to different path, re-verify permissions on the path.
             */
            if (!toDirPath.equals(fromDirPath) && !checkAccessPrivilege(toDirHandle, client, AccessPrivilege.READ_WRITE)) {
                // When both paths are equal, the source directory's privilege check above already
                // covers the destination, so this check is skipped.
                return new RENAME3Response(Nfs3Status.NFS3ERR_ACCES, null, null);
            }

            // Pre-operation attributes are read before anything changes. The source directory's
            // attributes also feed the POSIX remove check below.
            Result<FileObjectAttributes> fromDirPreOpAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(fromDirObj.getId(), engineParams);
            if (!fromDirPreOpAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", fromDirPreOpAttrResult.error(), fromDirObj.getId());
                return new RENAME3Response(StatusHelper.convert(fromDirPreOpAttrResult.error()), null, null);
            }
            
            FileObjectAttributes fromDirPreOpAttr =  fromDirPreOpAttrResult.result();           
            Nfs3FileAttributes fromDirPreOpNfs3Attr = Nfs3Utils.getNfs3Attributes(fromDirPreOpAttr, tenant);

            
            Result<FileObjectAttributes> toDirPreOpAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(toDirObj.getId(), engineParams);
            if (!toDirPreOpAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", toDirPreOpAttrResult.error(), toDirObj.getId());
                return new RENAME3Response(StatusHelper.convert(toDirPreOpAttrResult.error()), null, null);
            }
            
            FileObjectAttributes toDirPreOpAttr =  toDirPreOpAttrResult.result();
            Nfs3FileAttributes toDirPreOpNfs3Attr = Nfs3Utils.getNfs3Attributes(toDirPreOpAttr, tenant);

            // The source entry must exist; if it is not found the reply is NFS3ERR_NOENT.
            Result<FileObject> fromFileObjResult = getCacheFactory().getLookupCache().getChildInParent(fromDirObj.getId(), fromFilename, engineParams);
            if (!fromFileObjResult.isSuccess()) {
                _log.warn("Unable to get file {} handle {} due to {}", fromFilename, fromDirHandle, fromFileObjResult.error());
                if (fromFileObjResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new RENAME3Response(Nfs3Status.NFS3ERR_NOENT,null,null);
                } else {
                    return new RENAME3Response(StatusHelper.convert(fromFileObjResult.error()),null,null);
                }
            }
            
            FileObject fromFileObj = fromFileObjResult.result();
            
            FileObject toFileObj;
            // A missing target is the normal case and leaves toFileObj null. An existing target
            // will be overwritten and its handle dropped later. Any other lookup error ends the
            // request.
            Result<FileObject> toFileObjResult = getCacheFactory().getLookupCache().getChildInParent(toDirObj.getId(), toFilename, engineParams);
            if (!toFileObjResult.isSuccess()) {
                _log.warn("Unable to get file {} handle {} due to {}", toFilename, toDirHandle, toFileObjResult.error());
                if (toFileObjResult.error() != ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new RENAME3Response(StatusHelper.convert(toFileObjResult.error()), null, null);
                } else {
                    toFileObj = null;
                }
            } else {
                toFileObj = toFileObjResult.result();
            }

            // Paths are joined with "/": a directory "/b/d" and name "x" give "/b/d/x".
            String fromCompletePath = fromDirPath + "/" + fromFilename;
            String toCompletePath = toDirPath + "/" + toFilename;
            
            Path fromPath = Paths.get(fromCompletePath);
            Path toPath = Paths.get(toCompletePath);
            // Path.startsWith compares whole name elements. Moving "/b/d/x" to "/b/d/x/y" is
            // rejected, "/b/d/xy" is not, and renaming an entry onto its own path also matches and
            // returns NFS3ERR_INVAL. The pre-operation attributes stand in for the after values
            // because nothing has changed yet.
            if (toPath.startsWith(fromPath)) {
                _log.error("Error moving recursive subdirectory {} to {}", fromPath, toPath);
                return new RENAME3Response(Nfs3Status.NFS3ERR_INVAL, new WccData(getWccAttrFromNfsAttr(fromDirPreOpNfs3Attr), fromDirPreOpNfs3Attr), new WccData(getWccAttrFromNfsAttr(toDirPreOpNfs3Attr), toDirPreOpNfs3Attr));
            }
            
            // The engine rename takes its namespace and bucket from the source path only, and both
            // paths' path parts.
            NfsPath nfsFromPath = new NfsPath(fromCompletePath);
            NfsPath nfsToPath = new NfsPath(toCompletePath);
            
            Result<FileObjectAttributes> fromFileObjAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(fromFileObj.getId(), engineParams);
            if (!fromFileObjAttrResult.isSuccess()) {
                _log.error("{} getting attributes for ({},{}).", fromFileObjAttrResult.error(), fromFileObj.getId());
                return new RENAME3Response(StatusHelper.convert(fromFileObjAttrResult.error()), null, null);
            }
            FileObjectAttributes fromFileObjAttr = fromFileObjAttrResult.result();

            Nfs3FileAttributes fromFileObjNfs3Attr = Nfs3Utils.getNfs3Attributes(fromFileObjAttr, tenant);
            // The caller must be allowed to remove the source entry from its parent. Any non-OK
            // status is returned unchanged.
            Nfs3Status nfs3Status = PosixAclHelper.canRemove(fromFileObjNfs3Attr, fromDirPreOpNfs3Attr, tenant, credential);
            if (nfs3Status != Nfs3Status.NFS3_OK) {
                _log.error("POSIX delete failed for oid:{} with parent acl {} for {}.", fromFileObj.getId(), fromDirPreOpNfs3Attr.getAcl(), credential.getUid());
                return new RENAME3Response(nfs3Status, null, null);
            }

            // Creating in the destination is checked with the directory-create rule, whether the
            // source is a file or a directory.
            if (!PosixAclHelper.canCreateDirectory(toDirPreOpNfs3Attr, credential)) {
                _log.error("POSIX creation failed in directory oid:{} with parent acl {} for {}.", toDirObj.getId(), toDirPreOpNfs3Attr.getAcl(), credential.getUid());
                return new RENAME3Response(Nfs3Status.NFS3ERR_ACCES, null, null);
            }
            
            /*
             * For NFS we pass fileoverwrite = true.
             */
            ObjectAccessException.Error error = getClientAPIWrapper().Rename(nfsFromPath.getNamespace(), nfsFromPath.getBucket(), nfsFromPath.getPath(), nfsToPath.getPath(), credential, true);
            
            // The caches are cleared before the rename error is examined, so they are dropped even
            // when the rename failed.
            getCacheFactory().getObjectAttributeCache().invalidateCache(fromDirObj.getId());
            getCacheFactory().getObjectAttributeCache().invalidateCache(toDirObj.getId());
            
            // Both the old name and any overwritten target name are removed from the lookup cache,
            // so later lookups reach the engine.
            getCacheFactory().getLookupCache().removeHandle(fromDirObj.getId(), fromFilename, fromFileObj.getId(), credential);
            if(toFileObj != null) {
                getCacheFactory().getLookupCache().removeHandle(toDirObj.getId(), toFilename, toFileObj.getId(), credential);
            }
            
            // BypassCache makes the post-operation attributes come from the engine, not from
            // entries cached before the rename.
            Result<FileObjectAttributes> fromDirPostOpAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(fromDirObj.getId(), engineParams.callPolicy(EngineParams.CallPolicy.BypassCache));
            if (!fromDirPostOpAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", fromDirPostOpAttrResult.error(), fromDirObj.getId());
                return new RENAME3Response(StatusHelper.convert(fromDirPostOpAttrResult.error()), null, null);
            }
            
            FileObjectAttributes fromDirPostOpAttr =  fromDirPostOpAttrResult.result();
            Nfs3FileAttributes fromDirPostOpNfs3Attr = Nfs3Utils.getNfs3Attributes(fromDirPostOpAttr, tenant);
                
            Result<FileObjectAttributes> toDirPostOpAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(toDirObj.getId(), engineParams.callPolicy(EngineParams.CallPolicy.BypassCache));
            if (!toDirPostOpAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", toDirPostOpAttrResult.error(), toDirObj.getId());
                return new RENAME3Response(StatusHelper.convert(toDirPostOpAttrResult.error()), null, null);
            }
            
            FileObjectAttributes toDirPostOpAttr =  toDirPostOpAttrResult.result();
            Nfs3FileAttributes toDirPostOpNfs3Attr = Nfs3Utils.getNfs3Attributes(toDirPostOpAttr, tenant);
            
            // A failed rename still returns both directories' before and after attributes along
            // with the converted error.
            if (error != ObjectAccessException.Error.ERROR_OK) {
                _log.error("Error during rename call for file {} to {}: {}", nfsFromPath.toString(), nfsToPath.toString(), error);
                return new RENAME3Response(StatusHelper.convert(error) , new WccData(getWccAttrFromNfsAttr(fromDirPreOpNfs3Attr), fromDirPostOpNfs3Attr), new WccData(getWccAttrFromNfsAttr(toDirPreOpNfs3Attr), toDirPostOpNfs3Attr));
            }

            // On success the reply pairs each directory's pre-operation wcc attributes with its
            // fresh post-operation attributes.
            return new RENAME3Response(Nfs3Status.NFS3_OK, new WccData(getWccAttrFromNfsAttr(fromDirPreOpNfs3Attr), fromDirPostOpNfs3Attr), new WccData(getWccAttrFromNfsAttr(toDirPreOpNfs3Attr), toDirPostOpNfs3Attr));
        } catch (IOException e) {
            // IOException is caught before the general handler so that it maps to NFS3ERR_IO
            // instead of a server fault.
            _log.error("IOException in RENAME for {}/{} to {}/{} : ", fromDirHandle.getOId(), fromFilename, toDirHandle, toFilename, e);
            error_flag = true;
            return new RENAME3Response(Nfs3Status.NFS3ERR_IO, null, null);
        } catch (Exception e) {
        	_log.error("Exception in RENAME for {}/{} to {}/{} : ", fromDirHandle.getOId(), fromFilename, toDirHandle, toFilename, e);
        	error_flag = true;
            return new RENAME3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null, null);
        } finally {
			// Runs for every return inside the try, counting only caught exceptions as failures
			// while always stopping the latency timer.
			if (error_flag) {
				hs.getFailed().increment();
			}
			hs.getLatency().stop();
		}
	}
}
