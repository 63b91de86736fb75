/*
 * Serves an NFSv3 WRITE call. After validating and capping the offset and count, it either drops
 * the request without a reply when the shared AsyncWriteManager refuses new work, or resolves the
 * file through the lookup cache, checks export and POSIX write permission, and writes the data.
 * Writes on async mounts that the client marked UNSTABLE go to the AsyncWriteManager; all others
 * go straight to the object client, after which the cached attributes are patched from the write
 * response. Pre- and post-write attributes feed the WCC data in the reply, and a MarkingStopwatch
 * records per-step timings that are logged only at debug level.
 */
package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.blobengine.util.StatusHelper;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.engine.FileObject;
import com.emc.storageos.nfs.common.engine.FileObjectAttributes;
import com.emc.storageos.nfs.common.mount.MountOptions;
import com.emc.storageos.nfs.common.nfs.AccessPrivilege;
import com.emc.storageos.nfs.common.nfs.AsyncWriteManager;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.nfs.NfsPath;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.request.WRITE3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WRITE3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccData;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.common.util.MarkingStopwatch;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import io.netty.buffer.ByteBufInputStream;

import java.net.InetAddress;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the NFSv3 WRITE procedure.
 */
public class WRITE3Handler extends PROC3Handler {

    private static final Logger _log = LoggerFactory.getLogger(WRITE3Handler.class);

    private static final String handler_type = "write";

    /**
     * One process-wide manager shared by all handler instances; it both accepts asynchronous
     * writes and decides whether new writes are admitted at all.
     */
    private static final AsyncWriteManager _asyncWriteManager = AsyncWriteManager.getInstance();

