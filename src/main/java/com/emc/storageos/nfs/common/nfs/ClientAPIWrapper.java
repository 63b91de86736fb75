/*
 * Forwards the NFS service's bucket, blob, directory, metadata, ACL and lock requests to a shared
 * BlobAPI, passing the NFS head type on each call. Most methods follow one shape: take a
 * StartTime, start a latency timer and bump a total in ClientAPIWrapperStats, call BlobAPI inside
 * a try, map the outcome to a Result or an Error, stop the timer and record a
 * FileServicePerfCounters entry. In that try, an ObjectAccessException yields its own error code
 * and any other Exception yields ERROR_INTERNAL, each with a null payload. The BlobAPI and the
 * stats holder are static and shared by all instances, so initializeBlobApi and initializeStats
 * must run before any request.
 */
package com.emc.storageos.nfs.common.nfs;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessCommonStructure;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileCreateResponse;
import com.emc.storageos.data.object.blob.client.BlobAPI;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.ipc.protocol.Api;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.data.object.request.lock.LockTypes;
import com.emc.storageos.data.object.request.lock.TestLockResponse;
import com.emc.storageos.data.object.utils.BlobLocationResponse;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.util.FileServicePerfCounters;
import com.emc.storageos.nfs.stats.ClientAPIWrapperStats;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter.StartTime;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the logger, every field is static, so all instances read the same BlobAPI, head type
 * and stats holder. Two instances therefore behave identically, and the instance methods act only
 * as entry points onto that shared state. Callers get failures back as values (a Result with an
 * error code, or a bare Error) rather than as exceptions, except in the two lock methods at the
 * end.
 */
public class ClientAPIWrapper {
    private static final Logger _log = LoggerFactory.getLogger(ClientAPIWrapper.class);

    /**
     * Passed as the head type argument on every BlobAPI call in this class. No code here reassigns
     * it, but it is static and not final, so a reassignment anywhere would change the head type
     * for every request from every instance at once.
     */
    private static HeadType _headType = HeadType.NFS; // Always NFS
    /**
     * Set only through the instance method initializeStats. Every method except updateBlobLock and
     * testBlobLock dereferences this holder before entering its try block. If it is still null,
     * those methods throw NullPointerException straight to the caller instead of returning a
     * Result or Error value.
     */
    private static ClientAPIWrapperStats clientAPIWrapperStats;
    /**
     * Shared BlobAPI behind every forwarding method. If it is null, the NullPointerException is
     * raised inside each try block, and the generic Exception catch turns it into ERROR_INTERNAL.
     * The two lock methods catch only ObjectAccessException, so for them the exception reaches the
     * caller.
     */
    private static BlobAPI _blobAPI;

    /**
     * Equal to Long.MAX_VALUE minus one, which is 9223372036854775807 − 1. It is a public constant
     * that callers can read directly.
     */
    public static final long MAX_FILE_SIZE = 9223372036854775806L;

    /**
     * Allows for the statistics to be initialized for the sc collector
     * 
     * @param sc statistic client reference
     * */
    public void initializeStats(StatisticClient sc) {
        // Although this is an instance method, it writes the static holder, so the last call wins
        // for every instance. Each call also builds a fresh ClientAPIWrapperStats from sc, and the
        // counters in the previous holder stop receiving updates.
        clientAPIWrapperStats = new ClientAPIWrapperStats(sc);
    }

    /**
     * Initialize the BlobAPI
     *
     * @param blobAPI blob API used by all calls of this wrapper
     */
    public static void initializeBlobApi(BlobAPI blobAPI) {
        // The field is neither volatile nor guarded by a lock. Under the Java memory model, other
        // threads are certain to see the new value only if this call happens-before they begin
        // issuing requests, for example when it runs before the worker threads are started.
        _blobAPI = blobAPI;
    }

    /**
     * Client API initialization hook; performs no work.
     * 
     * @return always null
     */
    public ObjectAccessException.Error init(String udsName, String filenameForShm, String sharedMemoryFileNamePrefix, int initialSize,
            int memorySize) {
        return null;
    }

    /**
     * Records bucket creation statistics only; no bucket is created here.
     * 
     * @return always null
     * @see Error
     * */
    public ObjectAccessException.Error CreateBucket(String ns, String bucketName, String projectId, String vpoolId,
            Credential cred, Acl acl, Api.AllowedObjApiType allowedObjectType, boolean fileSystemEnabled) {

        // The StartTime is taken first, so the FileServicePerfCounters entry at the end covers the
        // whole method body. The latency timer in ClientAPIWrapperStats covers only the span
        // between its start and stop calls. The same ordering is repeated in every counted method
        // below.
        StartTime startTime = new StartTime();
        clientAPIWrapperStats.getBucketStats().create_bucket.getLatency().start();
        // The total is incremented once per call, whatever the outcome. Dividing the total by the
        // number of successes in other metrics therefore needs a separate success count.
        clientAPIWrapperStats.getBucketStats().create_bucket.getTotal().increment();
        // The returned Error is null, not ERROR_OK. A caller that checks for success with equality
        // against ERROR_OK will see a mismatch, so callers of this method must treat null as
        // "nothing done".
        ObjectAccessException.Error result = null;
        clientAPIWrapperStats.getBucketStats().create_bucket.getLatency().stop();
        FileServicePerfCounters.createBucket.count(startTime);
        return result;
    }

    /**
     * Records bucket lookup statistics only; no bucket information is fetched here.
     * 
     * @return always null
     * @see Result
     * */
    public Result<Api.BucketInfo> GetBucket(String ns, String bucketName, Credential cred) {
        // No BlobAPI call is made here. Only the get_bucket counters and the getBucket perf
        // counter move.
        StartTime startTime = new StartTime();
        clientAPIWrapperStats.getBucketStats().get_bucket.getLatency().start();
        clientAPIWrapperStats.getBucketStats().get_bucket.getTotal().increment();
        clientAPIWrapperStats.getBucketStats().get_bucket.getLatency().stop();
        FileServicePerfCounters.getBucket.count(startTime);
        // The Result object itself is null, not a Result holding a null payload. A caller that
        // calls result() or error() on it gets a NullPointerException, so it must null-check the
        // return value first.
        return null;
    }

    /**
     * Records bucket deletion statistics only; no bucket is deleted here.
     * 
     * @return always null
     * @see Error
     * */
    public ObjectAccessException.Error DeleteBucket(String ns, String bucketName, Credential cred) {
        StartTime startTime = new StartTime();
        clientAPIWrapperStats.getBucketStats().delete_bucket.getLatency().start();
        clientAPIWrapperStats.getBucketStats().delete_bucket.getTotal().increment();
        // Null again rather than ERROR_OK, so the same caller rule as in CreateBucket applies
        // here.
        ObjectAccessException.Error result = null;
        clientAPIWrapperStats.getBucketStats().delete_bucket.getLatency().stop();
        // The deleteBucket perf counter is recorded even though no deletion took place. Perf
        // totals for bucket deletes therefore count calls to this method, not buckets actually
        // removed.
        FileServicePerfCounters.deleteBucket.count(startTime);
        return result;
    }

    /**
     * Records bucket listing statistics only; no buckets are listed here.
     * 
     * @return always null
     * @see Error
     * */
    public Result<String> ListBuckets(String ns, Credential cred, String token, int limit) {

        StartTime startTime = new StartTime();
        clientAPIWrapperStats.getBucketStats().list_buckets.getLatency().start();
        clientAPIWrapperStats.getBucketStats().list_buckets.getTotal().increment();
        // As in GetBucket, the whole Result is null. The token and limit parameters affect
        // nothing, and callers must null-check before calling result() or error().
        Result<String> result = null;
        clientAPIWrapperStats.getBucketStats().list_buckets.getLatency().stop();
        FileServicePerfCounters.listBuckets.count(startTime);
        return result;
    }

