/*
 * Serves an NFSv3 READ call. The handler checks offset and count, then works out export, tenant,
 * bucket and user credential from the file handle. It finds the object through the lookup cache
 * and checks both the export privilege and the POSIX ACL read right. It then reads the byte range
 * from the object store, retrying on internal errors, trims the data to the requested size, and
 * sets eof from the cached file size. Latency and total counters wrap every call, while the failed
 * counter only grows when an exception is caught.
 */
package com.emc.storageos.nfs.nfs3.handler;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.blobengine.util.StatusHelper;
import com.emc.storageos.blobengine.util.StreamHelper;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.engine.FileObject;
import com.emc.storageos.nfs.common.engine.FileObjectAttributes;
import com.emc.storageos.nfs.common.nfs.AccessPrivilege;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.nfs.NfsPath;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.READ3Request;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.READ3Response;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.common.util.FileServicePerfCounters;
import com.emc.storageos.nfs.common.util.MarkingStopwatch;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.StreamingOutput;

/**
 * This is the NFS3 READ procedure handler class.
 *
 */
public class READ3Handler extends PROC3Handler {

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(READ3Handler.class);

    /**
     * Counts attempts, not extra retries, so _read runs at most three times; after each
     * internal-error attempt the thread sleeps 200, 400, then 800 ms, including after the third.
     */
    private static int MAX_READ_RETRY_COUNT = 3;
    /**
     * Label under which this handler's latency, total and failed counters are registered.
     */
    private static final String handler_type= "read";
    /**
     * Prefix for the debug log line that lists the stopwatch marks.
     */
    private static String profileTag = "READ3PROFILE: ";

    public READ3Handler(CacheFactory cacheFactory, TenantUserGroupMapper ugMapper, StatisticClient sc) {
        super(cacheFactory, ugMapper);
        // The base class keeps only the first StatisticClient it is given, but each handler
        // instance gets its own HandlerStats.
        hs = super.initializeStats(sc, handler_type);
    }

