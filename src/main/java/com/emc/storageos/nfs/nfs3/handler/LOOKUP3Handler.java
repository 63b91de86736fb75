/*
 * Serves an NFSv3 LOOKUP: given a directory handle and a name, it returns a handle and attributes
 * for the named child, plus the directory's attributes. The handle's content yields the export id,
 * which maps to an export path. That path's namespace and bucket, together with the caller's
 * credential, form the EngineParams used for every cache read. The directory object and its
 * attributes come from the lookup and attribute caches, and export-level and POSIX execute
 * permissions are checked before the child is resolved by name. Latency, totals and failures are
 * recorded through the inherited statistics holder hs.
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
import com.emc.storageos.nfs.common.nfs.nfs3.request.LOOKUP3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.LOOKUP3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LOOKUP Request Handler 
 */
public class LOOKUP3Handler extends PROC3Handler {
	private static final Logger _log = LoggerFactory.getLogger(LOOKUP3Handler.class);
	
	private static final String handler_type = "lookup";

	/**
	 * Registers this handler's statistics under the "lookup" type; hs must be set here because
	 * handle() starts and stops its latency timer on every call.
	 */
	public LOOKUP3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
		super(cacheFactory, ugMapper);
	    this.hs = super.initializeStats(sc, handler_type);
	}

	@Override
	public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {
	    // Set only in the two catch blocks, so the failed counter counts exceptions, not
	    // protocol-level error replies such as STALE or ACCES.
	    boolean error_flag = false; // if we got 'internal' error (used for statistics).
		// Update the latency before anything
		hs.getLatency().start();
		hs.getTotal().increment();
		
		LOOKUP3Request request = (LOOKUP3Request) nfsRequest;
		FileHandle dirHandle = request.getHandle();
        String fileName = request.getName();
		// Checked before the try block, so an overlong name is rejected without any export or
		// cache work; the explicit latency stop is needed because the finally clause does not
		// cover this return.
		if (fileName.length() > Nfs3Constant.MAX_FILENAME_LENGTH) {
            _log.error("LOOKUP call Filename: {} greater than {}", fileName,
                    Nfs3Constant.MAX_FILENAME_LENGTH);
            hs.getLatency().stop();
            return new LOOKUP3Response(Nfs3Status.NFS3ERR_NAMETOOLONG, null);
        }
        
        if (_log.isDebugEnabled()) {
            _log.debug("LOOKUP dir handle: {} name: {}", dirHandle.getOId(), fileName);
        }

		try {
            // Extract the export id from the handle content.            
            String exportId = FileHandleHelper.getExportIdFromFileHandle(dirHandle.getContent());

            // Lookup the export id in ExportService to get the export path
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);

            // Tenant and bucket are used to do many operations in the below.
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
			// Namespace and bucket come from the export path, not from the request, so each cache
			// read below is issued against the bucket of the export encoded in the handle.
			String tenant = nfsExportPath.getNamespace();
			String bucket = nfsExportPath.getBucket();
			
			// The credential depends on the security handler, the export and the client address;
			// it is used both for engine access and for the POSIX permission check further down.
			Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
           
			// Create the parameters for object access
			EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper())
                .bucket(bucket).tenant(tenant);

            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache()
                    .getObject(dirHandle.getOId(), engineParams);
			
			// A directory object that does not resolve maps to NFS3ERR_STALE, since the client
			// holds a handle for it; other errors go through StatusHelper.convert.
			if (!fileObjectResult.isSuccess()) {
				_log.warn("Unable to get handle {} due to {}", dirHandle, fileObjectResult.error());
				// TODO: Add Failed metrics
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    return new LOOKUP3Response(Nfs3Status.NFS3ERR_STALE, null);
                } else {
                    return new LOOKUP3Response(StatusHelper.convert(fileObjectResult.error()), null);
                }
            }
            FileObject dirObj = fileObjectResult.result();

			// Export-level check: LOOKUP only reads, so READ_ONLY suffices; it runs after the
			// directory object resolves, so a stale handle reports STALE before ACCES.
			if (!checkAccessPrivilege(dirHandle, client, AccessPrivilege.READ_ONLY)) {
				_log.error("No {} access for {} on {}", new Object[] { AccessPrivilege.READ_ONLY, client, dirHandle.getOId() });
                return new LOOKUP3Response(Nfs3Status.NFS3ERR_ACCES, null);
			}

            // Get the post-op directory attributes.
            Result<FileObjectAttributes> postOpDirAttrResult = getCacheFactory().getObjectAttributeCache()
                    .getAttributes(dirObj.getId(), engineParams);
            if (!postOpDirAttrResult.isSuccess()) {
                _log.error("{} fetching attributes for {}", postOpDirAttrResult.error(), dirObj.getId());
                return new LOOKUP3Response(StatusHelper.convert(postOpDirAttrResult.error()), null);
            }
            FileObjectAttributes postOpDirAttr = postOpDirAttrResult.result();

            // Check if the dir is indeed a directory
            if (!postOpDirAttr.isDirectory()) {
                _log.error("{} is not a directory.", dirObj.getId());
                return new LOOKUP3Response(Nfs3Status.NFS3ERR_NOTDIR, null);
            }

            // Converted once: the result feeds the POSIX execute check and is returned as the
            // directory attributes in the successful reply.
            Nfs3FileAttributes dirObjNfsAttr = Nfs3Utils.getNfs3Attributes(postOpDirAttr, tenant);

            // Check POSIX execute permission
            if (PosixAclHelper.canExecute(dirObjNfsAttr, credential) == false) {
                // Resolving a name inside a directory needs execute (search) permission on it,
                // checked against the converted attributes and the caller's credential.
                _log.error("POSIX permission x on {} not present in acl {} for {}.",
                        new Object[] { dirObj.getId(), dirObjNfsAttr, credential.getUid() });
                return new LOOKUP3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }

            // Look up the child in the directory
            Result<FileObject> lookupResult = getCacheFactory().getLookupCache()
                    .getChildInParent(dirObj.getId(), request.getName(), engineParams);
            // Failed child lookups still return the directory attributes; a missing child maps to
            // NFS3ERR_NOENT, any other error through StatusHelper.convert.
            if (!lookupResult.isSuccess()) {
                if (lookupResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    _log.error("({},{}) not found.", dirObj.getId(), request.getName());
                    return new LOOKUP3Response(Nfs3Status.NFS3ERR_NOENT, Nfs3Utils.getNfs3Attributes(postOpDirAttr, tenant));
                }
                _log.error("{} during lookup for ({},{}).", lookupResult.error(), dirObj.getId(),
                        request.getName());
                return new LOOKUP3Response(StatusHelper.convert(lookupResult.error()),
                        Nfs3Utils.getNfs3Attributes(postOpDirAttr, tenant));
            }

            FileObject lookupObject = lookupResult.result();
            // The child handle is built from the child's object id and the parent handle's
            // content, the same content the export id was read from at the top.
            FileHandle lookupHandle = new FileHandle(FileHandleHelper.getFileHandle(lookupObject.getId(),
                    dirHandle.getContent()));

            // Fetch object attributes to convert it to the NFS attributes
            Result<FileObjectAttributes> postOpObjAttrResult = getCacheFactory()
                    .getObjectAttributeCache().getAttributes(lookupObject.getId(), engineParams);
            if (!postOpObjAttrResult.isSuccess()) {
                _log.error("{} getting attributes for ({},{}).", postOpObjAttrResult.error(),
                        dirObj.getId(), request.getName());
                return new LOOKUP3Response(StatusHelper.convert(postOpObjAttrResult.error()),
                        Nfs3Utils.getNfs3Attributes(postOpDirAttr, tenant));
            }
            FileObjectAttributes postOpObjAttr = postOpObjAttrResult.result();
			// Success carries the child handle, the child's attributes converted for this tenant,
			// and the directory attributes computed before the execute check.
			return new LOOKUP3Response(Nfs3Status.NFS3_OK, lookupHandle,
	            Nfs3Utils.getNfs3Attributes(postOpObjAttr, tenant), dirObjNfsAttr);

		} catch (IOException e) {
            // I/O failures map to NFS3ERR_IO and any other exception to NFS3ERR_SERVERFAULT; both
            // set error_flag for the failed counter.
            _log.error("IOException in LOOKUP for {}/{} due to ", dirHandle.getOId(), fileName, e);
            error_flag = true;
			return new LOOKUP3Response(Nfs3Status.NFS3ERR_IO, null);
		} catch (Exception e) {
            _log.error("Exception in LOOKUP for {}/{} due to ", dirHandle.getOId(), fileName, e);
            error_flag = true;
			return new LOOKUP3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
		} finally {
		    // Runs for every return inside the try, so the latency timer started at entry is
		    // stopped once on each of those paths.
		    if (error_flag) {
		        hs.getFailed().increment();
		    }
            hs.getLatency().stop();
		}
	}
}
