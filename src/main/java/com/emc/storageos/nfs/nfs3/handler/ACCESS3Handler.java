/*
 * Answers an NFSv3 ACCESS request by reporting which of the requested access bits the caller's
 * credential actually holds on the object named by a file handle. handle() resolves the export
 * from the handle, builds engine parameters from tenant, bucket and credential, loads the object
 * through the lookup cache, and checks export-level read-only privilege. It then fetches the
 * object's attributes and tests each requested bit against POSIX permission helpers. Lookup and
 * attribute errors map to NFS status codes, any exception becomes NFS3ERR_IO, and the whole call
 * is timed.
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
import com.emc.storageos.nfs.common.nfs.nfs3.request.ACCESS3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.ACCESS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles NFS ACCESS command. 
 */
public class ACCESS3Handler extends PROC3Handler {
	private static final Logger _log = LoggerFactory.getLogger(ACCESS3Handler.class);
	/**
	 * Label passed to initializeStats so this handler's counters are registered under their own
	 * type.
	 */
	private static final String handler_type = "access";
	
	public ACCESS3Handler(final CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
		super(cacheFactory, ugMapper);
		hs = super.initializeStats(sc, handler_type);
	}
	
	/**
	 * Order matters: locate the object, check export privilege, load attributes, then grant bits.
	 * Each failing step returns at once with null attributes.
	 */
	@Override
	public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {

		// Set only in the catch block, so the failed counter in finally counts exceptions, not the
		// early error returns below.
		boolean error_flag = false;		
		// Timing and the total count start before any work, so every request is counted, including
		// those that fail early.
		hs.getLatency().start();
		hs.getTotal().increment();
		
		ACCESS3Request request = (ACCESS3Request) nfsRequest;
		FileHandle handle = request.getHandle();
		
		if (_log.isDebugEnabled()) {
			_log.debug("Processing ACCESS for handle: {}", handle);
		}
		
		try {
			// The export id is carried inside the raw handle bytes, and it selects the export path
			// and credential mapping used below.
			String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());
			String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);

			NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));	
			// The path's namespace serves as the tenant, and the same tenant is later passed to
			// getNfs3Attributes.
			String tenant  = nfsExportPath.getNamespace();
			String bucket  = nfsExportPath.getBucket();
			
			// Get the user credential.
			Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
			
			EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper())
					.bucket(bucket).tenant(tenant);

			// Get the object from the file handle (file/dir)
			Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(handle.getOId(), engineParams);
			// A not-found object maps to NFS3ERR_STALE, which tells the client its handle no
			// longer refers to anything. Every other error goes through StatusHelper.convert.
			if (!fileObjectResult.isSuccess()) {
				_log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
				if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new ACCESS3Response(Nfs3Status.NFS3ERR_STALE, null);
                } else {
                    return new ACCESS3Response(StatusHelper.convert(fileObjectResult.error()), null);
                }
			}
			FileObject accessObject = fileObjectResult.result();

			// Check for ACL access privilege.
			if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
				_log.error("No {} access for {} on {}", new Object[]{AccessPrivilege.READ_ONLY, client, handle.getOId()});
				return new ACCESS3Response(Nfs3Status.NFS3ERR_ACCES, null);
			}

			// Get the object attributes from the engine to identify object type
			Result<FileObjectAttributes> accessObjAttrResult =
					getCacheFactory().getObjectAttributeCache().getAttributes(accessObject.getId(), engineParams);
			if (!accessObjAttrResult.isSuccess()) {
				_log.error("{} while getting attributes for {}", accessObjAttrResult.error(), accessObject.getId());
				return new ACCESS3Response(StatusHelper.convert(accessObjAttrResult.error()), null);
			}
			
			FileObjectAttributes accessObjAttributes = accessObjAttrResult.result();

			// Check the mode bits to compute the result. 
			int requestMode = request.getMode();
			// Starts empty, and a bit is set only when it was both requested and granted, so the
			// reply is always a subset of requestMode.
			int access = 0;
			Nfs3FileAttributes nfs3FileAttributes = Nfs3Utils.getNfs3Attributes(accessObjAttributes, tenant);
			
			// READ mode 
			if ((requestMode & 0x1) == 0x1) {
				// Each bit is tested against the NFS-form attributes, meaning the mode and owner
				// as getNfs3Attributes derived them for this tenant.
				if (PosixAclHelper.canReadFile(nfs3FileAttributes, credential)) {
					access = access | 0x1;
				}
			}
			
			// MODIFY mode  
			if ((requestMode & 0x4) == 0x4) {
				if (PosixAclHelper.canWriteFile(nfs3FileAttributes, credential)) {
					access = access | 0x4;
				}
			}
			
			// EXTEND mode
			if ((requestMode & 0x8) == 0x8) {
				// EXTEND uses the same write check as MODIFY, so the two bits are always granted
				// or refused together.
				if (PosixAclHelper.canWriteFile(nfs3FileAttributes, credential)) {
					access = access | 0x8;
				}				
			}
						
			// LOOKUP and DELETE are only considered for directories, and EXECUTE only for regular
			// files. Any other type can receive only the READ, MODIFY and EXTEND bits.
			if (nfs3FileAttributes.getType() == NfsFileType.NFSDIR) {
				
				// LOOKUP mode
				if ((requestMode & 0x2) == 0x2) {
					// Looking up names in a directory needs execute permission on that directory.
					if (PosixAclHelper.canExecute(nfs3FileAttributes, credential)) {
						access = access | 0x2;
					}
				}
				
				// DELETE mode
				if ((requestMode & 0x10) == 0x10) {
					// Deleting entries needs write permission on the directory.
					if (PosixAclHelper.canWriteFile(nfs3FileAttributes, credential)) {
						access = access | 0x10;
					}
				}
			} else if (nfs3FileAttributes.getType() == NfsFileType.NFSREG) {
				// EXECUTE mode
				if ((requestMode & 0x20) == 0x20) {
					if (PosixAclHelper.canExecute(nfs3FileAttributes, credential)) {
						access = access | 0x20;
					}
				}
			}
						
			// Example: a request of 0x3F on a regular file the caller can read and write but not
			// execute gives 0x1|0x4|0x8 = 0xD. The LOOKUP and DELETE bits are dropped because the
			// object is not a directory.
			return new ACCESS3Response(Nfs3Status.NFS3_OK, nfs3FileAttributes, access);

		} catch (Exception e) {
			_log.error("Exception in ACCESS for {} : ", handle.getOId(), e);
			error_flag = true;
			return new ACCESS3Response(Nfs3Status.NFS3ERR_IO, null);
			
		} finally {
			// Runs on every exit path, so latency is stopped even after early returns.
			if (error_flag) {
				hs.getFailed().increment();
			}
			hs.getLatency().stop();
		}
	}
}