    /**
     * Handles NFS3 READ request.
     * Returns NFS3Response to READ request.
     * 
     * @param nfsRequest NFS3 request to handle
     * @param securityHandler security handler to perform security checks
     * @param client Internet address of NFS client
     * @return NFS3Response for READ request
     */
    @Override
    public NFS3Response handle(RequestWithHandle nfsRequest, SecurityHandler securityHandler, InetAddress client) {
 
        // Set only in the catch blocks, so error statuses returned normally are not counted as
        // failed in the finally block.
        boolean error_flag = false;
        hs.getLatency().start();
        hs.getTotal().increment();        
        
        MarkingStopwatch timer = MarkingStopwatch.createStarted(_log.isDebugEnabled());
        int readCount = 0;
        READ3Request request = (READ3Request) nfsRequest;
        long offset = request.getOffset();
        int requestedReadSize = request.getCount();
        // Rejects negative values and ranges whose end would pass Long.MAX_VALUE - 1; for example,
        // offset Long.MAX_VALUE - 5 with count 10 fails. This return comes before the try, so
        // latency is stopped here because the finally block does not run.
        if (offset < 0 || requestedReadSize < 0 || offset > Long.MAX_VALUE - 1 - requestedReadSize) {
            hs.getLatency().stop();
            return new READ3Response(Nfs3Status.NFS3ERR_INVAL, null);
        }
        // Caps one reply at 1048576 bytes; a 4194304-byte request reads only the first 1048576,
        // and eof stays false if more data follows, so the client asks again at the next offset.
        requestedReadSize = Math.min(requestedReadSize, 1048576);
        FileHandle handle = request.getHandle();

        boolean eof = false;
        try {

        	// From the filehandle get file object
            String exportId = FileHandleHelper.getExportIdFromFileHandle(handle.getContent());
            String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
            // The sanitized export path gives the namespace used as tenant and the bucket that
            // every later cache and store call is scoped to.
            NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            String tenant = nfsExportPath.getNamespace();
            String bucket = nfsExportPath.getBucket();
            Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);

            EngineParams engineParams = new EngineParams(credential, getClientAPIWrapper()).bucket(bucket).tenant(tenant);
            // The cache is keyed by the object id carried in the handle; the credential and API
            // wrapper travel in engineParams for any backend fetch.
            Result<FileObject> fileObjectResult = getCacheFactory().getLookupCache().getObject(handle.getOId(), engineParams);
            if (!fileObjectResult.isSuccess()) {
                _log.warn("Unable to get handle {} due to {}", handle, fileObjectResult.error());
                // A missing object means the handle points at something deleted, which NFS reports
                // as stale; other errors are mapped by StatusHelper.
                if (fileObjectResult.error() == ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND ) {
                    return new READ3Response(Nfs3Status.NFS3ERR_STALE, null);
                } else {
                    return new READ3Response(StatusHelper.convert(fileObjectResult.error()), null);
                }
            }

            FileObject readObject = fileObjectResult.result();
            timer.mark("ProcessRequestHandle");

            // check read permission for this NFS3 request
            if (!checkAccessPrivilege(handle, client, AccessPrivilege.READ_ONLY)) {
                _log.error("No {} access for {} on {}", AccessPrivilege.READ_ONLY, client, handle.getOId());
                return new READ3Response(Nfs3Status.NFS3ERR_ACCES, null);
            }
            timer.mark("CheckAccessPrivilege");

            // get file object attributes
            Result<FileObjectAttributes> readObjAttrResult = getCacheFactory().getObjectAttributeCache()
                    .getAttributes(readObject.getId(), engineParams);
            if (!readObjAttrResult.isSuccess()) {
                _log.error("{} while getting attributes for {}", readObjAttrResult.error(), readObject.getId());
                return new READ3Response(StatusHelper.convert(readObjAttrResult.error()), null);
            }

            FileObjectAttributes readObjAttributes = readObjAttrResult.result();
            // These NFS attributes supply the ACL for the permission check, the size for the range
            // and eof logic, and the attributes returned in the reply.
            Nfs3FileAttributes readObjNfs3Attributes = Nfs3Utils.getNfs3Attributes(readObjAttributes, tenant);
            timer.mark("PreOpAttributes");

            // Check u:r permission in posix acl
            if (!PosixAclHelper.canReadFile(readObjNfs3Attributes, credential)) {
                _log.error("POSIX permission r on {} not present in acl {} for {}.", readObject.getId(), readObjNfs3Attributes.getAcl(), credential.getUid());
                return new READ3Response(Nfs3Status.NFS3ERR_ACCES, readObjNfs3Attributes);
            }
            timer.mark("CanReadFile");

            // Reading at or past the end of the file returns no data with eof set.
            if (offset >= readObjNfs3Attributes.getSize()) {
                return new READ3Response(Nfs3Status.NFS3_OK, readObjNfs3Attributes, 0, true, ByteBuffer.wrap(new byte[0]));
            }

            Result<StreamingOutput> result = null;
            int timeout = 100;

            int retryCount = 0;
            // The loop body runs at least once because the limit is three, so result is never null
            // after it.
            while (retryCount < MAX_READ_RETRY_COUNT) {
                result = _read(tenant, bucket, readObject.getId(), offset, requestedReadSize, null, credential);
                retryCount++;
                if (result.error() == ObjectAccessException.Error.ERROR_OK) {
                    break; // Reads succeeded, exit retry loop.
                }

                _log.error("ClientApi read failed for file oid:{} with error {}", readObject.getId(), result.error());

                // Only internal errors are retried, with exponential backoff.
                if (result.error() != ObjectAccessException.Error.ERROR_INTERNAL) {
                    break;
                }

                _log.error("ClientApi read failed for file oid:{} with error {}", readObject.getId(), result.error());

                _log.debug("Read retry attempt #{} for oid:{}", retryCount, readObject.getId());
                timeout = timeout * 2;
                Thread.sleep(timeout);
            }

            // The size check above passed, so a range error here means the object shrank after its
            // attributes were cached; the client gets an empty reply with eof instead of an error.
            if (result.error() == ObjectAccessException.Error.ERROR_INVALID_RANGE || result.error() == ObjectAccessException.Error.ERROR_WRONG_RANGE) {
                _log.warn("Object size has changed for object {} handle {}", readObject.getId(), handle);
                return new READ3Response(Nfs3Status.NFS3_OK, readObjNfs3Attributes, 0, true, ByteBuffer.wrap(new byte[0]));
            } else if (result.error() != ObjectAccessException.Error.ERROR_OK) {
                _log.error("Error during read2 call for file oid:{} : {}", readObject.getId(), result.error());
                return new READ3Response(StatusHelper.convert(result.error()), readObjNfs3Attributes);
            }

            timer.mark("StreamingOutputFetch");
            PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
            // The whole stream is drained into memory, and the time it takes is recorded in the
            // performance counter.
            byte[] readbuffer = StreamHelper.getByteArrayFromStreamingOutput(result.result());
            FileServicePerfCounters._getByteArrayFromStreamingOutput.count(startTime);
            timer.mark("ReadStreamData");

            // Example of trimming: with requestedReadSize 4096 and 8192 bytes returned, only the
            // first 4096 are copied and readCount becomes 4096; a shorter read is sent as is.
            readCount = readbuffer.length;
            // The read may return more bytes than requested; the reply is limited to the requested size.
           if (readCount < requestedReadSize) {
               // The read does not give all bytes requested.
               _log.info("Partial read. Asked offset:" + offset + " requestedReadSize:"
                       + requestedReadSize + " and read back:" + readCount
                       + "file size:" + readObjNfs3Attributes.getSize());
           } else if (readCount > requestedReadSize){
               // Truncate the extra bytes returned beyond the requested size.
               _log.debug("Large buffer copy avoided as request contents offset:" + offset
                       + " requestedReadSize:" + requestedReadSize + " and read back:" + readCount
                       + "file size:" + readObjNfs3Attributes.getSize());

               byte[] buf = new byte[requestedReadSize];
               System.arraycopy(readbuffer, 0, buf, 0, requestedReadSize);
               readbuffer = buf;
               readCount = requestedReadSize;
           }

            // Uses the cached size; for example, offset 100, readCount 50 and size 150 gives eof
            // true, while size 200 gives false.
            eof = ((offset + readCount) >= readObjNfs3Attributes.getSize());
            timer.stop();
            timer.mark("CreateResponseSent");

            if(_log.isDebugEnabled()) {
                _log.debug("{} {}", profileTag, timer.getMarkedListLog(TimeUnit.MICROSECONDS));
            }

            return new READ3Response(Nfs3Status.NFS3_OK, readObjNfs3Attributes, readCount, eof, ByteBuffer.wrap(readbuffer));
        } catch (IOException e) {
            _log.error("IOException in READ for {} : ", handle.getOId(), e);
            error_flag = true;
            return new READ3Response(Nfs3Status.NFS3ERR_IO, null);
        } catch (Exception e) {
            // The sleep between retries can be interrupted, so the thread's interrupt flag is set
            // again for callers higher up.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            _log.error("Exception in READ for {} : ", handle.getOId(), e);
            error_flag = true;
            return new READ3Response(Nfs3Status.NFS3ERR_SERVERFAULT, null);
        } finally {
            if (error_flag)
                hs.getFailed().increment();

            // Runs for every path inside the try, including early error returns, so latency always
            // stops once.
            hs.getLatency().stop();
        }
    }

    
    /**
     * Reads count bytes from offset of the object with the given id and returns only the stream of
     * the first ObjectReadResponse in the list; on failure the stream is null and the error is
     * passed through. The etag argument is not forwarded.
     */
    private Result<StreamingOutput> _read(String tenantNamespace, String bucket, String path, long offset, long count, String etag,
            Credential credential) throws IOException {

        Result<Pair<List<ObjectReadResponse>, Boolean>> result = getClientAPIWrapper().readBlobByHandle(tenantNamespace, bucket, path, credential,
                null, null, null, null, null, offset, count);
        if (!result.isSuccess()) {
            return new Result<StreamingOutput>(null, result.error());
        }
        return new Result<StreamingOutput>(result.result().getLeft().get(0).getStreamingOutput(), result.error());
    }

}