    /**
     * This API creates a Blob and returns the object id of the file.
     * 
     * @param namespace : namespace
     * @param bucketName : bucketName
     * @param path : The path is relined to the bucket. This should be a fully qualified file name w.r.t to the bucket path
     * @param cred : Credential for creating this file.
     * @param acl : Acls for the file
     * @param data : not used
     * @param offset : only logged
     * @param size : length of the content in the stream
     * @param inStream : content of the file
     * 
     * @return Result<objectID of the mew blob, Error>
     * @see Result
     * */
    public Result<String> createBlob(String namespace, String bucketName, String path, Credential cred, Acl acl,
            byte[] data, int offset, int size, InputStream inStream, Acl parentAcl, boolean createParent, boolean overwriteData) {

        // This overload addresses the file by a full path relative to the bucket. The overload
        // below addresses it by a parent handle plus a name. Both overloads share the create_blob
        // stats.
        StartTime startTime = new StartTime();

        // The isDebugEnabled guard skips the varargs array allocation and the toString work when
        // debug logging is off. The same guard appears around most debug statements in this class.
        if (_log.isDebugEnabled()) {
            _log.debug("CreateBlob : {} {} {} {} {} {} {}", namespace, bucketName, path, cred, acl, offset, size);
        }

        // The latency timer starts after the debug log. Logging time is therefore outside the
        // create_blob latency but inside the createBlob perf counter duration.
        clientAPIWrapperStats.getBlobStats().create_blob.getLatency().start();
        clientAPIWrapperStats.getBlobStats().create_blob.getTotal().increment();
        Result<String> result = null;
        try {
            // BlobAPI returns a pair, and only its left element is kept as the object id; the
            // right element is dropped. If the call returns null, getLeft throws
            // NullPointerException, which the generic catch maps to ERROR_INTERNAL. The size is
            // passed as the stream's content length, and a new ObjectMD5 is built with a null
            // argument for each call.
            String objid = _blobAPI.createBlob(namespace, bucketName, path, cred, acl, size, inStream, parentAcl, createParent, overwriteData,
                    _headType, null, null, null, new ObjectMD5(null)).getLeft();
            // On success the payload is the object id and the error is ERROR_OK. Callers can test
            // error() without null-checking result().
            result = new Result<String>(objid, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            // The specific ObjectAccessException catch must come before the Exception catch; Java
            // rejects the reverse order because the later catch would be unreachable. The
            // backend's own error code is passed through unchanged so callers can tell failure
            // kinds apart.
            _log.error("Error creating blob :", e);
            result = new Result<String>(null, e.getError());
        } catch (Exception e) {
            _log.error("Exception creating blob :", e);
            // Any other Exception, such as a NullPointerException or a runtime failure from the
            // stream, is collapsed into ERROR_INTERNAL with a null object id. The original
            // exception survives only in the error log.
            result = new Result<String>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        // This line is reached on every path because both catch blocks swallow their exception.
        // The latency sample is therefore recorded for failures as well as successes.
        clientAPIWrapperStats.getBlobStats().create_blob.getLatency().stop();
        if (_log.isDebugEnabled()) {
            // result is never null at this point, since the try and both catch blocks each assign
            // it. Calling result() and error() here is always safe.
            _log.debug("CreateBlob Result : {}, Status : {}", result.result(), result.error());
        }
        // The path overload records under createBlob. The by-handle overload records under
        // createBlobByHandle, and only these perf counters separate the two, because both
        // overloads share create_blob in ClientAPIWrapperStats.
        FileServicePerfCounters.createBlob.count(startTime);
        return result;
    }

    /**
     * This API creates a Blob in the directory given by its handle.
     * 
     * @param namespace : namespace
     * @param bucketName : bucketName
     * @param path : handle of the parent directory
     * @param name : name of the new file
     * @param cred : Credential for creating this file.
     * @param acl : Acls for the file
     * @param data : not used
     * @param offset : only logged
     * @param size : length of the content in the stream
     * @param inStream : content of the file
     * 
     * @return Result<response for the new blob, Error>
     * @see Result
     * */
    public Result<FileCreateResponse> createBlob(String namespace, String bucketName, String path, String name, Credential cred, Acl acl,
            byte[] data, int offset, int size, InputStream inStream, Map<String, String> systemMetadata, Acl parentAcl, boolean createParent,
            boolean overwriteData) {

        // Here the path argument carries the parent directory handle and name the new entry. The
        // systemMetadata map is forwarded to BlobAPI together with the data stream.
        StartTime startTime = new StartTime();

        if (_log.isDebugEnabled()) {
            _log.debug("CreateBlob : {} {} {} {} {} {} {}", namespace, bucketName, name, cred, acl, offset, size);
        }

        // This overload uses the same create_blob stats as the path overload. One call of either
        // overload adds one to the same create_blob total.
        clientAPIWrapperStats.getBlobStats().create_blob.getLatency().start();
        clientAPIWrapperStats.getBlobStats().create_blob.getTotal().increment();
        Result<FileCreateResponse> result = null;
        try {
            // The argument order differs from the path overload: overwriteData comes before the
            // head type, and inStream and systemMetadata come after a null. The FileCreateResponse
            // is returned exactly as received, without being unwrapped.
            FileCreateResponse fid = _blobAPI.createBlob(namespace, bucketName, path, name, cred, acl, size, overwriteData, _headType, null,
                    inStream, systemMetadata, null, new ObjectMD5(null));
            result = new Result<FileCreateResponse>(fid, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error creating blob :", e);
            // The backend's error code is kept unchanged here, just as in the path overload.
            result = new Result<FileCreateResponse>(null, e.getError());
        } catch (Exception e) {
            _log.error("Exception creating blob :", e);
            result = new Result<FileCreateResponse>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getBlobStats().create_blob.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("CreateBlob Result : {}, Status : {}", result.result(), result.error());
        }
        // This perf counter is the only place where handle-based creates are told apart from
        // path-based ones.
        FileServicePerfCounters.createBlobByHandle.count(startTime);
        return result;
    }

    /**
     * This API writes a Blob .
     * 
     * @param namespace : namespace
     * @param bucketName : bucketName
     * @param path : The path is relined to the bucket. This should be a fully qualified file name w.r.t to the bucket path
     * @param cred : Credential for writing this file.
     * @param offset : Offset to where the content needs to be written from.
     * @param size : size to be written from offset.
     * @param inStream : content to be written
     * 
     * @return write response and error code
     * @see Result
     * */
    public Result<ObjectWriteResponse> writeBlob(String namespace, String bucketName, String path, Credential cred, long offset, int size,
            InputStream inStream, String ifMatchStr, String ifNoneMatchStr, String ifModifiedSinceStr, String ifUnModifiedSinceStr) {

        // PerformanceCounter.StartTime is the same class as the imported StartTime; only the
        // spelling differs between methods.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("WriteBlob : {} {} {} {} {} {}", namespace, bucketName, path, cred, offset, size);
        }

        // This method uses the write_blob stats, while writes by handle below use
        // writebyhandle_blob. The two kinds of write are therefore counted separately in both
        // stats and perf counters.
        clientAPIWrapperStats.getBlobStats().write_blob.getLatency().start();
        clientAPIWrapperStats.getBlobStats().write_blob.getTotal().increment();
        Result<ObjectWriteResponse> result = null;
        try {
            // The write goes through updateBlob with a long offset and an int size taken from the
            // caller. The four conditional header strings are not among the arguments of this
            // call. The ObjectWriteResponse is returned unchanged inside the Result.
            ObjectWriteResponse resp = _blobAPI.updateBlob(namespace, bucketName, path, cred, offset, size, inStream, null, _headType);
            result = new Result<>(resp, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error writing blob :{}", e);
            // The backend's error code is kept here, so a failed conditional or permission check
            // reaches the caller with its own code.
            result = new Result<ObjectWriteResponse>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error writing blob :{}", e);
            // Every other failure, including one from reading inStream, becomes ERROR_INTERNAL.
            result = new Result<ObjectWriteResponse>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getBlobStats().write_blob.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("WriteBlob Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.writeBlob.count(startTime);
        return result;
    }

    /**
     * This API writes a Blob given by its handle.
     * 
     * @param namespace : namespace
     * @param bucketName : bucketName
     * @param oId : handle of the blob
     * @param cred : Credential for writing this file.
     * @param offset : Offset to where the content needs to be written from.
     * @param size : size to be written from offset.
     * @param inStream : content to be written
     * 
     * @return write response and error code
     * @see Result
     * */
    public Result<ObjectWriteResponse> writeBlobByHandle(String namespace, String bucketName, String oId, Credential cred, long offset,
            int size, InputStream inStream, String ifMatchStr, String ifNoneMatchStr, String ifModifiedSinceStr, String ifUnModifiedSinceStr) {

        // This method mirrors writeBlob, but it addresses the blob by its object handle oId
        // instead of by path.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("WriteBlobByHandle : {} {} {} {} {} {}", namespace, bucketName, oId, cred, offset, size);
        }

        clientAPIWrapperStats.getBlobStats().writebyhandle_blob.getLatency().start();
        clientAPIWrapperStats.getBlobStats().writebyhandle_blob.getTotal().increment();
        Result<ObjectWriteResponse> result = null;
        try {
            // updateBlobByHandle takes the same offset, size and stream as updateBlob, followed by
            // a null and the head type. As in writeBlob, the conditional header strings do not
            // reach this call.
            ObjectWriteResponse resp = _blobAPI.updateBlobByHandle(namespace, bucketName, oId, cred, offset, size, inStream, null,
                    _headType);
            result = new Result<>(resp, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error writing blob :{}", e);
            // The backend's own error code is preserved for the caller.
            result = new Result<ObjectWriteResponse>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error writing blob :{}", e);
            result = new Result<ObjectWriteResponse>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getBlobStats().writebyhandle_blob.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("WriteBlobByHandle Result : {}, Status : {}", result.result(), result.error());
        }
        // The writeBlobByHandle perf counter matches the writebyhandle_blob stats updated above.
        FileServicePerfCounters.writeBlobByHandle.count(startTime);
        return result;
    }

    /**
     * This API truncates a Blob for the specified length.
     * 
     * @param namespace : namespace
     * @param bucketName : bucketName
     * @param pathName : path of the blob to be truncated
     * @param cred : Credential for this file
     * @param length : length to be truncated
     * 
     * @return Error code in case of failure and ERROR_OK otherwise
     * @see Error
     * */
    public ObjectAccessException.Error truncateBlob(String namespace, String bucketName, String pathName, Credential cred, long length) {
        // Unlike most methods here, the latency timer starts before the debug log. Any logging
        // time is therefore counted in the truncate_blob latency.
        StartTime startTime = new StartTime();
        clientAPIWrapperStats.getBlobStats().truncate_blob.getLatency().start();
        clientAPIWrapperStats.getBlobStats().truncate_blob.getTotal().increment();

        if (_log.isDebugEnabled()) {
            _log.debug("TruncateBlob : {} {} {} {} {}", namespace, bucketName, pathName, cred, length);
        }
        // The result starts as ERROR_OK and changes only in a catch block. A BlobAPI call that
        // returns normally therefore always reports success.
        ObjectAccessException.Error res = ObjectAccessException.Error.ERROR_OK;

        try {
            // The head type comes before length in this call. The length is passed as given; this
            // method does not check it for sign or compare it with the blob size.
            _blobAPI.truncateBlob(namespace, bucketName, pathName, cred, _headType, length);
        } catch (ObjectAccessException e) {
            _log.error("Error truncating blob :{}", e);
            // The backend's error code is returned as is.
            res = e.getError();
        } catch (Exception e) {
            _log.error("Error truncating blob :{}", e);
            // Any non-ObjectAccessException failure, including a null _blobAPI, is reported as
            // ERROR_INTERNAL.
            res = ObjectAccessException.Error.ERROR_INTERNAL;
        }

        clientAPIWrapperStats.getBlobStats().truncate_blob.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("TruncateBlob Status : {}", res);
        }
        FileServicePerfCounters.truncateBlob.count(startTime);

        return res;
    }

    /**
     * @param namespace : namespace
     * @param bucketName : bucketName
     * @param path : The path is relined to the bucket. This should be a fully qualified file name w.r.t to the bucket path
     * @param cred : Credential for reading this file.
     * @param offset : Offset to where the content needs to be read
     * @param size : number of bytes to read
     * @return read ranges and error code
     * @see Result
     * */
    public Result<Pair<List<ObjectReadResponse>, Boolean>> readBlob(String namespace, String bucketName, String path, Credential cred,
            String ifMatchStr, String ifNoneMatchStr, String ifModifiedSinceStr, String ifUnModifiedSinceStr, String versionTag,
            long offset, long size) {
        // Every read is turned into a single byte range request, and the BlobAPI response is
        // returned without any further processing.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("ReadBlob : {} {} {} {} {} {}", namespace, bucketName, path, cred, offset, size);
        }

        clientAPIWrapperStats.getBlobStats().read_blob.getLatency().start();
        clientAPIWrapperStats.getBlobStats().read_blob.getTotal().increment();
        // The list always holds exactly one range, built from offset and size. For example, offset
        // 4096 and size 8192 give one ByteRange with offset 4096 and length 8192. No clipping
        // against the file length happens here.
        List<Api.ByteRange> byteRangeList = new ArrayList<Api.ByteRange>();
        Api.ByteRange.Builder byteRangeBuilder = Api.ByteRange.newBuilder();
        byteRangeBuilder.setOffset(offset);
        byteRangeBuilder.setLength(size);
        byteRangeList.add(byteRangeBuilder.build());
        Result<Pair<List<ObjectReadResponse>, Boolean>> result = null;
        try {
            // The Nfs3Utils attribute name set is passed along with the range list, as is the
            // caller's versionTag. The readBlobByHandle variant below passes no attribute names.
            Pair<List<ObjectReadResponse>, Boolean> ranges = _blobAPI.readBlob(namespace, bucketName, path, cred, _headType, versionTag,
                    Nfs3Utils.getFileAttributeNames(), byteRangeList);
            // The returned pair is wrapped as is. Its list holds one ObjectReadResponse per range
            // returned by BlobAPI, and its Boolean is passed through without being interpreted
            // here.
            result = new Result<>(ranges, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error reading blob :{}", e);
            result = new Result<Pair<List<ObjectReadResponse>, Boolean>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error reading blob :{}", e);
            // Failures of the read itself are caught here too, and they are reported as
            // ERROR_INTERNAL with a null pair.
            result = new Result<Pair<List<ObjectReadResponse>, Boolean>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getBlobStats().read_blob.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("ReadBlob Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.readBlob.count(startTime);
        return result;
    }

    /**
     * @param namespace : namespace
     * @param bucketName : bucketName
     * @param oId : handle of the blob
     * @param cred : Credential for reading this file.
     * @param offset : Offset to where the content needs to be read
     * @param size : number of bytes to read
     * @return read ranges and error code
     * @see Result
     * */
    public Result<Pair<List<ObjectReadResponse>, Boolean>> readBlobByHandle(String namespace, String bucketName, String oId,
            Credential cred, String ifMatchStr, String ifNoneMatchStr, String ifModifiedSinceStr, String ifUnModifiedSinceStr,
            String versionTag, long offset, long size) {
        // This is the handle-based twin of readBlob, and it counts under readbyhandle_blob and
        // readBlobByHandle.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("ReadBlobByHandle : {} {} {} {} {} {}", namespace, bucketName, oId, cred, offset, size);
        }

        clientAPIWrapperStats.getBlobStats().readbyhandle_blob.getLatency().start();
        clientAPIWrapperStats.getBlobStats().readbyhandle_blob.getTotal().increment();
        // As in readBlob, the list holds exactly one range built from offset and size.
        List<Api.ByteRange> byteRangeList = new ArrayList<Api.ByteRange>();
        Api.ByteRange.Builder byteRangeBuilder = Api.ByteRange.newBuilder();
        byteRangeBuilder.setOffset(offset);
        byteRangeBuilder.setLength(size);
        byteRangeList.add(byteRangeBuilder.build());
        Result<Pair<List<ObjectReadResponse>, Boolean>> result = null;
        try {
            // Unlike readBlob, no file attribute names are passed with this call.
            Pair<List<ObjectReadResponse>, Boolean> ranges = _blobAPI.readBlobByHandle(namespace, bucketName, oId, cred, _headType,
                    versionTag, byteRangeList);
            // This debug call is not guarded by isDebugEnabled, so ranges.getLeft() is evaluated
            // on every successful read. The null check keeps a null response from throwing here;
            // without it, that exception would be caught and turned into ERROR_INTERNAL.
            _log.debug("Read result : {} {}", ranges, ranges != null ? ranges.getLeft() : null);
            result = new Result<>(ranges, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error reading blob :{}", e);
            result = new Result<Pair<List<ObjectReadResponse>, Boolean>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error reading blob :{}", e);
            // Any failure other than ObjectAccessException becomes ERROR_INTERNAL.
            result = new Result<Pair<List<ObjectReadResponse>, Boolean>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getBlobStats().readbyhandle_blob.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("ReadBlobByHandle Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.readBlobByHandle.count(startTime);
        return result;
    }

    /**
     * @param namespace : namespace
     * @param bucketName : bucketName
     * @param path : The path is relined to the bucket. This should be a fully qualified file name w.r.t to the bucket path
     * @param cred : Credential for this file.
     * @return Result<blobhandle., Error>
     * @see Result
     * */
    public Result<String> GetBlobHandle(String namespace, String bucketName, String path, Credential cred) {
        // This method resolves a path to its blob handle. Pair it with GetPathByHandle for the
        // reverse lookup.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetBlobHandle : {} {} {} {}", namespace, bucketName, path, cred);
        }
        clientAPIWrapperStats.getBlobStats().gethandle_blob.getLatency().start();
        clientAPIWrapperStats.getBlobStats().gethandle_blob.getTotal().increment();
        Result<String> result = null;
        try {
            // BlobAPI returns a pair. Only the left element is returned as the handle; the right
            // one is discarded. A null pair causes a NullPointerException on getLeft, which the
            // generic catch maps to ERROR_INTERNAL.
            Pair<String, String> itemHandleToken = _blobAPI.getBlobHandleAndOwnerZone(namespace, bucketName, cred, path, _headType, null);
            result = new Result<>(itemHandleToken.getLeft(), ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Exception fetching blobhandle :{}", e);
            // The backend's error code, for example when the path does not exist, is passed back
            // unchanged.
            result = new Result<String>(null, e.getError());
        } catch (Exception e) {
            _log.error("Exception fetching blobhandle :{}", e);
            result = new Result<String>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getBlobStats().gethandle_blob.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetBlobHandle Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getBlobHandle.count(startTime);
        return result;
    }

    /**
     * @param namespace : namespace
     * @param bucketName : bucketName
     * @param blobHandle : handle of the blob
     * @param cred : Credential for this file.
     * @return Result<path., Error>
     * @see Result
     * */
    public Result<String> GetPathByHandle(String namespace, String bucketName, String blobHandle, Credential cred) {
        // This is the reverse of GetBlobHandle: it resolves a blob handle back to its path within
        // the bucket.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetPathByHandle : {} {} {} {}", namespace, bucketName, blobHandle, cred);
        }
        clientAPIWrapperStats.getBlobStats().get_pathbyhandle.getLatency().start();
        clientAPIWrapperStats.getBlobStats().get_pathbyhandle.getTotal().increment();
        Result<String> result = null;
        try {
            // The Result is built directly from the BlobAPI return value, so a null path comes
            // back as a null payload paired with ERROR_OK.
            result = new Result<String>(_blobAPI.getPathByHandle(namespace, bucketName, blobHandle, cred, _headType),
                    ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting path by blobhandle :{}", e);
            result = new Result<String>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting path by blobhandle :{}", e);
            result = new Result<String>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getBlobStats().get_pathbyhandle.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetBlobHandle Result : {}, Status : {}", result.result(), result.error());
        }
        // The latency and total counters are get_pathbyhandle, matching the getPathByHandle perf
        // counter.
        FileServicePerfCounters.getPathByHandle.count(startTime);
        return result;
    }

    /**
     * This API deletes a Blob .
     * 
     * @param namespace : namespace
     * @param bucketName : bucketName
     * @param path : The path is relined to the bucket. This should be a fully qualified file name w.r.t to the bucket path
     * @param cred : Credential for deleting this file.
     * 
     * @return Error code in case of failure and ERROR_OK otherwise
     * @see Error
     * */
    public ObjectAccessException.Error DeleteBlob(String namespace, String bucketName, String path, Credential cred) {
        // This method returns a bare Error, not a Result. ERROR_OK means BlobAPI returned without
        // throwing.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("DeleteBlob : {} {} {} {}", namespace, bucketName, path, cred);
        }
        clientAPIWrapperStats.getBlobStats().delete_blob.getLatency().start();
        clientAPIWrapperStats.getBlobStats().delete_blob.getTotal().increment();
        // The result defaults to success, and only the catch blocks replace it.
        ObjectAccessException.Error result = ObjectAccessException.Error.ERROR_OK;
        try {
            // The path is logged on failure so that the error log shows which entry could not be
            // removed.
            _blobAPI.deleteBlob(namespace, bucketName, path, cred, _headType);
        } catch (ObjectAccessException e) {
            _log.error("Error deleting {} : {}", path, e);
            result = e.getError();
        } catch (Exception e) {
            _log.error("Error deleting {} : {}", path, e);
            // Any other exception is mapped to ERROR_INTERNAL.
            result = ObjectAccessException.Error.ERROR_INTERNAL;
        }
        clientAPIWrapperStats.getBlobStats().delete_blob.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("DeleteBlob Status : {}", result);
        }
        FileServicePerfCounters.deleteBlob.count(startTime);
        return result;
    }

    /**
     * 
     * @param path path to the object for which teh location needs to be queried
     * @return blobLocation for the path
     */
    public Result<BlobLocationResponse> GetBlobLocation(String namespace, String bucket, String path, Credential cred) {
        // This method returns where the blob at path lives, as a BlobLocationResponse, and counts
        // under getlocation_blob.
        StartTime startTime = new PerformanceCounter.StartTime();
        // This debug call is not guarded by isDebugEnabled. Its arguments are plain references, so
        // with debug off it costs only the argument array and the level check.
        _log.debug("GetBlobLocation : {} {} {} {}", namespace, bucket, path, cred);

        clientAPIWrapperStats.getBlobStats().getlocation_blob.getLatency().start();
        clientAPIWrapperStats.getBlobStats().getlocation_blob.getTotal().increment();
        Result<BlobLocationResponse> result = null;
        try {
            // The BlobLocationResponse is passed back unchanged inside the Result.
            BlobLocationResponse blobLocationResp = _blobAPI.getBlobLocation(namespace, bucket, path, cred, _headType);
            result = new Result<BlobLocationResponse>(blobLocationResp, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting bloblocation {} : {}", path, e);
            result = new Result<BlobLocationResponse>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error deleting bloblocation {} : {}", path, e);
            result = new Result<BlobLocationResponse>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getBlobStats().getlocation_blob.getLatency().stop();
        // This line is also unguarded. Here result is always assigned, so calling result() and
        // error() on it is safe.
        _log.debug("GetBlobLocation Result : {}, Status : {}", result.result(), result.error());
        FileServicePerfCounters.getBlobLocation.count(startTime);
        return result;
    }

    /**
     * THis API renames a directory here
     * 
     * @param ns namespace
     * @param bucketName bucketName
     * @param srcPath old directory name
     * @param dstPath new directory name
     * 
     * @param cred Credential for this file.
     * @param overWrite overwrite flag passed on to the blob API
     * @return Error code in case of failure and ERROR_OK otherwise
     * @see Error
     * */
    public ObjectAccessException.Error Rename(String ns, String bucketName, String srcPath, String dstPath, Credential cred,
            boolean overWrite) {
        // This method forwards a rename of srcPath to dstPath, and it counts under the directory
        // stats (rename_dir).
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("Rename : {} {} {} {}", ns, bucketName, srcPath, dstPath, cred);
        }
        clientAPIWrapperStats.getDirStats().rename_dir.getLatency().start();
        clientAPIWrapperStats.getDirStats().rename_dir.getTotal().increment();
        ObjectAccessException.Error result = ObjectAccessException.Error.ERROR_OK;
        try {
            // overWrite is passed straight to BlobAPI; this method does no existence checks of its
            // own on srcPath or dstPath.
            _blobAPI.rename(ns, bucketName, srcPath, dstPath, cred, overWrite, _headType);
        } catch (ObjectAccessException e) {
            _log.error("Error renaming {} to {} : {}", srcPath, dstPath, e);
            // The backend's error code is returned unchanged, so collisions and missing sources
            // keep their own codes.
            result = e.getError();
        } catch (Exception e) {
            _log.error("Error renaming {} to {} : {}", srcPath, dstPath, e);
            // All other failures become ERROR_INTERNAL.
            result = ObjectAccessException.Error.ERROR_INTERNAL;
        }
        clientAPIWrapperStats.getDirStats().rename_dir.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("Rename Status : {}", result);
        }
        FileServicePerfCounters.rename.count(startTime);
        return result;
    }

    /**
     * THis API creates a directory here
     * 
     * @param ns namespace
     * @param bucketName bucketName
     * @param path Path to the file from bucketname
     * @param cred Credential for creating this file.
     * @param acl acl for file
     * @return Error code in case of failure and ERROR_OK otherwise
     * @see Error
     * */
    public ObjectAccessException.Error CreateDirectory(String ns, String bucketName, String path, Credential cred, Acl acl,
            Acl parentAcl, boolean createParent) {
        // This method creates the directory at path. parentAcl and createParent are forwarded to
        // BlobAPI, which decides how missing parents are handled.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("CreateDirectory : {} {} {} {}", ns, bucketName, path, cred);
        }
        clientAPIWrapperStats.getDirStats().create_dir.getLatency().start();
        clientAPIWrapperStats.getDirStats().create_dir.getTotal().increment();
        ObjectAccessException.Error result = ObjectAccessException.Error.ERROR_OK;
        try {
            // acl applies to the new directory and parentAcl to any parents that get created; both
            // are passed in that order, before createParent.
            _blobAPI.createDirectory(ns, bucketName, path, cred, acl, parentAcl, createParent, _headType);
        } catch (ObjectAccessException e) {
            _log.error("Error creating directory {} : {}", path, e);
            result = e.getError();
        } catch (Exception e) {
            _log.error("Error creating directory {} : {}", path, e);
            // As in the other methods, any unexpected exception becomes ERROR_INTERNAL.
            result = ObjectAccessException.Error.ERROR_INTERNAL;
        }
        clientAPIWrapperStats.getDirStats().create_dir.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("CreateDirectory Status : {}", result);
        }
        FileServicePerfCounters.createDirectory.count(startTime);
        return result;
    }

    /**
     * THis API deletes a directory
     * 
     * @param ns namespace
     * @param bucketName bucketName
     * @param path Path to the file from bucketname
     * @param cred Credential for this file.
     * @return Error code in case of failure and ERROR_OK otherwise
     * @see Error
     * */
    public ObjectAccessException.Error DeleteDirectory(String ns, String bucketName, String path, Credential cred) {
        // This method removes the directory at path and returns ERROR_OK when BlobAPI returns
        // without throwing.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("DeleteDirectory : {} {} {} {}", ns, bucketName, path, cred);
        }
        clientAPIWrapperStats.getDirStats().delete_dir.getLatency().start();
        clientAPIWrapperStats.getDirStats().delete_dir.getTotal().increment();
        ObjectAccessException.Error result = ObjectAccessException.Error.ERROR_OK;
        try {
            // No recursive walk happens here. Only one deleteDirectory call is made, and whether
            // the directory must be empty is decided by BlobAPI.
            _blobAPI.deleteDirectory(ns, bucketName, path, cred, _headType);
        } catch (ObjectAccessException e) {
            _log.error("Error deleting directory {} : {}", path, e);
            result = e.getError();
        } catch (Exception e) {
            _log.error("Error deleting directory {} : {}", path, e);
            // Any non-ObjectAccessException failure is reported as ERROR_INTERNAL.
            result = ObjectAccessException.Error.ERROR_INTERNAL;
        }
        clientAPIWrapperStats.getDirStats().delete_dir.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("DeleteDirectory Status : {}", result);
        }
        FileServicePerfCounters.deleteDirectory.count(startTime);
        return result;
    }

    /**
     * THis API lists a directory
     * 
     * @param ns namespace
     * @param bucketName bucketName
     * @param path Path to the file from bucketname
     * @param cred Credential for files listed here
     * @param limit number of valid entries in the list
     * @return directory listing and error code
     * @see Result
     * */
    public Result<FileSystemAccessCommonStructure.ListDirectoryResponse> ListDirectory(String ns, String bucketName, String path,
            Credential cred, String token, int limit) {
        // This method returns one page of directory entries. token and limit are passed straight
        // through to BlobAPI for paging.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("ListDirectory : {} {} {} {}", ns, bucketName, path, cred);
        }
        clientAPIWrapperStats.getDirStats().list_dir.getLatency().start();
        clientAPIWrapperStats.getDirStats().list_dir.getTotal().increment();
        Result<FileSystemAccessCommonStructure.ListDirectoryResponse> result = null;
        try {
            // The Nfs3Utils attribute name set is requested along with the listing. The
            // ListDirectoryResponse is returned unchanged, including whatever continuation data it
            // carries.
            FileSystemAccessCommonStructure.ListDirectoryResponse directoryListings = _blobAPI.listDirectory(ns, bucketName, path, cred,
                    token, limit, _headType, Nfs3Utils.getFileAttributeNames());
            result = new Result<>(directoryListings, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error listing directory {} : {}", path, e);
            // The backend's error code is kept, and the listing is null.
            result = new Result<>(null, e.getError());
        } catch (Exception e) {
            // Two error lines are written here: the first with the stack trace, the second with
            // the path.
            _log.error("Error listing directory ", e);
            _log.error("Error listing directory path {}", path);
            result = new Result<>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getDirStats().list_dir.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("ListDirectory Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.listDirectory.count(startTime);
        return result;
    }

    /**
     * THis API provides a directory listing with all the file attributes
     * 
     * @param ns namespace
     * @param bucketName bucketName
     * @param path Path to the file from bucketname
     * @param cred Credential for files listed here
     * @param limit number of valid entries in the list
     * @return directory listing and error code
     * @see Result
     * */
    public Result<FileSystemAccessCommonStructure.ListDirectoryResponse> ListDirectoryPlus(String ns, String bucketName, String path,
            Credential cred, String token, int limit) {
        // This method does no work of its own; it wraps ListDirectory with its own counters. One
        // call raises both the list_plus_dir and list_dir totals by one and records both the
        // listDirectoryPlus and listDirectory perf counters. The outer latency therefore includes
        // the inner one.
        StartTime startTime = new PerformanceCounter.StartTime();
        clientAPIWrapperStats.getDirStats().list_plus_dir.getLatency().start();
        clientAPIWrapperStats.getDirStats().list_plus_dir.getTotal().increment();
        Result<FileSystemAccessCommonStructure.ListDirectoryResponse> result = null;
        // The Result from ListDirectory is returned as is. Errors are already mapped inside it,
        // and ListDirectory already requests the file attributes.
        result = ListDirectory(ns, bucketName, path, cred, token, limit);
        clientAPIWrapperStats.getDirStats().list_plus_dir.getLatency().stop();
        FileServicePerfCounters.listDirectoryPlus.count(startTime);
        return result;
    }

    /**
     * THis API creates a symlink.
     * 
     * @param ns namespace
     * @param bucketName bucketName
     * @param target Link's target
     * @param link link name
     * @param cred Credential for files listed here
     * @return Error code in case of failure and ERROR_OK otherwise
     * @see Error
     * */
    public ObjectAccessException.Error CreateSymlink(String ns, String bucketName, String target, String link, Acl acl, Credential cred,
            Acl parentAcl, boolean createParent, Api.SymLinkType symLinkType) {
        // This method creates a link entry named link that points at target, and it counts under
        // the blob stats (create_symlink), not the directory stats.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("CreateSymlink : {} {} {} {} {}", ns, bucketName, target, link, cred);
        }

        clientAPIWrapperStats.getBlobStats().create_symlink.getLatency().start();
        clientAPIWrapperStats.getBlobStats().create_symlink.getTotal().increment();
        ObjectAccessException.Error result = ObjectAccessException.Error.ERROR_OK;
        try {
            // The argument order to BlobAPI is target, then link, then cred, acl, parentAcl,
            // createParent and symLinkType. Swapping target and link here would create the link
            // under the wrong name.
            _blobAPI.createSymlink(ns, bucketName, target, link, cred, acl, parentAcl, createParent, symLinkType, _headType);
        } catch (ObjectAccessException e) {
            _log.error("Error creating symlink {} : {}", link, e);
            result = e.getError();
        } catch (Exception e) {
            _log.error("Error creating symlink {} : {}", link, e);
            // Any other exception becomes ERROR_INTERNAL.
            result = ObjectAccessException.Error.ERROR_INTERNAL;
        }
        clientAPIWrapperStats.getBlobStats().create_symlink.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("CreateSymlink Status : {}", result);
        }
        FileServicePerfCounters.createSymlink.count(startTime);
        return result;
    }

    /**
     * THis API deletes symlink.
     * 
     * @param ns namespace
     * @param bucketName bucketName
     * @param link link name
     * @param cred Credential for files listed here
     * @return Error code in case of failure and ERROR_OK otherwise
     * @see Error
     * */
    public ObjectAccessException.Error DeleteSymlink(String ns, String bucketName, String link, Credential cred, boolean createParent) {
        // This method deletes the link entry named link and counts under delete_symlink.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("DeleteSymlink : {} {} {} {}", ns, bucketName, link, cred);
        }
        clientAPIWrapperStats.getBlobStats().delete_symlink.getLatency().start();
        clientAPIWrapperStats.getBlobStats().delete_symlink.getTotal().increment();
        ObjectAccessException.Error result = ObjectAccessException.Error.ERROR_OK;
        try {
            // Only the link name and credential reach BlobAPI for the delete.
            _blobAPI.deleteSymlink(ns, bucketName, link, cred, _headType);
        } catch (ObjectAccessException e) {
            _log.error("Error deleting symlink {} : {}", link, e);
            result = e.getError();
        } catch (Exception e) {
            _log.error("Error deleting symlink {} : {}", link, e);
            // Unexpected failures are mapped to ERROR_INTERNAL.
            result = ObjectAccessException.Error.ERROR_INTERNAL;
        }
        clientAPIWrapperStats.getBlobStats().delete_symlink.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("DeleteSymlink Status : {}", result);
        }
        FileServicePerfCounters.deleteSymlink.count(startTime);
        return result;
    }

    /**
     * API to get user metadata information stored for an object. This will return a subset of the
     * metadata requested by the user as in param.
     */
    public Result<Map<String, UserMetadataRecord>> GetUserMetadata(String namespace, String bucketName, String pathName, Credential cred,
            Set<String> selectedKeysForUmd) {

        // This method counts under getuser_metadata and returns the user metadata records keyed as
        // BlobAPI returns them.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetUserMetadata : {} {} {} {}", namespace, bucketName, pathName, cred);
        }
        clientAPIWrapperStats.getMetadataStats().getuser_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getuser_metadata.getTotal().increment();
        Result<Map<String, UserMetadataRecord>> result = null;
        try {
            // selectedKeysForUmd is passed through unchanged, and the filtering to those keys is
            // done by BlobAPI.
            Map<String, UserMetadataRecord> umdRecordList = _blobAPI.getUserMetadata(namespace, bucketName, pathName, cred, _headType,
                    selectedKeysForUmd);
            result = new Result<>(umdRecordList, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting usermetadata {} : {}", pathName, e);
            result = new Result<Map<String, UserMetadataRecord>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting usermetadata {} : {}", pathName, e);
            // Any other failure yields ERROR_INTERNAL with a null map.
            result = new Result<Map<String, UserMetadataRecord>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getuser_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetUserMetadata Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getUserMetadata.count(startTime);
        return result;
    }

    /**
     * API to get Bucket HEAD metadata. Not supported; always returns ERROR_API_INVALID.
     */
    public Result<Map<String, String>> GetBucketHeadMetadata(String namespace, String bucketName, Credential cred) {

        // No BlobAPI call is made. The counters still move, so each unsupported call shows up in
        // the stats.
        StartTime startTime = new PerformanceCounter.StartTime();
        clientAPIWrapperStats.getMetadataStats().getbuckethead_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getbuckethead_metadata.getTotal().increment();
        clientAPIWrapperStats.getMetadataStats().getbuckethead_metadata.getLatency().stop();
        FileServicePerfCounters.getBucketHeadMetadata.count(startTime);
        // Unlike the bucket methods above, this method returns a non-null Result, so callers can
        // read error() directly.
        return new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_API_INVALID);
    }

    /**
     * API to set the bucket head metadata. Not supported; always returns ERROR_API_INVALID.
     * */
    public Result<Map<String, String>> SetBucketHeadMetadata(String namespace, String bucketName, Credential cred,
            Map<String, String> attrepairs, String versionOfMdOperation) {

        // This is the same unsupported pattern: the counters are updated and nothing is written.
        StartTime startTime = new PerformanceCounter.StartTime();
        clientAPIWrapperStats.getMetadataStats().setbuckethead_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().setbuckethead_metadata.getTotal().increment();

        clientAPIWrapperStats.getMetadataStats().setbuckethead_metadata.getLatency().stop();
        FileServicePerfCounters.setBucketHeadMetadata.count(startTime);
        // The attribute pairs and version string passed in are ignored.
        return new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_API_INVALID);
    }