    public WRITE3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
        super(cacheFactory, ugMapper);
        hs = super.initializeStats(sc, handler_type);
    }

    /**
     * Prefix for the debug log line that prints the per-step timings.
     */
    private static String profileTag = "WRITE3PROFILE: ";

    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest,
                               SecurityHandler securityHandler, InetAddress client) {
        boolean error_flag = false;
        hs.getLatency().start();
        hs.getTotal().increment();

        // The stopwatch is told whether debug logging is on; its marks are printed only under
        // debug, just before a successful reply.
        MarkingStopwatch timer = MarkingStopwatch.createStarted(_log.isDebugEnabled());
        WRITE3Request request = (WRITE3Request) nfsRequest;
        long offset = request.getOffset();
        int requestedWriteSize = request.getCount();
        FileHandle handle = request.getHandle();

        // Validate the request parameters and send back an error if necessary
        if (offset < 0 || requestedWriteSize < 0 || offset > 9223372036854775806L - requestedWriteSize) {
            // 9223372036854775806 is Long.MAX_VALUE minus one, so the test above rejects a
            // negative offset or count and any range whose end would exceed that; for example,
            // offset 100 with count 50 passes. The test uses the uncapped count.
            hs.getLatency().stop();
            return new WRITE3Response(Nfs3Status.NFS3ERR_INVAL, null);
        }
        // Cap a single write at 1 MB
        requestedWriteSize = Math.min(requestedWriteSize, 1048576);

        // From here on requestedWriteSize is the capped value: a 2,000,000-byte request writes
        // 1,048,576 bytes and reports that count in the reply. A null return means no reply is
        // sent for the request.
        if (!_asyncWriteManager.shouldAcceptNewWriteRequests()) {
            _log.warn("Dropping write request for file: {} [{}:{}]", handle.getOId(), offset, offset+requestedWriteSize);
            // The request is dropped without sending any response back to the client.
            hs.getLatency().stop();
            return null;
        }

        try {
            String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();

            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);
            EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper())
                    .bucket(bucket).tenant(tenant);

            // Mount options are looked up per export and client address; only isAsync is used, to
            // choose the write path.
            MountOptions mountOptions = ExportsService.getInstance().getMountOptionsByExportId(exportId, client);

            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(handle.getOId(), engineParams);

            // A missing object is reported as a stale handle; any other lookup error goes through
            // StatusHelper.convert.
            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND) {
                    // If we can't find the handle, then it looks like a stale handle.
                    return new WRITE3Response(Nfs3Status.NFS3ERR_STALE, null);
                }
                return new WRITE3Response(StatusHelper.convert(fileObjectResult.error()), null);
            }

            FileObject writeObject = fileObjectResult.result();
            timer.mark("ProcessRequestHandle");

            // READ_WRITE is required; READ_ONLY alone gives NFS3ERR_ROFS, and no access gives
            // NFS3ERR_ACCES.
            if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_WRITE)) {
                if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
                    _log.error("No {} access for {} on {}", AccessPrivilege.READ_WRITE, client, handle.getOId());
                    return new WRITE3Response(Nfs3Status.NFS3ERR_ACCES, null);
                }

                _log.error("ReadOnly access for {} on {}", client, handle.getOId());
                return new WRITE3Response(Nfs3Status.NFS3ERR_ROFS, null);
            }
            timer.mark("CheckAccessPrivilege");

            // The pre-op attributes supply both the POSIX permission check and the "before" half
            // of the WCC data.
            Result<FileObjectAttributes> preOpObjAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(writeObject.getId(), engineParams);

            if (!preOpObjAttrResult.isSuccess()) {
                _log.error("{} getting attributes for ({},{}).", preOpObjAttrResult.error(), writeObject.getId());
                return new WRITE3Response(StatusHelper.convert(preOpObjAttrResult.error()), null);
            }

            FileObjectAttributes preOpobjAttr = preOpObjAttrResult.result();
            Nfs3FileAttributes preOpNfsObjAttr = Nfs3Utils.getNfs3Attributes(preOpobjAttr, tenant);
            timer.mark("PreOpDirAttributes");

            // The POSIX check uses the file's converted mode and owners against the caller's
            // credential and answers NFS3ERR_ACCES without WCC data.
            if (!PosixAclHelper.canWriteFile(preOpNfsObjAttr, credential)) {
                return new WRITE3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }
            timer.mark("CanWriteFile");

            // Stays ERROR_OK on the asynchronous path, so such writes succeed here unless an
            // exception is thrown.
            ObjectAccessException.Error error = ObjectAccessException.Error.ERROR_OK;

            // obey the async mount option and stable how requirements of the call
            boolean isAsync = mountOptions.isAsync() && request.getStableHow() == Nfs3Constant.WriteStableHow.UNSTABLE;

            // For example, an async mount with an UNSTABLE request takes this branch; an async
            // mount with any other stable_how, or a sync mount, writes synchronously below.
            if (isAsync) {
                _asyncWriteManager.write(tenant, bucket, writeObject.getId(),
                        FileHandleHelper.getMountIdFromFileHandle(handle.getContent()),
                        credential, offset, requestedWriteSize, request.getData(), handle);
                timer.mark("BlobWritten");
            } else {
                // The request's buffer is streamed to the object client by object id; only offset,
                // size and data are supplied, the trailing arguments are null.
                Result<ObjectWriteResponse> result = getClientAPIWrapper()
                        .writeBlobByHandle(tenant, bucket, writeObject.getId(), credential, offset, requestedWriteSize, new ByteBufInputStream(request.getData()), null, null, null, null);

                timer.mark("BlobWritten");
                if (result.isSuccess()) {
                    // OnlyCache limits this lookup to the cache, so the patch is applied only when
                    // the file's attributes are already cached.
                    engineParams.callPolicy(EngineParams.CallPolicy.OnlyCache);
                    Result<FileObjectAttributes> fileObjectAttributesResult = getCacheFactory().getObjectAttributeCache().getAttributes(writeObject.getId(), engineParams);
                    if (fileObjectAttributesResult.isSuccess()) {
                        FileObjectAttributes fileObjectAttributes = Nfs3Utils.updateFileObjectAttributes(fileObjectAttributesResult.result(), result.result());
                        getCacheFactory().getObjectAttributeCache().putAttributes(writeObject.getId(), fileObjectAttributes);
                    }
                    // The policy is restored to Regular before the post-op read, which may then go
                    // beyond the cache.
                    engineParams = engineParams.callPolicy(EngineParams.CallPolicy.Regular);
                }
                // On the synchronous path, the write's own error decides the reply after the
                // post-op attributes are read.
                error = result.error();
            }

            timer.mark("BeforePostOpObjAttributes");
            // Read for every path, so even a failed write can return before and after attributes.
            Result<FileObjectAttributes> postOpObjAttrResult = getCacheFactory().getObjectAttributeCache().getAttributes(writeObject.getId(), engineParams);
            if (!postOpObjAttrResult.isSuccess()) {
                _log.error("{} getting attributes for ({},{}).", postOpObjAttrResult.error(), writeObject.getId());
                return new WRITE3Response(StatusHelper.convert(postOpObjAttrResult.error()), null);
            }

            FileObjectAttributes postOpObjAttr = postOpObjAttrResult.result();
            Nfs3FileAttributes postOpNfsObjAttr = Nfs3Utils.getNfs3Attributes(postOpObjAttr, tenant);
            timer.mark("AfterPostOpObjAttributes");

            // A failed synchronous write is reported with its converted status plus WCC data but
            // no count or verifier.
            if (error != ObjectAccessException.Error.ERROR_OK) {
                _log.error("Error during write call for file {} : {}",
                        tenant + "/" + bucket + "/" + writeObject.getId(), error);
                return new WRITE3Response(StatusHelper.convert(error),
                        new WccData(getWccAttrFromNfsAttr(preOpNfsObjAttr), postOpNfsObjAttr));
            }

            timer.mark("WriteResponseSent");
            timer.stop();

            if (_log.isDebugEnabled()) {
                _log.debug("{} {}", profileTag, timer.getMarkedListLog(TimeUnit.MICROSECONDS));
            }
            // The reply reports UNSTABLE only when the client asked for it, otherwise FILE_SYNC,
            // together with the capped count and the fixed WRITE_COMMIT_VERF verifier.
            return new WRITE3Response(StatusHelper.convert(error),
                    new WccData(getWccAttrFromNfsAttr(preOpNfsObjAttr), postOpNfsObjAttr), requestedWriteSize,
                    request.getStableHow() == Nfs3Constant.WriteStableHow.UNSTABLE ?
                            Nfs3Constant.WriteStableHow.UNSTABLE : Nfs3Constant.WriteStableHow.FILE_SYNC, Nfs3Constant.WRITE_COMMIT_VERF);
        } catch (RejectedExecutionException e) {
            // A RejectedExecutionException from any call in the try becomes NFS3ERR_IO and is
            // counted as failed.
            _log.error("IOException in WRITE for {} : ", handle.getOId(), e);
            error_flag = true;
            return new WRITE3Response(Nfs3Status.NFS3ERR_IO, null);
        } catch (Exception e) {
            // Any other exception becomes NFS3ERR_SERVERFAULT and is counted as failed.
            _log.error("Exception in WRITE for {} : ", handle.getOId(), e);
            error_flag = true;
            return new WRITE3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
        } finally {
            // Only exceptions set error_flag; replies carrying error statuses such as
            // NFS3ERR_ACCES are not counted as failed.
            if (error_flag) {
                hs.getFailed().increment();
            }
            hs.getLatency().stop();
        }
    }
}
