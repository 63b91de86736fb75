/*
 * Handles an NFSv3 COMMIT by asking the asynchronous write manager to flush a file range, then
 * returns before-and-after attributes. After checking that offset and count are not negative,
 * handle() resolves export, tenant, bucket and credential from the file handle, loads the object,
 * requires read-write export privilege, and records pre-operation attributes. It then commits the
 * range, invalidates the cached attributes, refetches the latest ones, and stores them back in the
 * cache as post-operation attributes. The reply is OK or NFS3ERR_IO depending on the commit
 * result, and successful paths carry the WRITE_COMMIT_VERF verifier.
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
import com.emc.storageos.nfs.common.nfs.AsyncWriteManager;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.nfs.NfsPath;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.COMMIT3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.COMMIT3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccData;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles NFS COMMIT. 
 */
public class COMMIT3Handler extends PROC3Handler {
	private static final Logger _log = LoggerFactory.getLogger(COMMIT3Handler.class);
	/**
	 * Static, so every instance of this handler commits through the single AsyncWriteManager
	 * instance returned by getInstance.
	 */
	private static final AsyncWriteManager _asyncWriteManager = AsyncWriteManager.getInstance();
	/**
	 * Label passed to initializeStats so this handler's counters are registered under their own
	 * type.
	 */
	private static final String handler_type = "commit";
	
	public COMMIT3Handler(final CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
		super(cacheFactory,ugMapper);
		hs = super.initializeStats(sc, handler_type);
	}
	