    /**
     * API to get Namespace HEAD metadata. Not supported; always returns ERROR_API_INVALID.
     * 
     */
    public Result<Map<String, String>> GetNamespaceHeadMetadata(String namespace, Credential cred) {

        // No lookup is made; only the getnamespacehead_metadata counters and the perf counter are
        // recorded.
        StartTime startTime = new PerformanceCounter.StartTime();
        clientAPIWrapperStats.getMetadataStats().getnamespacehead_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getnamespacehead_metadata.getTotal().increment();
        clientAPIWrapperStats.getMetadataStats().getnamespacehead_metadata.getLatency().stop();
        FileServicePerfCounters.getNamespaceHeadMetadata.count(startTime);
        // Callers get a non-null Result whose error is ERROR_API_INVALID and whose map is null.
        return new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_API_INVALID);
    }

    /**
     * API to set namespace Metadata. Not supported; always returns ERROR_API_INVALID.
     * */
    public Result<String> SetNamespaceHeadMetadata(String namespace, Credential cred, Map<String, String> attrepairs) {
        // This method is counted, then always rejected with ERROR_API_INVALID.
        StartTime startTime = new PerformanceCounter.StartTime();
        clientAPIWrapperStats.getMetadataStats().setnamespacehead_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().setnamespacehead_metadata.getTotal().increment();
        clientAPIWrapperStats.getMetadataStats().setnamespacehead_metadata.getLatency().stop();
        FileServicePerfCounters.setNamespaceHeadMetadata.count(startTime);
        // The returned Result has a null payload.
        return new Result<String>(null, ObjectAccessException.Error.ERROR_API_INVALID);

    }

    /**
     * API to get user metadata information stored for an object.
     */
    public Result<Map<String, UserMetadataRecord>> GetAllUserMetadata(String namespace, String bucketName, String pathName, Credential cred) {
        // Unlike GetUserMetadata, no key filter is sent, so this method counts under
        // getalluser_metadata.
        StartTime startTime = new StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetAllUserMetadata : {} {} {} {}", namespace, bucketName, pathName, cred);
        }
        clientAPIWrapperStats.getMetadataStats().getalluser_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getalluser_metadata.getTotal().increment();
        Result<Map<String, UserMetadataRecord>> result = null;
        try {
            // The map from BlobAPI is returned unchanged inside the Result.
            Map<String, UserMetadataRecord> umdRecordList = _blobAPI.getAllUserMetadata(namespace, bucketName, pathName, cred, _headType);
            result = new Result<Map<String, UserMetadataRecord>>(umdRecordList, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting all usermetadata {} : {}", pathName, e);
            result = new Result<Map<String, UserMetadataRecord>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting all usermetadata {} : {}", pathName, e);
            // Any other failure yields ERROR_INTERNAL and a null map.
            result = new Result<Map<String, UserMetadataRecord>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getalluser_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetAllUserMetadata Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getAllUserMetadata.count(startTime);
        return result;
    }

    /**
     * API to set usermetadata information stored for an object.
     * */
    public Result<ObjectWriteResponse> SetUserMetadata(String namespace, String bucketName, String pathName, Credential cred,
            Set<UserMetadataRecord> umdRecords, boolean isPrivilegedOperation) {

        // This method writes user metadata records for pathName and counts under setuser_metadata.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("SetUserMetadata : {} {} {} {} {}", namespace, bucketName, pathName, cred, umdRecords);
        }
        clientAPIWrapperStats.getMetadataStats().setuser_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().setuser_metadata.getTotal().increment();
        Result<ObjectWriteResponse> result = null;
        try {
            // The record set and isPrivilegedOperation are passed straight through, and the
            // ObjectWriteResponse is returned unchanged.
            ObjectWriteResponse resp = _blobAPI.setUserMetadata(namespace, bucketName, pathName, cred, _headType, umdRecords,
                    isPrivilegedOperation);
            result = new Result<ObjectWriteResponse>(resp, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error writing blob :{}", e);
            // The backend's error code is kept for the caller.
            result = new Result<ObjectWriteResponse>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error writing blob :{}", e);
            result = new Result<ObjectWriteResponse>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().setuser_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("SetUserMetadata Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.setUserMetadata.count(startTime);
        return result;
    }

    /**
     * API to get system metadata information stored for an object. This will return a subset of the
     * metadata requested by the user as in param.
     * */
    public Result<Map<String, String>> GetSystemMetadata(String namespace, String bucketName, String pathName, Credential cred,
            Set<String> selectedKeysForSMd) {

        // This is the selected-keys overload. Unlike the other GetSystemMetadata overloads, it
        // does not add the nlink entry to the map.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetSystemMetadata : {} {} {} {}", namespace, bucketName, pathName, cred);
        }

        clientAPIWrapperStats.getMetadataStats().getsystem_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getsystem_metadata.getTotal().increment();
        Result<Map<String, String>> result = null;
        try {
            // Only the keys in selectedKeysForSMd are requested, and the map comes back unchanged.
            Map<String, String> smdMap = _blobAPI.getSystemMetadata(namespace, bucketName, pathName, cred, _headType, selectedKeysForSMd);
            result = new Result<>(smdMap, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting all usermetadata {} : {}", pathName, e);
            result = new Result<Map<String, String>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting all usermetadata {} : {}", pathName, e);
            // Any other failure yields ERROR_INTERNAL.
            result = new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getsystem_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetSystemMetadata Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getSystemMetadata.count(startTime);
        return result;
    }

    /**
     * This overload takes no key set. Instead it requests the Nfs3Utils file attribute names and
     * then adds an nlink entry. It counts under getallsystem_metadata and under the
     * getSystemMetadataWithFakeSMD perf counter, which keeps it separate from the selected-keys
     * overload.
     */
    public Result<Map<String, String>> GetSystemMetadata(String namespace, String bucketName, String pathName, Credential cred) {
        StartTime startTime = new StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetSystemMetadata : {} {} {} {}", namespace, bucketName, pathName, cred);
        }

        clientAPIWrapperStats.getMetadataStats().getallsystem_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getallsystem_metadata.getTotal().increment();
        Result<Map<String, String>> result = null;
        try {
            // The key set passed to BlobAPI comes from Nfs3Utils, not from the caller.
            Map<String, String> smdMap = _blobAPI.getSystemMetadata(namespace, bucketName, pathName, cred, _headType,
                    Nfs3Utils.getFileAttributeNames());
            // This call mutates the returned map in place. A null map throws NullPointerException,
            // and an unmodifiable map throws UnsupportedOperationException; both are caught below
            // as ERROR_INTERNAL. Any nlink value returned by BlobAPI is replaced, so {"nlink":"3"}
            // becomes {"nlink":"1"}.
            addFakeSmdEntries(smdMap);
            result = new Result<>(smdMap, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting all usermetadata {} : {}", pathName, e);
            result = new Result<Map<String, String>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting all usermetadata {} : {}", pathName, e);
            // Any exception, including one thrown by addFakeSmdEntries, becomes ERROR_INTERNAL.
            result = new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getallsystem_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetSystemMetadata Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getSystemMetadataWithFakeSMD.count(startTime);
        return result;
    }

    /**
     * This method looks up system metadata by blob handle with the Nfs3Utils attribute names, then
     * adds nlink in the same way as the path overload.
     */
    public Result<Map<String, String>> GetSystemMetadataByHandle(String namespace, String bucketName, String blobHandle, Credential cred) {
        StartTime startTime = new StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetSystemMetadataByHandle : {} {} {} {}", namespace, bucketName, blobHandle, cred);
        }

        clientAPIWrapperStats.getMetadataStats().getallsystembyhandle_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getallsystembyhandle_metadata.getTotal().increment();
        Result<Map<String, String>> result = null;
        try {
            // The head type and the attribute name set are passed together with the handle.
            Map<String, String> smdMap = _blobAPI.getSystemMetadataByHandle(namespace, bucketName, blobHandle, cred, _headType,
                    Nfs3Utils.getFileAttributeNames());
            // The same in-place nlink overwrite is applied, with the same failure handling for
            // null or unmodifiable maps.
            addFakeSmdEntries(smdMap);
            result = new Result<>(smdMap, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting systemmetadata by handle {} : {}", blobHandle, e);
            result = new Result<Map<String, String>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting systemmetadata by handle {} : {}", blobHandle, e);
            // Any other exception becomes ERROR_INTERNAL.
            result = new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getallsystembyhandle_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetSystemMetadataByHandle Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getSystemMetadataByHandle.count(startTime);
        return result;
    }

    /**
     * This method is public static and mutates the given map in place rather than returning a
     * copy. The map must be non-null and modifiable, and the put replaces any nlink value already
     * present. Three of the GetSystemMetadata-style methods here call it; the selected-keys
     * overload, GetStatMetadata and the head variants do not.
     */
    public static void addFakeSmdEntries(Map<String, String> smdMap) {
        // Every entry reports a fixed link count of one
        smdMap.put("nlink", "1");

    }

    /**
     * This method resolves pathName relative to parentBlobHandle and uses the caller's key set. It
     * shares the getsystem_metadata stats with the selected-keys overload, and only the
     * getSystemMetadataByParent perf counter tells the two apart.
     */
    public Result<Map<String, String>> GetSystemMetadata(String namespace, String bucketName, String parentBlobHandle, String pathName,
            Credential cred, Set<String> selectedKeysForSMd) {

        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetSystemMetadataByParent : {} {} {} {}", namespace, bucketName, parentBlobHandle, pathName, cred);
        }

        clientAPIWrapperStats.getMetadataStats().getsystem_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getsystem_metadata.getTotal().increment();
        Result<Map<String, String>> result = null;
        try {
            // The parent handle and path are passed as separate arguments, followed by the head
            // type and selectedKeysForSMd.
            Map<String, String> smdMap = _blobAPI.getSystemMetadata(namespace, bucketName, parentBlobHandle, pathName, cred, _headType,
                    selectedKeysForSMd);
            // nlink is added here as well, even though the caller chose the keys. A key set that
            // omits nlink still gets nlink set to "1".
            addFakeSmdEntries(smdMap);
            result = new Result<>(smdMap, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting usermetadataByParent {}/{} : {}", parentBlobHandle, pathName, e);
            result = new Result<Map<String, String>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting usermetadataByParent {}/{} : {}", parentBlobHandle, pathName, e);
            // Any other exception becomes ERROR_INTERNAL with a null map.
            result = new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getsystem_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetSystemMetadataByParent Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getSystemMetadataByParent.count(startTime);
        return result;

    }

    /**
     * This method writes the systemMd map to pathName and counts under setsystem_metadata.
     */
    public Result<ObjectWriteResponse> SetSystemMetadata(String namespace, String bucketName, String pathName, Credential cred,
            Map<String, String> systemMd, boolean isPrivilegedOperation) {
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("SetSystemMetadata : {} {} {} {} {}", namespace, bucketName, pathName, cred, systemMd);
        }
        clientAPIWrapperStats.getMetadataStats().setsystem_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().setsystem_metadata.getTotal().increment();

        Result<ObjectWriteResponse> result = null;
        try {
            // The map and isPrivilegedOperation are forwarded unchanged, and the
            // ObjectWriteResponse is returned as is.
            ObjectWriteResponse resp = _blobAPI.setSystemMetadata(namespace, bucketName, pathName, cred, _headType, systemMd,
                    isPrivilegedOperation);
            result = new Result<ObjectWriteResponse>(resp, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error setsystemetadata :{}", e);
            result = new Result<ObjectWriteResponse>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error setsystemetadata :{}", e);
            // Any other failure becomes ERROR_INTERNAL.
            result = new Result<ObjectWriteResponse>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().setsystem_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("SetSystemMetadata Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.setSystemMetadata.count(startTime);
        return result;
    }

    /**
     * 
     * API to delete user metadata information stored for an object.
     * */
    public ObjectAccessException.Error DeleteUserMetadata(String namespace, String bucketName, String pathName, Credential cred,
            Set<String> umdKeysToBeDeleted) {

        // This method returns only an Error code. ERROR_OK means the deleteUserMetadata call
        // returned without throwing.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("DeleteUserMetadata : {} {} {} {} {}", namespace, bucketName, pathName, cred, umdKeysToBeDeleted);
        }
        clientAPIWrapperStats.getMetadataStats().deleteuser_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().deleteuser_metadata.getTotal().increment();
        ObjectAccessException.Error result = ObjectAccessException.Error.ERROR_OK;
        try {
            // Only the keys in umdKeysToBeDeleted are sent, and an empty set is forwarded as is.
            _blobAPI.deleteUserMetadata(namespace, bucketName, pathName, cred, _headType, umdKeysToBeDeleted);
        } catch (ObjectAccessException e) {
            _log.error("Error deleting usermetadata {} : {}", pathName, e);
            result = e.getError();
        } catch (Exception e) {
            _log.error("Error deleting usermetadata {} : {}", pathName, e);
            // Any other exception becomes ERROR_INTERNAL.
            result = ObjectAccessException.Error.ERROR_INTERNAL;
        }
        clientAPIWrapperStats.getMetadataStats().deleteuser_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("DeleteUserMetadata Status : {}", result);
        }
        FileServicePerfCounters.deleteUserMetadata.count(startTime);
        return result;
    }

    /**
     * Get stat information on the given file.
     */
    public Result<Map<String, String>> GetStatMetadata(String namespace, String bucketName, String pathName, Credential cred) {
        // This method returns the stat map from BlobAPI.getStat unchanged. No nlink entry is added
        // here, unlike in the GetSystemMetadata overloads that call addFakeSmdEntries.
        StartTime startTime = new StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetSystemMetadata : {} {} {} {}", namespace, bucketName, pathName, cred);
        }
        clientAPIWrapperStats.getMetadataStats().getstat_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getstat_metadata.getTotal().increment();
        Result<Map<String, String>> result = null;
        try {
            // The map is wrapped without being copied or filtered.
            Map<String, String> smdMap = _blobAPI.getStat(namespace, bucketName, pathName, cred, _headType);
            result = new Result<>(smdMap, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting ClientApi_GetStatMetadata for {} : {}", pathName, e);
            result = new Result<Map<String, String>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting ClientApi_GetStatMetadata for {} : {}", pathName, e);
            // Any other failure yields ERROR_INTERNAL.
            result = new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getstat_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetSystemMetadata Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getStatMetadata.count(startTime);
        return result;
    }

    /**
     * Get link stat information on the given file.
     */
    public Result<Map<String, String>> GetLinkStat(String namespace, String bucketName, String pathName, Credential cred) {
        // This method calls getLinkStat rather than getStat, and it counts under getlinkstat.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetLinkStat : {} {} {} {}", namespace, bucketName, pathName, cred);
        }
        clientAPIWrapperStats.getMetadataStats().getlinkstat.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getlinkstat.getTotal().increment();
        Result<Map<String, String>> result = null;
        try {
            // The returned map is passed through unchanged.
            Map<String, String> smdMap = _blobAPI.getLinkStat(namespace, bucketName, pathName, cred, _headType);
            result = new Result<>(smdMap, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting linkstat for {} : {}", pathName, e);
            result = new Result<Map<String, String>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting linkstat for {} : {}", pathName, e);
            // Any other failure yields ERROR_INTERNAL and a null map.
            result = new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getlinkstat.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetLinkStat Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getLinkStat.count(startTime);
        return result;
    }

    /**
     * 
     * API to get the stats of a blobhandle
     * */
    public Result<Map<String, String>> GetLinkStatByHandle(String namespace, String bucketName, String blobHandle, Credential cred) {

        // This is the handle-based twin of GetLinkStat, counting under getlinkstatbyhandle.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetLinkStatByHandle : {} {} {} {}", namespace, bucketName, blobHandle, cred);
        }

        clientAPIWrapperStats.getMetadataStats().getlinkstatbyhandle.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getlinkstatbyhandle.getTotal().increment();
        Result<Map<String, String>> result = null;
        try {
            // The map is wrapped as is, with no nlink entry added.
            Map<String, String> smdMap = _blobAPI.getLinkStatByHandle(namespace, bucketName, blobHandle, cred, _headType);
            result = new Result<>(smdMap, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting all GetLinkStatByHandle {} : {}", blobHandle, e);
            result = new Result<Map<String, String>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting all GetLinkStatByHandle {} : {}", blobHandle, e);
            // Any other exception becomes ERROR_INTERNAL.
            result = new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getlinkstatbyhandle.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetLinkStatByHandle Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getLinkStatByHandle.count(startTime);
        return result;

    }

    /**
     * API to get ACL information
     * */
    public Result<Acl> GetAcl(String namespace, String bucketName, String pathName, Credential cred) {
        // This method fetches the Acl for pathName and counts under getacl.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetAcl : {} {} {} {}", namespace, bucketName, pathName, cred);
        }
        clientAPIWrapperStats.getMetadataStats().getacl.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getacl.getTotal().increment();
        Result<Acl> result = null;
        try {
            // The Acl from BlobAPI is returned unchanged; a null Acl comes back with ERROR_OK.
            Acl smdMap = _blobAPI.getAcl(namespace, bucketName, pathName, cred, _headType);
            result = new Result<>(smdMap, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting GetAcl for {} : {}", pathName, e);
            result = new Result<Acl>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting GetAcl for {} : {}", pathName, e);
            // Any other failure becomes ERROR_INTERNAL.
            result = new Result<Acl>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getacl.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetAcl Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getAcl.count(startTime);
        return result;
    }

    /**
     * API to get ACL information
     * */
    public Result<Acl> GetAclByHandle(String namespace, String bucketName, String blobHandle, Credential cred) {
        // This is the handle-based twin of GetAcl, counting under getaclbyhandle.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetAclByHandle : {} {} {} {}", namespace, bucketName, blobHandle, cred);
        }
        clientAPIWrapperStats.getMetadataStats().getaclbyhandle.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getaclbyhandle.getTotal().increment();
        Result<Acl> result = null;
        try {
            // The Acl is returned unchanged inside the Result.
            Acl smdMap = _blobAPI.getAclByHandle(namespace, bucketName, blobHandle, cred, _headType);
            result = new Result<>(smdMap, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting GetAclByHandle for {} : {}", blobHandle, e);
            result = new Result<Acl>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting GetAclByHandle for {} : {}", blobHandle, e);
            // Any other failure becomes ERROR_INTERNAL.
            result = new Result<Acl>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getaclbyhandle.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetAclByHandle Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getAclByHandle.count(startTime);
        return result;
    }

    /**
     * API to modify ACL to a resource
     * */
    public ObjectAccessException.Error SetAcl(String namespace, String bucketName, String pathName, Credential cred, Acl aclInput) {
        // This method replaces the ACL on pathName with aclInput and returns only an Error code.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("SetAcl : {} {} {} {} {}", namespace, bucketName, pathName, cred, aclInput);
        }

        clientAPIWrapperStats.getMetadataStats().setacl.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().setacl.getTotal().increment();
        ObjectAccessException.Error result = ObjectAccessException.Error.ERROR_OK;
        try {
            // aclInput is passed as given; this method does not merge it with the existing ACL.
            _blobAPI.setAcl(namespace, bucketName, pathName, cred, _headType, aclInput);
        } catch (ObjectAccessException e) {
            _log.error("Error setting acl {} : {}", pathName, e);
            result = e.getError();
        } catch (Exception e) {
            _log.error("Error setting acl {} : {}", pathName, e);
            // Unexpected failures are mapped to ERROR_INTERNAL.
            result = ObjectAccessException.Error.ERROR_INTERNAL;
        }
        clientAPIWrapperStats.getMetadataStats().setacl.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("SetAcl Status : {}", result);
        }
        FileServicePerfCounters.setAcl.count(startTime);
        return result;
    }

    /**
     * API to modify Acl by handle
     * */
    public ObjectAccessException.Error SetAclByHandle(String namespace, String bucketName, String blobHandle, Credential cred,
            Acl aclInput) {

        // This is the handle-based twin of SetAcl, counting under setaclbyhandle.
        StartTime startTime = new PerformanceCounter.StartTime();

        if (_log.isDebugEnabled()) {
            _log.debug("SetAclByHandle : {} {} {} {}", namespace, bucketName, blobHandle, cred);
        }
        clientAPIWrapperStats.getMetadataStats().setaclbyhandle.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().setaclbyhandle.getTotal().increment();
        ObjectAccessException.Error result = ObjectAccessException.Error.ERROR_OK;
        try {
            // The handle, head type and aclInput are forwarded in that order.
            _blobAPI.setAclByHandle(namespace, bucketName, blobHandle, cred, _headType, aclInput);
        } catch (ObjectAccessException e) {
            _log.error("Error setting SetAclByHandle {} : {}", blobHandle, e);
            result = e.getError();
        } catch (Exception e) {
            _log.error("Error setting SetAclByHandle {} : {}", blobHandle, e);
            // Any other exception becomes ERROR_INTERNAL.
            result = ObjectAccessException.Error.ERROR_INTERNAL;
        }
        clientAPIWrapperStats.getMetadataStats().setaclbyhandle.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("SetAclByHandle Status : {}", result);
        }
        FileServicePerfCounters.setAclByHandle.count(startTime);
        return result;
    }

    /**
     * API to get System Metadata reserved for ".HEAD"
     * */
    public Result<Map<String, String>> GetHeadSystemMetadata(String namespace, String bucketName, String pathName, Credential cred,
            Set<String> selectedKeysForSMd) {

        // This method calls getHeadSystemMetadata with the caller's key set and counts under
        // getheadsystem_metadata.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetHeadSystemMetadata : {} {} {} {} {}", namespace, bucketName, pathName, cred, selectedKeysForSMd);
        }
        clientAPIWrapperStats.getMetadataStats().getheadsystem_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getheadsystem_metadata.getTotal().increment();
        Result<Map<String, String>> result = null;
        try {
            // The key set is passed through, and the map is returned unchanged with no nlink entry
            // added.
            Map<String, String> smdMap = _blobAPI.getHeadSystemMetadata(namespace, bucketName, pathName, cred, _headType,
                    selectedKeysForSMd);
            result = new Result<>(smdMap, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting GetHeadSystemMetadata for {} : {}", pathName, e);
            result = new Result<Map<String, String>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting GetHeadSystemMetadata for {} : {}", pathName, e);
            // Any other failure yields ERROR_INTERNAL.
            result = new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getheadsystem_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetHeadSystemMetadata Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.GetHeadSystemMetadata.count(startTime);
        return result;

    }

    /**
     * API to get system Metadata for "HEAD" file
     * */
    public Result<Map<String, String>> GetAllHeadSystemMetadata(String namespace, String bucketName, String pathName, Credential cred) {

        // This method fetches the head system metadata without a key filter and counts under
        // getallheadsystem_metadata.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("GetAllHeadSystemMetadata : {} {} {} {}", namespace, bucketName, pathName, cred);
        }
        clientAPIWrapperStats.getMetadataStats().getallheadsystem_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().getallheadsystem_metadata.getTotal().increment();
        Result<Map<String, String>> result = null;
        try {
            // The map from getAllHeadSystemMetadata is returned unchanged.
            Map<String, String> smdMap = _blobAPI.getAllHeadSystemMetadata(namespace, bucketName, pathName, cred, _headType);
            result = new Result<>(smdMap, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error getting GetHeadSystemMetadata for {} : {}", pathName, e);
            result = new Result<Map<String, String>>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error getting GetHeadSystemMetadata for {} : {}", pathName, e);
            // Any other failure yields ERROR_INTERNAL.
            result = new Result<Map<String, String>>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().getallheadsystem_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("GetAllHeadSystemMetadata Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.getAllHeadSystemMetadata.count(startTime);
        return result;

    }

    /**
     * API to set System Metadata reserved for ".HEAD"
     * */
    public Result<ObjectWriteResponse> SetHeadSystemMetadata(String namespace, String bucketName, String pathName, Credential cred,
            Map<String, String> systemMd, boolean isPrivilegedOperation) {

        // This method counts under setheadsystem_metadata and the setHeadSystemMetadata perf
        // counter.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("SetHeadSystemMetadata : {} {} {} {} {}", namespace, bucketName, pathName, cred, systemMd);
        }
        clientAPIWrapperStats.getMetadataStats().setheadsystem_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().setheadsystem_metadata.getTotal().increment();

        Result<ObjectWriteResponse> result = null;
        try {
            // The same BlobAPI.setSystemMetadata call as SetSystemMetadata is made here, with the
            // same arguments. As far as this class goes, the two methods differ only in the
            // counters they update.
            ObjectWriteResponse resp = _blobAPI.setSystemMetadata(namespace, bucketName, pathName, cred, _headType, systemMd,
                    isPrivilegedOperation);
            result = new Result<ObjectWriteResponse>(resp, ObjectAccessException.Error.ERROR_OK);
        } catch (ObjectAccessException e) {
            _log.error("Error setheadsystemetadata :{}", e);
            result = new Result<ObjectWriteResponse>(null, e.getError());
        } catch (Exception e) {
            _log.error("Error setheadsystemetadata :{}", e);
            // Any other failure becomes ERROR_INTERNAL.
            result = new Result<ObjectWriteResponse>(null, ObjectAccessException.Error.ERROR_INTERNAL);
        }
        clientAPIWrapperStats.getMetadataStats().setheadsystem_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("SetHeadSystemMetadata Result : {}, Status : {}", result.result(), result.error());
        }
        FileServicePerfCounters.setHeadSystemMetadata.count(startTime);
        return result;

    }

    /**
     * API to delete System Metadata reserved for ".HEAD"
     * */
    public ObjectAccessException.Error DeleteHeadSystemMetadata(String namespace, String bucketName, String pathName, Credential cred,
            Set<String> keys) {

        // This method removes the given keys through deleteHeadSystemMetadata and returns only an
        // Error code.
        StartTime startTime = new PerformanceCounter.StartTime();
        if (_log.isDebugEnabled()) {
            _log.debug("DeleteHeadSystemMetadata : {} {} {} {}", namespace, bucketName, pathName, cred);
        }
        clientAPIWrapperStats.getMetadataStats().deleteheadsystem_metadata.getLatency().start();
        clientAPIWrapperStats.getMetadataStats().deleteheadsystem_metadata.getTotal().increment();
        ObjectAccessException.Error result = ObjectAccessException.Error.ERROR_OK;
        try {
            // The keys set is forwarded unchanged, and an empty set is passed as is.
            _blobAPI.deleteHeadSystemMetadata(namespace, bucketName, pathName, cred, _headType, keys);
        } catch (ObjectAccessException e) {
            _log.error("Error deleting DeleteHeadSystemMetadata {} : {}", pathName, e);
            result = e.getError();
        } catch (Exception e) {
            _log.error("Error deleting DeleteHeadSystemMetadata {} : {}", pathName, e);
            // Any other exception becomes ERROR_INTERNAL.
            result = ObjectAccessException.Error.ERROR_INTERNAL;
        }
        clientAPIWrapperStats.getMetadataStats().deleteheadsystem_metadata.getLatency().stop();
        if (_log.isDebugEnabled()) {
            _log.debug("DeleteHeadSystemMetadata Status : {}", result);
        }
        FileServicePerfCounters.deleteHeadSystemMetadata.count(startTime);
        return result;
    }

    /**
     * API to update a blob lock
     *
     * @param namespace
     * @param bucketName
     * @param blobPath
     * @param objOwnerId
     * @param cred
     * @param lockOperationInfo
     * @return write response or error
     */
    public Result<ObjectWriteResponse> updateBlobLock(String namespace, String bucketName, String blobPath, String objOwnerId,
            Credential cred, LockTypes.LockOperationInfo lockOperationInfo) {
        // Unlike the other forwarding methods, this one updates no ClientAPIWrapperStats counters
        // and no perf counter. It also catches only ObjectAccessException, so any other exception,
        // including a NullPointerException from a null _blobAPI, propagates to the caller.
        Result<ObjectWriteResponse> result = null;
        try {
            // This debug call is unguarded and sits inside the try block.
            _log.debug("CreateObjectLock: namespace:{} bucket:{} blobPath:{} cred:{} lockOperationInfo:{}", namespace, bucketName, blobPath,
                    cred, lockOperationInfo);

            // objOwnerId and lockOperationInfo are passed through unchanged, and the
            // ObjectWriteResponse is returned as is.
            ObjectWriteResponse fileUpdateResponse = _blobAPI.updateBlobLock(namespace, bucketName, blobPath, objOwnerId, cred,
                    lockOperationInfo, _headType);
            result = new Result<ObjectWriteResponse>(fileUpdateResponse, ObjectAccessException.Error.ERROR_OK);

        } catch (ObjectAccessException e) {

            _log.error("CreateObjectLock error: namespace:{} bucket:{} blobPath:{} cred:{} lockOperationInfo:{} exception: {}", namespace,
                    bucketName, blobPath, cred, lockOperationInfo, e);

            // The backend's lock error code is returned with a null response.
            result = new Result<ObjectWriteResponse>(null, e.getError());
        }
        return result;
    }

    /**
     * API to test a blob lock
     *
     * @param namespace
     * @param bucketName
     * @param blobPath
     * @param objOwnerId
     * @param cred
     * @param lockOperationInfo
     * @return test lock response or error
     */
    public Result<TestLockResponse> testBlobLock(String namespace, String bucketName, String blobPath, String objOwnerId, Credential cred,
            LockTypes.LockOperationInfo lockOperationInfo) {
        // This method follows the same shape as updateBlobLock: no counters, and only
        // ObjectAccessException is turned into a Result.
        Result<TestLockResponse> result = null;
        try {
            _log.debug("TestObjectLock: namespace:{} bucket:{} blobPath:{} cred:{} lockOperationInfo:{}", namespace, bucketName, blobPath,
                    cred, lockOperationInfo);

            // testBlobLock receives the same owner id and lock operation info as the update call,
            // and its TestLockResponse is returned unchanged.
            TestLockResponse fileLockResponse = _blobAPI.testBlobLock(namespace, bucketName, blobPath, objOwnerId, cred, lockOperationInfo,
                    _headType);
            result = new Result<TestLockResponse>(fileLockResponse, ObjectAccessException.Error.ERROR_OK);

        } catch (ObjectAccessException e) {
            _log.error("TestObjectLock error: namespace:{} bucket:{} blobPath:{} cred:{} lockOperationInfo:{} exception: {}", namespace,
                    bucketName, blobPath, cred, lockOperationInfo, e);
            // The backend's error code is returned with a null response; other exception types
            // propagate to the caller.
            result = new Result<TestLockResponse>(null, e.getError());
        }
        return result;
    }
}