	@Override
	public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {

		// Set only in the catch block, so failed is counted for exceptions, not for the
		// status-code returns.
		boolean error_flag = false;		
		hs.getLatency().start();
		hs.getTotal().increment();

		COMMIT3Request request = (COMMIT3Request) nfsRequest;
		long offset = request.getOffset();
		// Count is an int while offset is a long. Both are rejected below if negative.
		int requestedWriteSize = request.getCount();
		FileHandle handle = request.getHandle();
		
		if (_log.isDebugEnabled()) {
			_log.debug("NFS COMMIT fileId: {} offset: {} requestedWriteSize: {}", new Object[]{handle.getOId(), offset, requestedWriteSize});
		}
		
		// Check for bad inputs
		if (offset < 0 || requestedWriteSize < 0) {
            _log.error("Invalid request parameters offset: {} writeSize: {} for {}", new Object[]{offset, requestedWriteSize, handle.getOId()});
            // This return sits before the try, so its finally does not run. The timer is stopped
            // here by hand, and the failed counter is not incremented.
            hs.getLatency().stop();
            return new COMMIT3Response(Nfs3Status.NFS3ERR_INVAL, null);
        }

		try {
			
			// The export id is read from the handle content and selects the export path and the
			// credential mapping.
			String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());
			String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
			
			NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));	
			String tenant = nfsExportPath.getNamespace();
			String bucket = nfsExportPath.getBucket();
			
			// Get the user credential.
			Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
			
			EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper())
					.bucket(bucket).tenant(tenant);


			// Get the object from the file handle
			Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(handle.getOId(), engineParams);
			if (!fileObjectResult.isSuccess()) {
				_log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
				// A not-found object maps to NFS3ERR_STALE so the client treats its handle as
				// invalid. Other errors go through StatusHelper.convert.
				if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new COMMIT3Response(Nfs3Status.NFS3ERR_STALE, null);
                } else {
                    return new COMMIT3Response(StatusHelper.convert(fileObjectResult.error()), null);
                }
			}
			FileObject commitObject = fileObjectResult.result();
			
			// Check for ACL access privilege.
			if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_WRITE)) {
				_log.error("No {} access for {} on {}", new Object[]{AccessPrivilege.READ_WRITE, client, handle.getOId()});
				return new COMMIT3Response(Nfs3Status.NFS3ERR_ACCES, null);
			}

			// Get the object attributes from the engine to create pre and post objects 
			Result<FileObjectAttributes> preOpObjAttrResult = 
					getCacheFactory().getObjectAttributeCache().getAttributes(commitObject.getId(), engineParams);
			// Pre-operation attributes are read from the cache before the commit, so the reply's
			// WCC data shows the state before the flush.
			if (!preOpObjAttrResult.isSuccess()) {
				_log.error("{} while getting attributes for {}", preOpObjAttrResult.error(), commitObject.getId());
				return new COMMIT3Response(StatusHelper.convert(preOpObjAttrResult.error()), null);
			}
			
			FileObjectAttributes preOpObjAttributes = preOpObjAttrResult.result();
			Nfs3FileAttributes preOpObjNfs3Attributes = Nfs3Utils.getNfs3Attributes(preOpObjAttributes, tenant);
						
			if (_log.isDebugEnabled()) {
			    // The extra path lookup runs only when debug logging is on, so normal requests do
			    // not pay for it.
			    _log.debug("Trying to commit file: {} offset:length {}", 
					getCacheFactory().getLookupCache().getPath(commitObject.getId(), engineParams), 
					offset + ":" + requestedWriteSize);
		    }
			
		    // Flush to disk the writes for the file 
			boolean commitSuccess = _asyncWriteManager.commit(commitObject.getId(), 
					FileHandleHelper.getMountIdFromFileHandle(handle.getContent()), credential, offset, requestedWriteSize);

			// Invalidate the attributes since they would have changed
			CacheFactory.getInstance().getObjectAttributeCache().invalidateCache(commitObject.getId());
			// Invalidating first forces the refetch below to go to the engine instead of returning
			// pre-commit cached attributes.
			_log.debug("Invalidated attributes for {} ", commitObject.getId());
			
			// Get the attributes of the file again as post attributes.
			FileObjectAttributes postOpObjAttributes = null;
			// This runs whether or not the commit succeeded, so even the NFS3ERR_IO reply carries
			// fresh post-operation attributes.
			Result<FileObjectAttributes> postOpObjAttributesResult =
			    FileHelper.getLatestFileObjectAttributes(commitObject.getId(), engineParams);
			// If the refetch fails, the reply has pre-operation attributes only, with null
			// post-operation attributes, and the cache stays invalidated.
			if (postOpObjAttributesResult.error() != ObjectAccessException.Error.ERROR_OK) {
				_log.error("{} fetching attributes for {}", postOpObjAttributesResult.error(), commitObject.getId());
	            return new COMMIT3Response(StatusHelper.convert(postOpObjAttributesResult.error()),
	                    new WccData(getWccAttrFromNfsAttr(preOpObjNfs3Attributes), null), Nfs3Constant.WRITE_COMMIT_VERF);
	        }
			
			postOpObjAttributes = postOpObjAttributesResult.result();			
			Nfs3FileAttributes postOpObjNfs3Attributes = Nfs3Utils.getNfs3Attributes(postOpObjAttributes, tenant);

			// Put the attributes into the cache. 
			getCacheFactory().getObjectAttributeCache().putAttributes(commitObject.getId(), postOpObjAttributes);
			_log.info("Retrieved attributes for : {} Attributes : {}", commitObject.getId(), postOpObjAttributes);
						
			// Return success if the commit succeeded.
			if (commitSuccess) {
				return new COMMIT3Response(Nfs3Status.NFS3_OK, new WccData(getWccAttrFromNfsAttr(preOpObjNfs3Attributes), postOpObjNfs3Attributes), 
						Nfs3Constant.WRITE_COMMIT_VERF);
			} else {
				_log.error("COMMIT failed for {} offset: {} requestedWriteSize: {}", new Object[]{handle.getOId(), offset, requestedWriteSize});
				return new COMMIT3Response(Nfs3Status.NFS3ERR_IO, new WccData(getWccAttrFromNfsAttr(preOpObjNfs3Attributes), postOpObjNfs3Attributes), 
						Nfs3Constant.WRITE_COMMIT_VERF);
			}

		} catch (Exception e) {
			_log.error("Exception in COMMIT for {} : ", handle.getOId(), e);
			error_flag = true;
			// Unexpected exceptions here report NFS3ERR_SERVERFAULT with no WCC data, where the
			// ACCESS handler reports NFS3ERR_IO.
			return new COMMIT3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);

		} finally {
			// Stops the timer for every path inside the try, including the early status-code
			// returns.
			hs.getLatency().stop();
			if (error_flag) {
				hs.getFailed().increment();
			}
		}
	}
	
}
