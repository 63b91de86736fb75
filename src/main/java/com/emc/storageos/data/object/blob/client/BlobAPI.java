/*
 * Routes blob requests to storage. Most public methods build an ApiUserContext from the credential
 * and head type, then have the keypool layer validate the namespace and bucket, either for a named
 * operation (create, read, delete, list) or with null. Path-based methods usually test useFileApi
 * on the returned KeypoolData and then call either the file-system access layer or the data layer,
 * using an ObjectInfo derived from the path. Handle-based methods build ObjectInfo from the handle
 * plus the keypool's CoS and file-access fields. The only state shared between calls is the
 * injected collaborators and the static PerformanceCounter instances, which timed methods start on
 * entry and count before returning. Beyond routing, the class pages and sorts metadata queries in
 * memory, turns lock tests into yes/no answers with the conflicting lock, walks up a path looking
 * for an inherited ACL, and resolves handles and chunk locations.
 */
package com.emc.storageos.data.object.blob.client;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;
import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessCommonStructure;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessLayer;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemMetadata;
import com.emc.storageos.data.object.FileSystemAccessLayer.ObjectUUIDFactoryType;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.DirectoryCreateRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.DirectoryReadRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileCreateRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileCreateResponse;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileReadRequest;
import com.emc.storageos.data.object.RESTAccess.CreateObjectResult;
import com.emc.storageos.data.object.RESTAccess.DataAccessLayer;
import com.emc.storageos.data.object.RESTAccess.KeypoolAccessLayer;
import com.emc.storageos.data.object.RESTAccess.ObjectQueryResult;
import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.dataAccess.KeyPoolAclChecker;
import com.emc.storageos.data.object.enums.MetadataDirective;
import com.emc.storageos.data.object.enums.MetadataType;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.data.object.impl.ObjectRecordsHandler;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.ipc.protocol.Api;
import com.emc.storageos.data.object.request.ObjectReadRequest;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.data.object.request.lock.LockListEntry;
import com.emc.storageos.data.object.request.lock.LockListResponse;
import com.emc.storageos.data.object.request.lock.LockTypes;
import com.emc.storageos.data.object.request.lock.TestLockResponse;
import com.emc.storageos.data.object.utils.rangeMap.LockInfo;
import com.emc.storageos.data.object.utils.rangeMap.Range;
import com.emc.storageos.data.object.retention.RetentionInfo;
import com.emc.storageos.data.object.utils.BlobLocationResponse;
import com.emc.storageos.data.object.utils.BlobLocationResponseFactory;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.KeyPoolUtils;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.ObjectQuery;
import com.emc.storageos.data.object.utils.ObjectSystemMetadata;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.PreconditionRecord;
import com.emc.storageos.data.object.utils.SSAddressResolver;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.objcontrol.object.shared.RequestIdHelper;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolInfoEx;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Blob operations addressed by namespace, bucket and path or handle. Each call validates the
 * keypool for the caller first. Path-based calls then go to the file-system layer or the object
 * data layer depending on the bucket, while handle-based calls use the data layer directly.
 */
public class BlobAPI {
    private static final Logger _log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Spring-injected file-system layer. It serves path calls on file-system buckets, and also
     * every rename, directory, symlink, lock and getPathByHandle call, whatever the bucket mode.
     */
    @Autowired
    private FileSystemAccessLayer _fileSystemAccessLayer;

    /**
     * Spring-injected keypool layer. Nearly every call goes through its
     * validateKeypoolAndGetKpData. Metadata queries and the raw keypool lookups at the end of the
     * class use it directly.
     */
    @Autowired
    private KeypoolAccessLayer _kpAccess;

    /**
     * Spring-injected data layer. It serves path calls on object buckets and every handle-based
     * call that does not need a file-system-only operation.
     */
    @Autowired
    private DataAccessLayer _dataLayer;

    /**
     * Used only in getBlobLocation, where it is handed to BlobLocationResponseFactory together
     * with the address resolver.
     */
    @Autowired
    private ChunkClient _chunkClient;

    /**
     * Used only in getBlobLocation, passed on to build the location response from the data
     * indices.
     */
    @Autowired
    private SSAddressResolver _sSAddressResolver;

    /**
     * The handle-based createBlob counts this in a finally block, so calls that throw are timed as
     * well.
     */
    private static final PerformanceCounter createBlobWithHandleCounter = new PerformanceCounter("BlobAPI.createBlobWithHandle");

    /**
     * Creates a file under an existing parent directory named by handle. It validates the keypool
     * for CREATE_KEY and rejects object buckets. It then builds a FileCreateRequest keyed by
     * blobName and returns the file layer's response unchanged. Unlike the path-based overload, a
     * null etag is replaced with an ObjectMD5 built from null before the request is built.
     */
    public FileCreateResponse createBlob(String namespace, String bucket, String parentHandle, String blobName,
            Credential cred,  Acl acl, int contentLength, boolean overwriteData, HeadType headType,
            Callable<Map<MetadataType, Map<String, String>>> chunkCallback, InputStream inputStream,
            Map<String, String> systemMd, Set<UserMetadataRecord> userMd, ObjectMD5 etag) throws ObjectAccessException {

        // Taken before the try, so the finally block always has a start time to count against,
        // even when validation throws.
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        try {
            ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
            KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.CREATE_KEY);
            // Handle-based create works only for file-system buckets, because the file is placed
            // under a parent handle.
            if (!useFileApi(kpData)) {
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED, "handle based createBlob cannot be used with non-filesystem bucket");
            }

            ApiBaseRequest apiBaseRequest = new ApiBaseRequest(namespace, bucket, blobName, apiUserContext);

            // The contentLength int widens to the request's length. The six arguments after
            // inputStream pass systemMd as given, null, userMd, the default UUID factory, no
            // ancestor ACL, and createAncestor=false, so missing ancestors are not created through
            // this overload.
            FileCreateRequest req = new FileCreateRequest(apiBaseRequest, blobName, contentLength, acl,
                    etag == null ? new ObjectMD5(null) : etag, inputStream, systemMd, null, userMd, ObjectUUIDFactoryType.DEFAULT_FACTORY, null, false,
                    overwriteData, apiUserContext.getHeadType()
            );
            // The parent is addressed by handle, and the same handle is passed to createFile.
            req.setParentOid(parentHandle);

            //Set default group & permissions
            req.setDefaultGroup(kpData.defaultGroupName, kpData.defaultGroupFilePermissions);
            // New files get the keypool's default group with file permissions. Any ancestors
            // created along the way get it with directory permissions.
            req.setAncestorDefaultGroup(kpData.defaultGroupName, kpData.defaultGroupDirPermissions);
            // The parent handle is passed both here and inside the request. The trailing false is
            // the same flag the path-based create passes.
            return _fileSystemAccessLayer.createFile(parentHandle, kpData, req, false);

        } finally {
            createBlobWithHandleCounter.count(startTime);
        }
    }


    /**
     * Counted only after each successful branch of the path-based createBlob. A call that throws
     * is not timed.
     */
    private static final PerformanceCounter createBlobCounter = new PerformanceCounter("BlobAPI.createBlob");

    /**
     * Creates a blob at a full path and returns a (handle, name) pair. Both sides come from the
     * file layer on file-system buckets. On object buckets the left side is "" and the right side
     * is the object name reported by createObject. ancestorAcl and createAncestor affect only the
     * file branch.
     */
    public Pair<String, String> createBlob(
            String namespace,
            String bucket,
            String blobPath,
            Credential cred,
            Acl acl,
            long contentLength,
            InputStream inputStream,
            Acl ancestorAcl,
            boolean createAncestor,
            boolean overwriteData,
            HeadType headType,
            Callable<Map<MetadataType, Map<String, String>>> chunkCallback,
            Map<String, String> systemMd,
            Set<UserMetadataRecord> userMd,
            ObjectMD5 etag
    ) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        // Unlike most other methods here, the path-based create does not call
        // RequestIdHelper.setRequestId before validating.
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        ApiBaseRequest apiBaseRequest = new ApiBaseRequest(namespace, bucket, blobPath, apiUserContext);
        // CREATE_KEY makes the keypool layer check create permission in addition to validating the
        // bucket.
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.CREATE_KEY);

        // File-system buckets return the new file's oid and name. Object buckets return an empty
        // handle and the object name.
        if (useFileApi(kpData)) {

            // On the file path, systemMd, userMd and chunkCallback are not passed on. Only the
            // object path uses them.
            FileCreateRequest req = new FileCreateRequest(
                    apiBaseRequest,
                    blobPath,
                    contentLength,
                    acl,
                    etag,
                    inputStream,
                    null,
                    null,
                    null,
                    ObjectUUIDFactoryType.DEFAULT_FACTORY,
                    ancestorAcl,
                    createAncestor,
                    overwriteData,
                    apiUserContext.getHeadType());

            // This overload of createFile takes no parent handle, so the request's path decides
            // where the file goes.
            FileCreateResponse fileCreateResponse = _fileSystemAccessLayer.createFile(kpData, req, false);
            Pair<String, String> pair = new Pair(fileCreateResponse.get_oid(), fileCreateResponse.getObjectName());
            createBlobCounter.count(startTime);
            return pair;
        } else {

            // The ObjectInfo is derived from the keypool and the path, which is used as the object
            // key.
            ObjectInfo objectInfo =  DataAccessLayer.getObjectInfo(kpData, blobPath);
            // The object branch forwards system and user metadata, the etag, the head type and the
            // chunk callback that the file branch drops. Two arguments are null and the final flag
            // is false.
            CreateObjectResult createObjectResult =  _dataLayer.createObject(
                    objectInfo,
                    blobPath,
                    null,
                    kpData,
                    contentLength,
                    inputStream,
                    cred,
                    acl,
                    systemMd,
                    null,
                    userMd,
                    etag,
                    headType,
                    chunkCallback,
                    null,
                    false);
            // Object buckets have no handle to return, so the left side is the empty string rather
            // than null.
            Pair<String, String> pair = new Pair("", createObjectResult.getObjectNameNoNull());
            createBlobCounter.count(startTime);
            return pair;
        }
    }

    private static final PerformanceCounter updateBlobCounter = new PerformanceCounter("BlobAPI.updateBlob");

    /**
     * Writes contentLength bytes from inputStream into an existing blob at offset, with optional
     * preconditions. Validation passes a null operation, unlike create, read and delete.
     */
    public ObjectWriteResponse updateBlob(
            String namespace,
            String bucket,
            String blobPath,
            Credential cred,
            long offset,
            long contentLength,
            InputStream inputStream,
            PreconditionRecord.RequestPreconditions requestPreconditions,
            HeadType headType
    ) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        // Sets the request id before any validation, so log lines for this call carry it from the
        // start.
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        if (useFileApi(kpData)) {
            // File-system buckets get the offset, length, stream and preconditions as given, with
            // a null in the slot before the preconditions.
            ObjectWriteResponse objectWriteResponse = _fileSystemAccessLayer.updateFile(kpData, blobPath, cred, offset, contentLength, inputStream, null, requestPreconditions);
            updateBlobCounter.count(startTime);
            return objectWriteResponse;
        } else {
            ObjectInfo objectInfo =  DataAccessLayer.getObjectInfo(kpData, blobPath);
            // An offset of -1 means append on object buckets. On file-system buckets the offset
            // goes to updateFile unchanged.
            if (offset == -1){
                // In the append branch the offset is not forwarded. The data layer decides where
                // the bytes go.
                ObjectWriteResponse objectWriteResponse = _dataLayer.appendObject(objectInfo, kpData, cred, contentLength, inputStream, requestPreconditions);
                updateBlobCounter.count(startTime);
                return objectWriteResponse;
            } else {
                // Any offset other than -1 is forwarded unchanged, for example offset 4096 with
                // length 512.
                ObjectWriteResponse objectWriteResponse = _dataLayer.updateObject(objectInfo, kpData, cred, offset, contentLength, inputStream, requestPreconditions);
                updateBlobCounter.count(startTime);
                return objectWriteResponse;
            }
        }
    }

    private static final PerformanceCounter updateBlobByHandleCounter = new PerformanceCounter("BlobAPI.updateBlobByHandle");

    /**
     * Handle variant of updateBlob. It never checks the bucket mode and has no -1 append case:
     * every offset, including -1, goes to updateObject as given.
     */
    public ObjectWriteResponse updateBlobByHandle(
            String namespace,
            String bucket,
            String blobHandle,
            Credential cred,
            long offset,
            long contentLength,
            InputStream inputStream,
            PreconditionRecord.RequestPreconditions requestPreconditions,
            HeadType headType
    ) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        // Handle-based calls build ObjectInfo straight from the handle and the keypool's CoS and
        // file-access fields. They always go through the data layer, whatever the bucket mode.
        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, blobHandle, kpData.KeypoolFileAccessMode , kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
        // The same ObjectInfo construction appears in every handle-based method, so a change to
        // how handles map to ObjectInfo must be made in each of them.
        ObjectWriteResponse response = _dataLayer.updateObject(objectInfo, kpData, cred, offset, contentLength, inputStream, requestPreconditions);

        updateBlobByHandleCounter.count(startTime);
        return response;
    }

    private static final PerformanceCounter readBlobCounter = new PerformanceCounter("BlobAPI.readBlob");

    /**
     * Reads a blob by path and returns the per-range responses with the keypool's
     * FileSystemAccessEnabled flag. Validation is for READ_KEY. The versionId and headMetadataKeys
     * arguments reach only the object branch.
     */
    public Pair<List<ObjectReadResponse>, Boolean> readBlob(
            String namespace,
            String bucket,
            String blobPath,
            Credential cred,
            HeadType headType,
            String versionId,
            Set<String> headMetadataKeys,
            List<Api.ByteRange> byteRanges
    ) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        ApiBaseRequest apiBaseRequest = new ApiBaseRequest(namespace, bucket, blobPath, apiUserContext);

        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.READ_KEY);
        List<ObjectReadResponse> responses = new ArrayList<>();
        
        // File-system buckets read a single range. Only the first entry of byteRanges is used and
        // any further ranges are ignored. An empty list means the whole file (offset 0, length
        // -1).
        if (useFileApi(kpData)) {
            
            long offset = 0;
            long length;
            // The file branch passes this fresh empty set rather than headMetadataKeys, so a
            // head-metadata request has no effect on file-system buckets.
            Set<String> emptySet = new HashSet<>();
            if (byteRanges.isEmpty()) {
                // this is a blind read request
                offset = 0;
                length = -1;
            } else {
                // For example, ranges [(100,50),(900,10)] on a file-system bucket read only offset
                // 100, length 50.
                offset = byteRanges.get(0).getOffset();
                length = byteRanges.get(0).getLength();
            }

            // No version id is passed, so file reads always go to the current file.
            FileReadRequest req = new FileReadRequest(apiBaseRequest, blobPath, null, offset, length, emptySet, null);
            // The response's system metadata map is consulted right after this call, so readFile
            // must return a response with a non-null map for the delete-mark test.
            ObjectReadResponse resp  = _fileSystemAccessLayer.readFile(kpData, req);

            // A delete-marked file is reported as not found instead of returning its response.
            checkDeleteMark(resp.getSmdMap());
            responses.add(resp);
        } else {

            // Object buckets take the shared multi-range path, where a delete marker is returned
            // as a response rather than thrown as not found.
            ObjectInfo objectInfo =  DataAccessLayer.getObjectInfo(kpData, blobPath);
            responses.addAll(doReadObject(objectInfo, versionId, kpData, apiBaseRequest, headMetadataKeys, byteRanges));
        } 

        readBlobCounter.count(startTime);
        // The right side of the pair is the keypool's FileSystemAccessEnabled flag, not whether
        // the file API served this read.
        return new Pair(responses, kpData.FileSystemAccessEnabled);
    }

    /**
     * Shared range reader for readBlob and readBlobByHandle. It turns a list of byte ranges into
     * one data-layer read per range and keeps the list order. It stops after the first response
     * when that response is a delete marker, so the caller then gets a single-element list holding
     * the marker.
     */
    private List<ObjectReadResponse> doReadObject(ObjectInfo objectInfo, String versionId, KeypoolData kpData, ApiBaseRequest apiBaseRequest, Set<String> headMetadataKeys, List<Api.ByteRange> byteRanges) throws ObjectAccessException{

        List<ObjectReadResponse> responses = new ArrayList<>();

        // This request is the only one built with versionId and headMetadataKeys together. The
        // first range (or the whole-object read) reuses it.
        ObjectReadRequest readReq = new ObjectReadRequest(apiBaseRequest, versionId, headMetadataKeys);

        // Each range gets its own read, and responses come back in the same order as byteRanges.
        // Only the first request carries headMetadataKeys, because the later requests are built
        // without them.
        if (!byteRanges.isEmpty()) {
            // only the first range reuses the original request
            boolean first = true; 
            for (Api.ByteRange range : byteRanges) {
                ObjectReadRequest tmpReadReq;
                if (first) {
                    tmpReadReq = readReq;
                    // Setting offset and length on the shared request, rather than copying it, is
                    // what lets the first range carry the head metadata keys.
                    tmpReadReq.setOffset(range.getOffset());
                    tmpReadReq.setLength(range.getLength());
                } else {
                    // Later ranges reuse the same base request and versionId but take a
                    // constructor that has no head metadata keys.
                    tmpReadReq = new ObjectReadRequest(readReq.getApiBaseRequest(), versionId, range.getOffset(), range.getLength());
                }

                // Example: ranges [(0,100),(500,50)] give two reads and a two-element list in that
                // order. If the first read returns "dmarker" in its system metadata, the loop
                // breaks and the list holds one element.
                ObjectReadResponse resp = _dataLayer.readObject(objectInfo, kpData, tmpReadReq);
                responses.add(resp);

                // stop after the first range if the object is a delete marker
                if (first && isDeleteMarker(resp.getSmdMap()))  {
                    // Only the first response is tested. A later response that is a delete marker
                    // is still added, and the loop continues.
                    break;
                }
                first = false;
            }
        } else {
            // An empty range list reads the whole object: offset 0 and length -1.
            readReq.setOffset(0);
            // Length -1 together with offset 0 is the whole-object convention used throughout this
            // class.
            readReq.setLength(-1);
            responses.add(_dataLayer.readObject(objectInfo, kpData, readReq));
        }
       return responses;
    }

    /**
     * Handle variant of readBlob. It validates with a null operation rather than READ_KEY, sets no
     * request id and records no timing. It passes null head keys to the shared range reader.
     */
    public Pair<List<ObjectReadResponse>, Boolean> readBlobByHandle(
            String namespace,
            String bucket,
            String blobHandle,
            Credential cred,
            HeadType headType,
            String versionId,
            List<Api.ByteRange> byteRanges
    ) throws ObjectAccessException {
    
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        // The handle takes the place of the path in the base request that the data layer receives.
        ApiBaseRequest apiBaseRequest = new ApiBaseRequest(namespace, bucket, blobHandle, apiUserContext);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, blobHandle, kpData.KeypoolFileAccessMode , kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
        // No head metadata keys are requested for reads by handle.
        List<ObjectReadResponse> responses = doReadObject(objectInfo, versionId, kpData, apiBaseRequest, null, byteRanges);
         
        // As in readBlob, the right side is the keypool flag, not a sign of which layer answered.
        return new Pair(responses, kpData.FileSystemAccessEnabled);
    }

    private static final PerformanceCounter truncateBlobCounter = new PerformanceCounter("BlobAPI.truncateBlob");

    /**
     * Cuts or extends a blob at path to length, routing by bucket mode. The result of either layer
     * is not returned to the caller.
     */
    public void truncateBlob(
            String namespace,
            String bucket,
            String blobPath,
            Credential cred,
            HeadType headType,
            long length
    ) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        if (useFileApi(kpData)) {
            _fileSystemAccessLayer.truncateFile(kpData, blobPath, cred, length);
            truncateBlobCounter.count(startTime);
        } else {
            // Uses the static getObjectInfo wrapper, which derives the same ObjectInfo as calling
            // DataAccessLayer.getObjectInfo directly.
            _dataLayer.truncateObject(getObjectInfo(kpData, blobPath), kpData, cred, length);
            truncateBlobCounter.count(startTime);
        }
    }

    /**
     * Handle variant of truncateBlob. It always goes to the data layer and is not timed.
     */
    public void truncateBlobByHandle(
            String namespace,
            String bucket,
            String blobHandle,
            Credential cred,
            HeadType headType,
            long length
    ) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, blobHandle, kpData.KeypoolFileAccessMode , kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
        _dataLayer.truncateObject(objectInfo, kpData, cred, length);
    }

    private static final PerformanceCounter deleteBlobCounter = new PerformanceCounter("BlobAPI.deleteBlob");

    /**
     * Deletes a blob by path after validating for DELETE_KEY. It branches by bucket mode with no
     * return value.
     */
    public void deleteBlob(
            String namespace,
            String bucket,
            String blobPath,
            Credential cred,
            HeadType headType
    ) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.DELETE_KEY);

        if (useFileApi(kpData)) {
            // The two trailing nulls are passed for optional arguments of deleteFile.
            _fileSystemAccessLayer.deleteFile(kpData, blobPath, cred, null, null);
            deleteBlobCounter.count(startTime);
        } else {
            boolean rangedelete = false;
            // The path is passed both inside the ObjectInfo and as a separate key argument. The
            // flag named rangedelete is always false here.
            _dataLayer.deleteObject(getObjectInfo(kpData, blobPath), blobPath, cred, kpData, null, rangedelete);
            deleteBlobCounter.count(startTime);
        }
    }

    private static final PerformanceCounter renameCounter = new PerformanceCounter("BlobAPI.rename");

    /**
     * Renames srcPath to dstPath within one bucket. The overwrite flag and head type go straight
     * to the file-system layer. Validation passes a null operation.
     */
    public void rename(
            String namespace,
            String bucket,
            String srcPath,
            String dstPath,
            Credential cred,
            boolean overwrite,
            HeadType headType
    ) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);
        // Rename always goes to the file-system layer, whatever the bucket mode.
        _fileSystemAccessLayer.rename(kpData, srcPath, dstPath, cred, overwrite, headType);
        renameCounter.count(startTime);
    }

    /**
     * Copies an object from one bucket to another in the same namespace. The copy is built from a
     * versioned source, an ACL, a metadata directive and preconditions. Both buckets are validated
     * under one user context with a null operation. The call is not timed.
     */
    public void copy(
            String namespace,
            String srcBucket,
            String srcPath,
            String sourceObjectVersionString,
            String dstBucket,
            String dstParentId,
            String dstPath,
            Credential cred,
            Acl acl,
            MetadataDirective metadataDirective,
            PreconditionRecord.RequestPreconditions requestPreconditions,
            Map<String, String> sysMd,
            Set<UserMetadataRecord> userMd,
            HeadType headType
    ) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        // The source keypool is validated first, so a bad source bucket fails before the
        // destination is looked up.
        KeypoolData srcKpData = _kpAccess.validateKeypoolAndGetKpData(namespace, srcBucket, apiUserContext, null);
        KeypoolData dstKpData = _kpAccess.validateKeypoolAndGetKpData(namespace, dstBucket, apiUserContext, null);

        // Copy rejects a file-system source bucket. The destination bucket's mode is not checked.
        if (useFileApi(srcKpData)) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_API_INVALID, "copy is not supported for filesystem bucket");
        }
        // Both ObjectInfos are derived from their paths through the static wrapper. dstParentId is
        // not used to build them.
        ObjectInfo srcObjectInfo = getObjectInfo(srcKpData, srcPath);
        ObjectInfo dstObjectInfo = getObjectInfo(dstKpData, dstPath);
        // The argument list is built only when debug logging is on, so normal requests pay nothing
        // for it.
        if (_log.isDebugEnabled()) {
          // Arrays.asList is used to pass all fourteen values as one varargs array, because the
          // message has more placeholders than the fixed-argument debug overloads take.
          List<Object> arguments = Arrays.asList(
                  namespace, srcBucket, srcPath, sourceObjectVersionString, dstBucket,
                  dstParentId, dstPath, cred, acl, metadataDirective,
                  requestPreconditions, sysMd, userMd,
                  headType
          );
          _log.debug("Copy object request: namespace = {}, srcBucket = {}, srcPath = {}, sourceObjectVersionString = {}, dstBucket = {}, dstParentId = {}, dstPath = {}, cred = {}, acl = {}, metadataDirective = {}, requestPreconditions = {}, sysMd = {}, userMd = {}, headType = {}", arguments.toArray());
        }
        // Destination is passed first, source after, with both keypools validated above under the
        // same user context.
        _dataLayer.copyObject(dstObjectInfo, null, null, dstPath, srcObjectInfo, sourceObjectVersionString, dstKpData, srcKpData, cred, acl, metadataDirective, requestPreconditions, sysMd, userMd);
    }

    private static final PerformanceCounter createDirCounter = new PerformanceCounter("BlobAPI.createDirectory");

    /**
     * Creates a directory through the file-system layer after validating for CREATE_KEY. There is
     * no bucket-mode check and no request id is set. The return value of createDirectory is
     * discarded.
     */
    public void createDirectory(String namespace, String bucket, String path, Credential cred, Acl acl, Acl ancestorAcl, boolean createAncestor, HeadType headType) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        ApiBaseRequest apiBaseRequest = new ApiBaseRequest(namespace, bucket, path, apiUserContext);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.CREATE_KEY);

        // Directories are always created through the file-system layer.
        DirectoryCreateRequest req = new DirectoryCreateRequest(apiBaseRequest, path, acl, null, null, null, ObjectUUIDFactoryType.DEFAULT_FACTORY, createAncestor, ancestorAcl);
        _fileSystemAccessLayer.createDirectory(kpData, req);
        createDirCounter.count(startTime);
    }

    private static final PerformanceCounter deleteDirCounter = new PerformanceCounter("BlobAPI.deleteDirectory");

    /**
     * Deletes a directory by path through the file-system layer after validating for DELETE_KEY.
     */
    public void deleteDirectory(String namespace, String bucket, String path, Credential cred, HeadType headType) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.DELETE_KEY);

        _fileSystemAccessLayer.deleteDirectory(kpData, path, cred);
        deleteDirCounter.count(startTime);
    }

    private static final PerformanceCounter listDirCounter = new PerformanceCounter("BlobAPI.listDirectory");

    /**
     * Convenience overload that lists a directory page with no per-entry system metadata keys.
     */
    public FileSystemAccessCommonStructure.ListDirectoryResponse listDirectory(String namespace, String bucket, String path, Credential cred, String token, int limit, HeadType headType) throws ObjectAccessException {
      // An empty key set means no extra system metadata is requested per entry. Both overloads are
      // timed on listDirectoryCounterWithSmd.
      return listDirectory(namespace, bucket, path, cred, token, limit, headType, new HashSet<>());
    }

    private static final PerformanceCounter listDirectoryCounterWithSmd = new PerformanceCounter("BlobAPI.listDirectoryWithSmd");

    /**
     * Lists one page of a directory. The token gives the position and the limit gives the page
     * size. smdKeys selects the system metadata returned per entry. Validation is for LIST_KEYS
     * and the file-system layer answers whatever the bucket mode.
     */
    public FileSystemAccessCommonStructure.ListDirectoryResponse listDirectory(String namespace, String bucket, String path, Credential cred, String token, int limit, HeadType headType, Set<String> smdKeys) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        ApiBaseRequest apiBaseRequest = new ApiBaseRequest(namespace, bucket, path, apiUserContext);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.LIST_KEYS);

        // Both boolean slots are passed as false. The token and limit go to the file layer
        // unchanged.
        DirectoryReadRequest req = new DirectoryReadRequest(apiBaseRequest, path, token, limit, false, false, smdKeys);
        FileSystemAccessCommonStructure.ListDirectoryResponse directoryResponse = _fileSystemAccessLayer.listDirectory(kpData, req);
        listDirectoryCounterWithSmd.count(startTime);
        return directoryResponse;
    }

    private static final PerformanceCounter createSymLinkCounter = new PerformanceCounter("BlobAPI.createSymLink");

    /**
     * Creates a symlink at link pointing to target through the file-system layer. It can create
     * missing ancestors with ancestorAcl. Only non-external symlink types get past the first
     * check.
     */
    public void createSymlink(String namespace, String bucket, String target, String link, Credential cred, Acl acl, Acl ancestorAcl, boolean createAncestor, Api.SymLinkType symlinkType, HeadType headType) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        
        // External symlinks are rejected before the keypool is looked up.
        if (symlinkType.equals(Api.SymLinkType.external)) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED, "external symlinkType not supported, link=%s, target=%s", link, target);
        }

        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        // Validation for CREATE_KEY happens only after the symlink type check, so an external type
        // fails even for an invalid bucket.
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.CREATE_KEY);
        _fileSystemAccessLayer.createSymlink(kpData, target, link, cred, acl, ancestorAcl, createAncestor, symlinkType, headType);
        createSymLinkCounter.count(startTime);
    }

    private static final PerformanceCounter deleteSymLinkCounter = new PerformanceCounter("BlobAPI.deleteSymLink");

    /**
     * Removes a symlink by path through the file-system layer after validating for DELETE_KEY.
     */
    public void deleteSymlink(String namespace, String bucket, String path, Credential cred, HeadType headType) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.DELETE_KEY);
        _fileSystemAccessLayer.deleteSymlink(kpData, path, cred);
        deleteSymLinkCounter.count(startTime);
    }

    /**
     * Returns the user metadata records for the requested keys, keyed by name, from whichever
     * layer the bucket mode selects.
     */
    public Map<String, UserMetadataRecord> getUserMetadata(String namespace, String bucket, String path, Credential cred, HeadType headType, Set<String> metaKeys) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        if (useFileApi(kpData)) {
            // The nulls fill a handle-like slot and a trailing optional slot of the file layer's
            // signature.
            return _fileSystemAccessLayer.getUserMetadata(kpData, path, null, cred, metaKeys, null);
        } else {
            return _dataLayer.getUserMetadata(getObjectInfo(kpData, path), kpData, null, cred, metaKeys);
        }
    }

    /**
     * Same routing as getUserMetadata, but returns every user metadata record rather than the
     * requested keys.
     */
    public Map<String, UserMetadataRecord> getAllUserMetadata(String namespace, String bucket, String path, Credential cred, HeadType headType) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        if (useFileApi(kpData)) {
            return _fileSystemAccessLayer.getAllUserMetadata(kpData, path, null, cred, null);
        } else {
            return _dataLayer.getAllUserMetadata(getObjectInfo(kpData, path), kpData, null, cred);
        }
    }

    /**
     * Writes a set of user metadata records. The privileged flag is forwarded to both layers so
     * each can apply its own checks.
     */
    public ObjectWriteResponse setUserMetadata(String namespace, String bucket, String path, Credential cred, HeadType headType, Set<UserMetadataRecord> umdSet, boolean isPrivilegedOperation) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        if (useFileApi(kpData)) {
            return _fileSystemAccessLayer.setUserMetadata(kpData, path, null, cred, umdSet, null, isPrivilegedOperation);
        } else {
            return _dataLayer.setUserMetadata(getObjectInfo(kpData, path), kpData, cred, umdSet, isPrivilegedOperation);
        }
    }

    private static final PerformanceCounter getSystemMetadataCounter = new PerformanceCounter("BlobAPI.getSystemMetadata");

    /**
     * Reads the selected system metadata keys by path and times the call on success in either
     * branch.
     */
    public Map<String, String> getSystemMetadata(String namespace, String bucket, String path, Credential cred, HeadType headType, Set<String> systemKeys) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);


        if (useFileApi(kpData)) {
            Map<String, String> result = _fileSystemAccessLayer.getSystemMetadata(kpData, path, null, cred, systemKeys, null);
            getSystemMetadataCounter.count(startTime);
            return result;
        } else {
            Map<String, String> result = _dataLayer.getSystemMetadata(getObjectInfo(kpData, path), kpData, null, cred, systemKeys);
            getSystemMetadataCounter.count(startTime);
            return result;
        }
    }

    /**
     * Handle variant of getSystemMetadata. It is untimed and always goes through the data layer.
     */
    public Map<String, String> getSystemMetadataByHandle(String namespace, String bucket, String blobHandle, Credential cred, HeadType headType, Set<String> systemKeys) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, blobHandle, kpData.KeypoolFileAccessMode , kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
        return _dataLayer.getSystemMetadata(objectInfo, kpData, null, cred, systemKeys);
    }

    /**
     * Looks up system metadata for fileName inside the directory named by parentHandle. This only
     * works on file-system buckets, because the lookup goes through the file layer with the parent
     * handle.
     */
    public Map<String, String> getSystemMetadata(String namespace, String bucket, String parentHandle, String fileName, Credential cred, HeadType headType, Set<String> systemKeys) throws ObjectAccessException{

        RequestIdHelper.setRequestId();
        ApiUserContext userContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, userContext, null);

        // Parent-handle lookups exist only on file-system buckets.
        if (!useFileApi(kpData)) 
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED, "handle based createBlob cannot be used with non-filesystem bucket");

        return _fileSystemAccessLayer.getSystemMetadata(kpData, parentHandle, null, fileName, null, cred, systemKeys, null);
    }

    /**
     * Parent-handle variant of getAllSystemMetadata. It has the same file-system-only rule as the
     * keyed variant above.
     */
    public Map<String, String> getAllSystemMetadata(String namespace, String bucket, String parentHandle, String fileName, Credential cred, HeadType headType) throws ObjectAccessException{

        RequestIdHelper.setRequestId();
        ApiUserContext userContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, userContext, null);

        // Parent-handle lookups exist only on file-system buckets.
        if (!useFileApi(kpData)) 
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED, "handle based createBlob cannot be used with non-filesystem bucket");

        return _fileSystemAccessLayer.getAllSystemMetadata(kpData, parentHandle, null, fileName, null, cred, null);
    }

    private static final PerformanceCounter getAllSystemMetadataCounter = new PerformanceCounter("BlobAPI.getAllSystemMetadata");

    /**
     * Returns all system metadata for a path and is timed on success in either branch.
     */
    public Map<String, String> getAllSystemMetadata(String namespace, String bucket, String path, Credential cred, HeadType headType) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);


        if (useFileApi(kpData)) {
            Map<String, String> result = _fileSystemAccessLayer.getAllSystemMetadata(kpData, path, null, cred, null);
            getAllSystemMetadataCounter.count(startTime);
            return result;
        } else {
            Map<String, String> result = _dataLayer.getAllSystemMetadata(getObjectInfo(kpData, path), kpData, null, cred);
            getAllSystemMetadataCounter.count(startTime);
            return result;
        }
    }

    /**
     * Handle variant returning all system metadata through the data layer. It sets no request id
     * and records no timing.
     */
    public Map<String, String> getAllSystemMetadataByHandle(String namespace, String bucket, String blobHandle, Credential cred, HeadType headType) throws ObjectAccessException {

        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, blobHandle, kpData.KeypoolFileAccessMode, kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
        return _dataLayer.getAllSystemMetadata(objectInfo, kpData, null, cred);
    }

    private static final PerformanceCounter setSystemMetadataByHandleCounter = new PerformanceCounter("BlobAPI.setSystemMetadataByHandle");

    /**
     * Writes system metadata on a blob named by handle through the data layer, whatever the bucket
     * mode. The counter runs in finally, so failed calls are timed too.
     */
    public ObjectWriteResponse setSystemMetadataByHandle(String namespace, String bucket, String blobHandle, Boolean aclChange, Credential cred, HeadType headType, Map<String, String> systemMd, boolean isPrivilegedOperation) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        try {
            RequestIdHelper.setRequestId();
            ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
            KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

            ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, blobHandle, kpData.KeypoolFileAccessMode, kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
            // aclChange marks the update as touching only the ACL.
            objectInfo.setOnlyAcl(aclChange);

            // The fixed false and true flags match the path-based setSystemMetadata, so both entry
            // points call the data layer the same way.
            return _dataLayer.setSystemMetadata(objectInfo, kpData, null, cred, systemMd, false, true, isPrivilegedOperation);
        } finally {
            setSystemMetadataByHandleCounter.count(startTime);
        }
    }

    private static final PerformanceCounter setSystemMetadataCounter = new PerformanceCounter("BlobAPI.setSystemMetadata");

    /**
     * Writes system metadata by path, routed by bucket mode and timed on success.
     */
    public ObjectWriteResponse setSystemMetadata(String namespace, String bucket, String path, Credential cred, HeadType headType, Map<String, String> systemMd, boolean isPrivilegedOperation) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        if (useFileApi(kpData)) {
            ObjectWriteResponse objectWriteResponse = _fileSystemAccessLayer.setSystemMetadata(kpData, path, null, cred, systemMd, null, isPrivilegedOperation);
            setSystemMetadataCounter.count(startTime);
            return objectWriteResponse;
        } else {
            // TODO : Additional validation required for all -sysmd
            ObjectWriteResponse objectWriteResponse = _dataLayer.setSystemMetadata(getObjectInfo(kpData, path), kpData, null, cred, systemMd, false, true, isPrivilegedOperation);
            setSystemMetadataCounter.count(startTime);
            return objectWriteResponse;
        }
    }

    private static final PerformanceCounter setMetadataCounter = new PerformanceCounter("BlobAPI.setMetadata");

    /**
     * Updates system, head and user metadata in one data-layer call, with optional preconditions.
     * It is limited to object buckets.
     */
    public ObjectWriteResponse setMetadata(
            String namespace,
            String bucket,
            String path,
            Credential cred,
            HeadType headType,
            Map<String, String> systemMd,
            Map<String, String> headMd,
            List<ObjectRecords.UserMetadata> umdRecords,
            PreconditionRecord.RequestPreconditions requestPreconditions,
            boolean isPrivilegedOperation
    ) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        // Combined metadata updates are rejected on file-system buckets.
        if (useFileApi(kpData)) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED, "setting metadata could not be used for filesystem bucket");
        } else {
            // All three metadata groups and the preconditions go to a single data-layer call.
            ObjectWriteResponse objectWriteResponse = _dataLayer.setMetadata(getObjectInfo(kpData, path), kpData, null, cred, systemMd, headMd, umdRecords, requestPreconditions, isPrivilegedOperation);
            setMetadataCounter.count(startTime);
            return objectWriteResponse;
        }
    }

    /**
     * Applies retention settings to a blob by path in the layer that the bucket mode selects.
     */
    public void setRetention(
            String tenantNamespace,
            String bucket,
            String pathname,
            Credential credential,
            HeadType headType,
            RetentionInfo retentionInfo
    ) throws ObjectAccessException {

        RequestIdHelper.setRequestId();

        ApiUserContext apiUserContext = new ApiUserContext(credential, headType, null);

        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(tenantNamespace, bucket, apiUserContext, null);
        if (useFileApi(kpData)) {
            _fileSystemAccessLayer.setRetention(kpData, pathname, null, credential, retentionInfo, null);
        } else {
            _dataLayer.setObjectRetention(getObjectInfo(kpData, pathname), kpData, null, credential, retentionInfo);
        }
    }

    /**
     * Reads the selected head-specific system metadata keys by path from the layer the bucket mode
     * selects.
     */
    public Map<String, String> getHeadSystemMetadata(String namespace, String bucket, String path, Credential cred, HeadType headType, Set<String> systemKeys) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        if (useFileApi(kpData)) {
            return _fileSystemAccessLayer.getHeadSystemMetadata(kpData, path, null, cred, systemKeys, null);
        } else {
            return _dataLayer.getHeadSystemMetadata(getObjectInfo(kpData, path), kpData, null, cred, systemKeys);
        }
    }

    /**
     * Returns every head-specific system metadata entry for a path.
     */
    public Map<String, String> getAllHeadSystemMetadata(String namespace, String bucket, String path, Credential cred, HeadType headType) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        if (useFileApi(kpData)) {
            return _fileSystemAccessLayer.getAllHeadSystemMetadata(kpData, path, null, cred, null);
        } else {
            return _dataLayer.getAllHeadSystemMetadata(getObjectInfo(kpData, path), kpData, null, cred);
        }
    }

    /**
     * Writes head-specific system metadata with optional preconditions and a privileged flag,
     * routed by bucket mode.
     */
    public ObjectWriteResponse setHeadSystemMetadata(
            String namespace,
            String bucket,
            String path,
            Credential cred,
            HeadType headType,
            Map<String, String> systemMd,
            PreconditionRecord.RequestPreconditions requestPreconditions,
            boolean isPrivilegedOperation
    ) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);
        if (useFileApi(kpData)) {
            return _fileSystemAccessLayer.setHeadSystemMetadata(kpData, path, null, cred, systemMd, null, requestPreconditions, isPrivilegedOperation);
        } else {
            return _dataLayer.setHeadSystemMetadata(getObjectInfo(kpData, path), kpData, null, cred, systemMd, requestPreconditions, isPrivilegedOperation);
        }
    }

    /**
     * Removes head system metadata keys by path. The file layer takes the Set as given.
     */
    public void deleteHeadSystemMetadata(String namespace, String bucket, String path, Credential cred, HeadType headType, Set<String> mdKeys) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);
        if (useFileApi(kpData)) {
            _fileSystemAccessLayer.deleteHeadSystemMetadata(kpData, path, null, cred, mdKeys, null);
        } else {
            // TODO : update current code. Some place requires keys as List<String>, some place requires Set<String>
            _dataLayer.deleteHeadSystemMetadata(getObjectInfo(kpData, path), kpData, cred, new ArrayList<>(mdKeys));
        }
    }

    /**
     * Removes user metadata keys by path, with the same Set-versus-List split between the two
     * layers as deleteHeadSystemMetadata.
     */
    public void deleteUserMetadata(String namespace, String bucket, String path, Credential cred, HeadType headType, Set<String> umdKeys) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);
        if (useFileApi(kpData)) {
            _fileSystemAccessLayer.deleteUserMetadata(kpData, path, null, cred, umdKeys, null);
        } else {
            // Copied to a list for the same reason as head metadata deletion.
            _dataLayer.deleteUserMetadata(getObjectInfo(kpData, path), kpData, cred, new ArrayList<>(umdKeys));
        }
    }

    private static final PerformanceCounter getStatCounter = new PerformanceCounter("BlobAPI.getStat");

    /**
     * Returns a stat map for a path: id or name, times, size, ownership, type and ACL. The result
     * is the metadata map of the layer the bucket mode selects, checked so that every requested
     * key is present.
     */
    public Map<String, String> getStat(String namespace, String bucket, String path, Credential cred, HeadType headType) throws ObjectAccessException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);
        Map<String, String> result;

        // Stat keys differ by bucket mode. File-system buckets use the FileSystemMetadata names,
        // and object buckets use plain system metadata names.
        if (useFileApi(kpData)) {
            // Eight keys are requested, so the file branch needs exactly eight entries back to
            // succeed.
            Set<String> keys = new HashSet<>();
            keys.add(FileSystemMetadata.objectid);
            keys.add(FileSystemMetadata.atime);
            keys.add(FileSystemMetadata.ctime);
            keys.add(FileSystemMetadata.mtime);
            keys.add(FileSystemMetadata.Size);
            keys.add(FileSystemMetadata.owner);
            keys.add(FileSystemMetadata.type);
            keys.add(FileSystemMetadata.acl);
            result = _fileSystemAccessLayer.getSystemMetadata(kpData, path, null, cred, keys, null);
            // Every requested stat key must come back. A partial map is treated as the path not
            // existing.
            if (result.size() != keys.size()) {
                // On file-system buckets any shortfall, even a single key, is reported as object
                // not found rather than metadata not found.
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND, "the object is not found");
            }
        } else {
            // Five plain keys are requested. A complete answer has five entries, and the one
            // repair allowed is for "object-name".
            Set<String> keys = new HashSet<>();
            keys.add("object-name");
            keys.add("createtime");
            keys.add("mtime");
            keys.add("size");
            keys.add("acl2");
            ObjectInfo objectInfo = getObjectInfo(kpData, path);
            result = _dataLayer.getSystemMetadata(objectInfo, kpData, null, cred, keys);

            // when only the object name is missing, fall back to the key name
            if (result.size() != keys.size()) {
                // Example: if four entries come back and "object-name" is missing, the key name
                // fills it and the map has five. If four come back but "size" is missing,
                // METADATA_NOT_FOUND is thrown.
                if (result.size() == keys.size() - 1 && !result.containsKey("object-name")) {
                    result.put("object-name", objectInfo.getKeyName());
                } else {
                    // Throw metadata not found error
                    throw new ObjectAccessException(ObjectAccessException.Error.ERROR_METADATA_NOT_FOUND, "Failed to fetch all required metadata, expected " + keys + " , got: " + result);
                }
            }
        }

        getStatCounter.count(startTime);
        return result;
    }

    private static final PerformanceCounter getLinkStatCounter = new PerformanceCounter("BlobAPI.getLinkStat");

    /**
     * Stats a symlink by path through the file layer's symlink-aware lookup, adding targetPath and
     * symLinkType to the usual stat keys. It does not branch on bucket mode.
     */
    public Map<String, String> getLinkStat(String namespace, String bucket, String path, Credential cred, HeadType headType) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);

        Set<String> keys = new HashSet<>();
        keys.add(FileSystemMetadata.objectid);
        keys.add(FileSystemMetadata.atime);
        keys.add(FileSystemMetadata.ctime);
        keys.add(FileSystemMetadata.mtime);
        keys.add(FileSystemMetadata.Size);
        keys.add(FileSystemMetadata.owner);
        keys.add(FileSystemMetadata.type);
        keys.add(FileSystemMetadata.acl);
        keys.add(FileSystemMetadata.targetPath);
        keys.add(FileSystemMetadata.symLinkType);

        // Ten keys are requested. Unlike getStat, the size of the returned map is not checked.
        Map<String, String> result = _fileSystemAccessLayer.getSymlinkSystemMetadata(kpData, path, cred, keys);

        // A missing type entry is the only sign of a missing link. Other absent keys are allowed.
        String type = result.get(FileSystemMetadata.type);
        if (type == null) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND, "the object is not found");
        }

        getLinkStatCounter.count(startTime);
        return result;
    }

    /**
     * Handle variant of getLinkStat. It requests the same ten keys but reads them through the data
     * layer's plain system metadata call, untimed.
     */
    public Map<String, String> getLinkStatByHandle(String namespace, String bucket, String blobHandle, Credential cred, HeadType headType) throws ObjectAccessException {
        RequestIdHelper.setRequestId();
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, new ApiUserContext(cred, headType, null), null);

        Set<String> keys = new HashSet<>();
        keys.add(FileSystemMetadata.objectid);
        keys.add(FileSystemMetadata.atime);
        keys.add(FileSystemMetadata.ctime);
        keys.add(FileSystemMetadata.mtime);
        keys.add(FileSystemMetadata.Size);
        keys.add(FileSystemMetadata.owner);
        keys.add(FileSystemMetadata.type);
        keys.add(FileSystemMetadata.acl);
        keys.add(FileSystemMetadata.targetPath);
        keys.add(FileSystemMetadata.symLinkType);

        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, blobHandle, kpData.KeypoolFileAccessMode , kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
        Map<String, String> result = _dataLayer.getSystemMetadata(objectInfo, kpData, null, cred, keys);

        // Same existence rule as getLinkStat, but read through the data layer by handle.
        String type = result.get(FileSystemMetadata.type);
        if (type == null) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND, "the object is not found");
        }
        return result;
    }

    private static final PerformanceCounter getAclCounter = new PerformanceCounter("BlobAPI.getAcl");

    /**
     * Fetches the ACL of a path from the layer the bucket mode selects and times the call on
     * success.
     */
    public Acl getAcl(String namespace, String bucket, String path, Credential cred, HeadType headType) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();

        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);
        if (useFileApi(kpData)) {
            Acl acl = _fileSystemAccessLayer.getAcl(kpData, path, null, cred, null);
            getAclCounter.count(startTime);
            return acl;
        } else {
            Acl acl = _dataLayer.getObjectAcl(getObjectInfo(kpData, path), kpData, null, cred);
            getAclCounter.count(startTime);
            return acl;
        }
    }

    /**
     * Handle variant of getAcl that always reads through the data layer.
     */
    public Acl getAclByHandle(String namespace, String bucket, String blobHandle, Credential cred, HeadType headType) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, new ApiUserContext(cred, headType, null), null);

        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, blobHandle, kpData.KeypoolFileAccessMode , kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
        return _dataLayer.getObjectAcl(objectInfo, kpData, null, cred);
    }

    private static final PerformanceCounter setAclCounter = new PerformanceCounter("BlobAPI.setAcl");

    /**
     * Replaces the ACL on a path in the layer the bucket mode selects.
     */
    public void setAcl(String namespace, String bucket, String path, Credential cred, HeadType headType, Acl acl) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, null);
        if (useFileApi(kpData)) {
            _fileSystemAccessLayer.setAcl(kpData, path, null, cred, acl, null);
            setAclCounter.count(startTime);
        } else {
            _dataLayer.setObjectAcl(getObjectInfo(kpData, path), kpData, null, cred, acl);
            setAclCounter.count(startTime);
        }
    }

    /**
     * Handle variant of setAcl that always writes through the data layer.
     */
    public void setAclByHandle(String namespace, String bucket, String blobHandle, Credential cred, HeadType headType, Acl acl) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, new ApiUserContext(cred, headType, null), null);

        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, blobHandle, kpData.KeypoolFileAccessMode , kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
        _dataLayer.setObjectAcl(objectInfo, kpData, null, cred, acl);
    }

    /**
     * A "dmarker" system metadata key means the entry is a delete marker, which callers see as not
     * found.
     */
    private void checkDeleteMark(Map<String, String> sysMd) throws ObjectAccessException {
        // Only the presence of the key matters. Its value is never read, so a marker with an empty
        // value still counts.
        if (sysMd.containsKey("dmarker")) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND, "the object is not found");
        }
    }

    /* ---------------- S3 apis for hdfs multiprotocol access --------------- */
    public String createObject(
            String namespace,
            String bucket,
            String oid,
            String key, 
            Credential cred,
            Acl acl,
            long contentLength,
            InputStream inputStream,
            Map<String, String> systemMd,
            Set<UserMetadataRecord> userMd,
            ObjectMD5 etag,
            HeadType headType
    ) throws ObjectAccessException {
        // Creates an object by key, optionally under an explicit oid, and returns the data layer's
        // version string. On file-system-only buckets the work goes to the path-based createBlob
        // and null is returned instead of a version.
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        // CREATE_KEY is checked here, and the redirected createBlob checks it again.
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.CREATE_KEY);

        // Redirect to createBlob if bucket has filesystem on
        if (KeyPoolUtils.supportFileSystemOnly(kpData)) {
            // The redirect creates missing ancestors and does not overwrite. It passes no ancestor
            // ACL, chunk callback, system or user metadata, or etag, and oid is not used on this
            // path.
            createBlob(namespace, bucket, key, cred, acl, contentLength, inputStream, null, true, false, headType, 
                            null, null, null, null);
            return null;
        } 

        ObjectInfo objectInfo = null;
        // A null or empty oid derives the object info from the key. Otherwise the given oid
        // identifies the object.
        if (oid == null || oid.isEmpty() ) {
            objectInfo =  DataAccessLayer.getObjectInfo(kpData, key);
        } else {
            // A non-empty oid goes through the same wrapper as a key. Both are resolved by
            // DataAccessLayer.getObjectInfo.
            objectInfo = getObjectInfo(kpData, oid);
        }

        // Returns the version reported by the data layer for the new object.
        return _dataLayer.createObject(objectInfo, key, null, kpData, contentLength, inputStream, cred, acl, systemMd, null, userMd, etag, null, false).getVersion();
    }

    /**
     * Reads an object by key for the given ranges and returns one response per range. On
     * file-system-only buckets it returns readBlob's responses instead, which always number one.
     */
    public List<ObjectReadResponse> readObject(
            String namespace,
            String bucket,
            String key,
            Credential cred,
            String versionId,
            List<Api.ByteRange> byteRanges,
            HeadType headType
    ) throws ObjectAccessException {
    
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        ApiBaseRequest apiBaseRequest = new ApiBaseRequest(namespace, bucket, key, apiUserContext);
        // Validation is for READ_KEY. On the redirect path readBlob validates again.
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.READ_KEY);
        List<ObjectReadResponse> responses = new ArrayList<>();

        // Redirect to readBlob if bucket has filesystem on
        if (KeyPoolUtils.supportFileSystemOnly(kpData)) {
            // The caller's byteRanges list receives a whole-object range (offset 0, length -1)
            // when it is empty, so it must be mutable. The same list then goes to readBlob, which
            // reads only its first range.
            if(byteRanges.isEmpty()) {
              // The built range (0, -1) is the whole-object read that readBlob would otherwise
              // choose for an empty list.
              Api.ByteRange.Builder rangeBuilder = Api.ByteRange.newBuilder();
              rangeBuilder.setOffset(0);
              rangeBuilder.setLength(-1);
              byteRanges.add(rangeBuilder.build());

              // The file path is read with no version and no head metadata keys, whatever
              // versionId the caller gave.
              responses.add(readBlob(namespace, bucket, key, cred, headType, null, null, byteRanges).getLeft().get(0));
              return responses;
            } else {
              // With a non-empty list, readBlob still reads only the first range, so the result
              // has a single element however many ranges were asked for.
              return readBlob(namespace, bucket, key, cred, headType, null, null, byteRanges).getLeft();
            }
        } 

        // From here the code handles object buckets only. versionId is used on this path.
        ObjectInfo objectInfo = DataAccessLayer.getObjectInfo(kpData, key);

        // The same empty TreeSet instance fills both key-set slots, so no head or other metadata
        // keys are requested.
        TreeSet<String> emptySet = new TreeSet<>();
        ObjectReadRequest readReq = new ObjectReadRequest(apiBaseRequest, versionId, emptySet, emptySet);

        // Same range handling as doReadObject, except the head metadata key set is empty here.
        if (byteRanges.isEmpty()) {
            // An empty list reads the whole object with a single request.
            readReq.setOffset(0);
            readReq.setLength(-1);
            responses.add(_dataLayer.readObject(objectInfo, kpData, readReq));
        } else {
            // only the first range reuses the original request
            boolean first = true; 
            // Responses follow the order of byteRanges, and a delete marker on the first range
            // ends the loop after one response.
            for (Api.ByteRange range : byteRanges) {
                ObjectReadRequest tmpReadReq;
                if (first) {
                    tmpReadReq = readReq;
                    tmpReadReq.setOffset(range.getOffset());
                    tmpReadReq.setLength(range.getLength());
                } else {
                    // Ranges after the first get their own request and share only the base request
                    // and versionId.
                    tmpReadReq = new ObjectReadRequest(readReq.getApiBaseRequest(), versionId, range.getOffset(), range.getLength());
                }

                ObjectReadResponse resp = _dataLayer.readObject(objectInfo, kpData, tmpReadReq);
                responses.add(resp);

                // stop after the first range if the object is a delete marker
                if (first && isDeleteMarker(resp.getSmdMap()))  {
                    break;
                }
                first = false;
            }
        }
        return responses;
    }
    
    /**
     * Writes into an object by key or oid. The range chooses between rewrite and append.
     * Validation is for CREATE_KEY. File-system-only buckets get null and no write happens.
     */
    public ObjectWriteResponse updateOrAppendObject(
            String namespace,
            String bucket,
            String oid,
            String key,
            Credential cred,
            Api.ByteRange range,
            InputStream inputStream,
            PreconditionRecord.RequestPreconditions requestPreconditions,
            HeadType headType
    ) throws ObjectAccessException {
    
        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.CREATE_KEY);

        // not supported for filesystem-only buckets
        if (KeyPoolUtils.supportFileSystemOnly(kpData)) {
            // Callers must handle a null response, which here means the bucket is file-system
            // only.
            return null;
        } 

        ObjectInfo objectInfo = null;
        // Same key-or-oid choice as createObject: a null or empty oid falls back to the key.
        if (oid == null || oid.isEmpty() ) {
            objectInfo =  DataAccessLayer.getObjectInfo(kpData, key);
        } else {
            objectInfo = getObjectInfo(kpData, oid);
        }

        // An absent offset, or an offset of -1, means append. Any other offset rewrites at that
        // position for range.getLength() bytes.
        if (range.hasOffset() && range.getOffset() != -1) {
            // Example: offset 100 with length 20 updates 20 bytes starting at offset 100.
            return _dataLayer.updateObject(objectInfo, kpData, cred, range.getOffset(), range.getLength(), inputStream, requestPreconditions);
        } else {
            // Append uses only range.getLength(). An offset of -1 is not forwarded.
            return _dataLayer.appendObject(objectInfo, kpData, cred, range.getLength(), inputStream, requestPreconditions);
        }
    }

    /**
     * Static wrapper over DataAccessLayer.getObjectInfo. It is also used where the second argument
     * is a path or key rather than an oid.
     */
    public static ObjectInfo getObjectInfo(KeypoolData kpData, String oid) {
        // Static, so callers outside this class can derive an ObjectInfo without an instance.
        return DataAccessLayer.getObjectInfo(kpData, oid);
    }

    /**
     * Runs a metadata query over one bucket. Without sortOrder it returns the keypool layer's own
     * page. With sortOrder it fetches every page, sorts all entries in memory by one metadata key
     * and cuts out the page that starts at token. Validation is for LIST_KEYS.
     */
    public ObjectQueryResult queryObjects(
            String namespace, Credential cred, HeadType headType, String bucket, String token, int limit,
            List<ObjectQuery.QueryMd> queryMds, List<ObjectQuery.ObjectQueryFilter> filterConditions,
            Api.ObjectQueryRequest.SortOrder sortOrder  
            )
            throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext apiUserContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, apiUserContext, KeyPoolAclChecker.KeyPoolOperation.LIST_KEYS);

        // This tests the FileSystemAccessEnabled flag directly rather than useFileApi, so any
        // bucket with the flag set is rejected.
        if (kpData.FileSystemAccessEnabled) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_KEYPOOL_OPERATION_NOT_SUPPORTED, "FileSystem enabled bucket not supported");
        }       
        
        ObjectQueryResult result;

        // if there's a SortOrder, populate all the results and sort them,
        // then report back only the pagesize/maxkey number of entries
        if (sortOrder != null) {
            
            // Initializing
            String nextToken = null;
            // The sorted path builds a fresh result and fills its entryList from every sub-page.
            result = new ObjectQueryResult();

            // Fetching all subqueries
            do {
                // Call the normal queryObjects function
                ObjectQueryResult subResult;
                // The caller's token is not used here. Fetching starts from null and follows each
                // returned token, so the whole result set is held in memory at once.
                subResult = this._kpAccess.queryObjects(
                    kpData, 
                    nextToken, 
                    limit, 
                    queryMds, 
                    filterConditions
                );
              
                // Add all results to the final list
                result.entryList.addAll(subResult.entryList);

                // Setting next token (if any)
                nextToken = subResult.token;
            // Withdrawing if nextToken is Null 
            } while ( nextToken != null );
            
            // Sort only if there's something inside
            if (result.entryList.size() > 0) {
              
                // Create some tempvars for use inside the anonymousclass
                final ObjectQuery.ObjectQueryType mdSortType = sortOrder.getType();
                // Both values are final so that the anonymous comparators below can capture them.
                final String mdSortKey = sortOrder.getKey();

                // Check if the metadata value is a Long type
                if (mdSortType == ObjectQuery.ObjectQueryType.SYSMD ) {
                    // For system metadata, the key decides whether values are compared as numbers
                    // or as strings. As strings "10" sorts before "9"; as longs it sorts after.
                    final boolean mdHasLongValue = ObjectSystemMetadata.sysMdHasLongValue(mdSortKey);
                    // define sorting inside of anonymous class and pass it to Collections.sort function
                    Collections.sort(
                        result.entryList, 
                        new Comparator<ObjectQueryResult.ObjectQueryEntry>() {
                            public int compare(ObjectQueryResult.ObjectQueryEntry o1, ObjectQueryResult.ObjectQueryEntry o2) {
                                if (mdHasLongValue) {
                                    // Long.parseLong throws NumberFormatException for a value that
                                    // is not a decimal long, and the exception leaves the sort.
                                    Long longMdValue1 = Long.parseLong(o1.getMd(ObjectQuery.ObjectQueryType.SYSMD).get(mdSortKey));
                                    Long longMdValue2 = Long.parseLong(o2.getMd(ObjectQuery.ObjectQueryType.SYSMD).get(mdSortKey));
                                    return longMdValue1.compareTo(longMdValue2);
                                } else {
                                    String mdValue1 = o1.getMd(ObjectQuery.ObjectQueryType.SYSMD).get(mdSortKey);
                                    String mdValue2 = o2.getMd(ObjectQuery.ObjectQueryType.SYSMD).get(mdSortKey);
                                    // Plain String compareTo orders by UTF-16 code unit, so "B"
                                    // sorts before "a".
                                    return mdValue1.compareTo(mdValue2);
                                }
                            }
                        }
                    );
                } else if (mdSortType == ObjectQuery.ObjectQueryType.HEADMD) {
                    // Head metadata values always compare as strings, with no numeric check.
                    Collections.sort(result.entryList, new Comparator<ObjectQueryResult.ObjectQueryEntry>() {
                        public int compare(ObjectQueryResult.ObjectQueryEntry o1, ObjectQueryResult.ObjectQueryEntry o2) {
                            String mdValue1 = o1.getMd(ObjectQuery.ObjectQueryType.HEADMD).get(mdSortKey);
                            String mdValue2 = o2.getMd(ObjectQuery.ObjectQueryType.HEADMD).get(mdSortKey);
                            return mdValue1.compareTo(mdValue2);
                        }
                    });
                } else if (mdSortType == ObjectQuery.ObjectQueryType.USERMD) {
                    // User metadata values also compare as strings. A sort type outside these
                    // three leaves the list in fetch order but still pages it.
                    Collections.sort(result.entryList, new Comparator<ObjectQueryResult.ObjectQueryEntry>() {
                        public int compare(ObjectQueryResult.ObjectQueryEntry o1, ObjectQueryResult.ObjectQueryEntry o2) {
                            String mdValue1 = o1.getMd(ObjectQuery.ObjectQueryType.USERMD).get(mdSortKey);
                            String mdValue2 = o2.getMd(ObjectQuery.ObjectQueryType.USERMD).get(mdSortKey);
                            return mdValue1.compareTo(mdValue2);
                        }
                    });
                }

                // Trim the sorted list to the requested page size
                int maxObjects = limit;
                // We should use a default value of 1000 in case the field is empty
                if (maxObjects == 0 || maxObjects > 1000) {
                    // Example: limit 0 gives 1000, limit 5000 gives 1000, and limit 50 stays 50.
                    maxObjects = 1000;
                }

                // A token names the first entry of the requested page in sorted order
                int start = 0;
                if (token != null) {
                    // The token is matched against objectName in sorted order. If no entry
                    // matches, start reaches the list size and the page comes back empty.
                    while (start < result.entryList.size() && !token.equals(result.entryList.get(start).objectName)) {
                        start++;
                    }
                }

                // Example: 2500 sorted entries, no token, and a page size of 1000 return entries 0
                // to 999 with the token set to entry 1000's name. Passing that token back starts
                // the next page at entry 1000.
                if (result.entryList.size() - start > maxObjects) {
                    // set token once again to point to the beginning of the followup list
                    result.token = result.entryList.get(start + maxObjects).objectName;

                    // Then cut the returned list to comply with pagesize request
                    result.entryList = result.entryList.subList(start, start + maxObjects);
                } else {
                    // The last page leaves result.token as set by the fresh ObjectQueryResult.
                    result.entryList = result.entryList.subList(start, result.entryList.size());
                }
            }

        // no SortOrder defined: plain query
        } else { 
            
            // Normal queryObjects call
            result = _kpAccess.queryObjects(kpData, token, limit, queryMds, filterConditions);

        }

        // subList returns views over the sorted list, so the page shares storage with the full
        // fetched list.
        return result;
    }


    /**
     * Single switch between the file-system layer and the object data layer for the methods that
     * branch through it.
     */
    private boolean useFileApi(KeypoolData kpData) {
        // only fsEnabled KeypoolData uses file api
        return KeyPoolUtils.supportFileSystemOnly(kpData);
    }

    /**
     * Timed only for calls that return a pair. Validation and lookup failures are not counted.
     */
    private static final PerformanceCounter getBlobHandleCount = new PerformanceCounter("BlobAPI.getBlobHandleAndOwnerZone");

    /**
     * Resolves a blob name to a (handle, owner zone) pair. kpData may be null, in which case the
     * keypool is validated here with a null operation.
     */
    public Pair<String, String> getBlobHandleAndOwnerZone(String namespace, String bucket, Credential cred, String blobName, HeadType headType, KeypoolData kpData) throws ObjectAccessException {
        
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        RequestIdHelper.setRequestId();
        // Guava's checkArgument throws IllegalArgumentException with this message when blobName is
        // null, before any keypool work.
        Preconditions.checkArgument(null != blobName, "filepath not set.");
        Pair<String, String> pair = null;
        ApiUserContext userContext = new ApiUserContext(cred, headType, null);
        // A caller that already validated the keypool can pass kpData to skip a second validation.
        // Null means validate here.
        if (null == kpData) {
            kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, userContext, null);
        }

        // This compares the field against Boolean.TRUE, while the other methods decide the mode
        // through useFileApi. Owner zone is filled only by the file-system branch and is null for
        // object buckets.
        if (kpData.FileSystemAccessEnabled == Boolean.TRUE) {
            // File-system buckets get both the handle and the owner zone from the file layer.
            pair =  _fileSystemAccessLayer.getBlobHandleAndOwnerZone(kpData, namespace, bucket, cred, blobName);
        } else {
            // for bucket with filesystem off, generate OID based on object name using DataAccessLayer.generateObjectId api
            // Also, we have to check if object is present or not
            ObjectInfo objInfo = DataAccessLayer.getObjectInfo(kpData, blobName);

            // Only "object-name" is requested, which keeps the existence probe small.
            Set<String> keys = new HashSet<>();
            keys.add("object-name");
            // The result is discarded. The call is made only so that reading the metadata fails
            // when the object does not exist, before an id is generated.
            _dataLayer.getSystemMetadata(objInfo, kpData, null, cred, keys);

            // For object buckets the handle is computed from the keypool id and the name, not read
            // from storage.
            String oid = DataAccessLayer.generateObjectId(kpData.KeypoolId, blobName);
            // The right side is null here, so callers such as getBlobLocation set a null owner
            // zone for object buckets.
            pair = new Pair(oid, null);
        }

        // The pair's fields are read here for logging in both branches.
        _log.debug("Object Handle and owner zone: {} {}", pair.getLeft(), pair.getRight());
        getBlobHandleCount.count(startTime);
        return pair;
    }

    /**
     * Maps a path to the chunk locations that hold its bytes. It resolves the handle and owner
     * zone, reads the object's byte range map from the data layer, and turns it into a
     * BlobLocationResponse. Every call is validated with a null operation.
     */
    public BlobLocationResponse getBlobLocation(String namespace, String bucket, String blobPath, Credential cred, HeadType headType) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        ApiUserContext userContext = new ApiUserContext(cred, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, userContext, null);
        _log.debug("Get blob location for bucket {} and namespace {}", bucket, namespace);

        // The already-validated kpData is passed on, so getBlobHandleAndOwnerZone does not
        // validate the keypool again.
        Pair<String, String> pair = getBlobHandleAndOwnerZone(namespace, bucket, cred, blobPath, headType, kpData);
        
        String handle = pair.getLeft();
        // The ObjectInfo is built from the resolved handle and owner zone, with the path kept as
        // the key name.
        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, handle);
        // The owner zone comes from the handle lookup and is null for object buckets.
        objectInfo.setObjectOwnerZone(pair.getRight());
        objectInfo.setKeyName(blobPath);

        // The byte range map is read with both optional arguments null.
        List<ObjectRecords.DataIndex> dataIndices = _dataLayer.getObjectByteRangeMap(objectInfo, kpData, null, null);
        if (_log.isDebugEnabled()) {
            _log.debug("Byte Range Map is {} and Blob Handle is {}", dataIndices, handle);
            // Printing every data index is costly, so it runs only when debug logging is on.
            ObjectRecordsHandler.printDataIndices(dataIndices);
        }

        // A new factory is built per call from the keypool's CoS.
        BlobLocationResponseFactory blobLocationResponseFactory = new BlobLocationResponseFactory(kpData.CoS); 
        try {
            return blobLocationResponseFactory.createBlobLocationResponse(dataIndices, _chunkClient, _sSAddressResolver);
        } catch (ObjectControllerException e) {
            // The controller error is rethrown as an internal access error that keeps only the
            // message text.
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, e.getMessage());
        }
    }

    /**
     * Same "dmarker" test as checkDeleteMark, but returns a flag instead of throwing.
     */
    private boolean isDeleteMarker(Map<String, String> sysMd) {
        // Used by the range readers, where a marker ends the loop instead of failing the read.
        return sysMd.containsKey("dmarker");
    }

    /**
     * Turns a handle back into its path through the file-system layer. Object buckets are
     * rejected, and no request id is set.
     */
    public String getPathByHandle(String namespace, String bucket, String blobHandle, Credential credential, HeadType headType) throws ObjectAccessException {
        ApiUserContext userContext = new ApiUserContext(credential, headType, null);
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, userContext, null);

        if (!KeyPoolUtils.supportFileSystemOnly(kpData)) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_KEYPOOL_OPERATION_NOT_SUPPORTED, "getPath is not supported on non-filesystem buckets");
        }

        return _fileSystemAccessLayer.getPathByHandle(kpData, blobHandle, credential);
    }

    /**
     * Applies a lock operation to a file by path and handle. Object buckets are rejected. The file
     * layer's write response is returned as is.
     */
    public ObjectWriteResponse updateBlobLock(String namespace, String bucket, String blobPath, String blobHandle, Credential cred, LockTypes.LockOperationInfo lockOperationInfo, HeadType headType) throws ObjectAccessException {
        RequestIdHelper.setRequestId();
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, new ApiUserContext(cred, headType, null), null);
        if (useFileApi(kpData)) {
            return _fileSystemAccessLayer.updateFileLock(kpData, blobPath, blobHandle, cred, lockOperationInfo);
        } else {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED, "Lock blob operation not supported for non-file-system keypools");
        }
    }

    /**
     * Lists the locks on a file, optionally for one lock owner, on file-system buckets only.
     */
    public LockListResponse listBlobLocks(String namespace, String bucket, String blobPath, String blobHandle, String lockOwner, Credential cred, HeadType headType) throws ObjectAccessException {
        RequestIdHelper.setRequestId();
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, new ApiUserContext(cred, headType, null), null);
        if (useFileApi(kpData)) {
            return _fileSystemAccessLayer.listFileLocks(kpData, blobPath, blobHandle, cred, lockOwner);
        } else {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED, "Lock blob operation not supported for non-file-system keypools");
        }
    }

    /**
     * Answers whether a lock could be granted by attempting it through the file layer's lock
     * update, then mapping the outcome to a TestLockResponse. Object buckets are rejected.
     */
    public TestLockResponse testBlobLock(String namespace, String bucket, String blobPath, String blobHandle, Credential cred, LockTypes.LockOperationInfo lockOperationInfo, HeadType headType) throws ObjectAccessException {
        RequestIdHelper.setRequestId();
        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, new ApiUserContext(cred, headType, null), null);

        if (useFileApi(kpData)) {
            // A test lock is run as a real lock update. Plain success means the lock could be
            // taken.
            try {
                _fileSystemAccessLayer.updateFileLock(kpData, blobPath, blobHandle, cred, lockOperationInfo);
                // Success with no exception is reported as grantable with no conflicting lock.
                return new TestLockResponse(true, null);
            } catch (ObjectAccessException e) {
                TestLockResponse testLockResponse = null;
                // Two error codes are answers rather than failures: TESTLOCK_DENIED maps to false,
                // with the conflicting lock, and TESTLOCK_CAN_BE_GRANTED maps to true. Every other
                // error is rethrown.
                if (e.getError().equals(ObjectAccessException.Error.ERROR_TESTLOCK_DENIED)) {
                    // A denial triggers a second call to list every lock, so the response can name
                    // the blocking lock. That lookup can itself return null.
                    testLockResponse = new TestLockResponse(false,
                            findConflictingLock(kpData, blobPath, blobHandle, cred, lockOperationInfo));
                    return testLockResponse;
                } else if (e.getError().equals(ObjectAccessException.Error.ERROR_TESTLOCK_CAN_BE_GRANTED)) {
                    testLockResponse = new TestLockResponse(true, null);
                    return testLockResponse;
                } else {
                    throw e;
                }            
            }
        } else {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED, "Lock blob operation not supported for non-file-system keypools");
        }
    }

    /**
     * The first lock of another owner on the blob that overlaps the tested range, one of the two
     * being exclusive; null when none is held.
     */
    private LockInfo findConflictingLock(KeypoolData kpData, String blobPath, String blobHandle, Credential cred,
            LockTypes.LockOperationInfo test) throws ObjectAccessException {
        // With no owner info the owner is null. By the equals contract no held owner equals null,
        // so every held lock is treated as another owner's.
        String owner = test.getOwnerInfo() != null ? test.getOwnerInfo()._owner : null;
        // The tested range is inclusive: offset 10 with length 5 covers bytes 10 to 14.
        long testEnd = lastByte(test.getOffset(), test.getLength());
        // Null is passed for the owner argument, and the returned locks are scanned in order. The
        // first match wins.
        for (LockListEntry held : _fileSystemAccessLayer.listFileLocks(kpData, blobPath, blobHandle, cred, null).getLockEntries()) {
            // The held lock's type string is compared with the enum name ignoring case, so
            // "exclusive" and "EXCLUSIVE" both count.
            boolean exclusive = LockTypes.LockType.EXCLUSIVE.name().equalsIgnoreCase(held.getLockType());
            long heldEnd = lastByte(held.getOffset(), held.getLength());
            // Two shared locks never conflict. For ranges, held 0 to 9 and tested 5 to 14 overlap
            // because 0 <= 14 and 5 <= 9, while held 0 to 4 and tested 5 to 14 do not.
            if (!held.getLockOwner().equals(owner) && (exclusive || test.getLockType() == LockTypes.LockType.EXCLUSIVE)
                    && held.getOffset() <= testEnd && test.getOffset() <= heldEnd) {
                // The reported range uses the held lock's inclusive last byte, not its length.
                return new LockInfo(new Range<Long, Long>(held.getOffset(), heldEnd), held.getLockOwner(), exclusive);
            }
        }
        return null;
    }

    private static long lastByte(long offset, long length) {
        // Returns the inclusive last byte, capped at Long.MAX_VALUE. Offset 10 with length 5 gives
        // 14. Offset 1 with length Long.MAX_VALUE would pass the limit and is capped instead of
        // wrapping negative.
        return length > Long.MAX_VALUE - offset ? Long.MAX_VALUE : offset + length - 1;
    }

    /**
     * Finds the ACL of the nearest ancestor of path that returns one, for HDFS heads only. Other
     * head types get null without any keypool validation.
     */
    public Acl getParentAcl(String namespace, String bucket, String path, Credential cred, HeadType headType) throws ObjectAccessException {

        RequestIdHelper.setRequestId();
        Acl parentAcl = null;

        // only for HDFS
        if (!headType.equals(HeadType.HDFS)) {
            return parentAcl;
        }

        KeypoolData kpData = _kpAccess.validateKeypoolAndGetKpData(namespace, bucket, new ApiUserContext(cred, headType, null), null);
        // FilenameUtils strips the last name and its separator, so "/a/b/c/f" gives "/a/b/c". A
        // name with no separator gives an empty parent, and no lookup is made.
        String parentPath = FilenameUtils.getFullPathNoEndSeparator(path);
        // Starting index at the full length makes the first substring the whole parent path.
        int index = parentPath.length();

        // Walks up the path one separator at a time until a level returns an ACL or no separator
        // is left above index 0. For "/a/b/c/f", the first lookup is "/a/b/c", then "/a/b", then
        // "/a". Above the immediate parent, "/" is never queried.
        while ((parentAcl == null) && (index > 0)) {
            // Each pass cuts parentPath at the previous separator position, then finds the next
            // separator to the left for the following pass.
            parentPath = parentPath.substring(0, index);
            index = FilenameUtils.indexOfLastSeparator(parentPath);
            // A failed lookup at one level is logged and skipped, so a missing ancestor does not
            // stop the walk. If no level answers, null is returned.
            try {
                if (useFileApi(kpData)) {
                    // Each level is looked up in the layer the bucket mode selects, using the same
                    // routing as getAcl.
                    parentAcl = _fileSystemAccessLayer.getAcl(kpData, parentPath, null, cred, null);
                } else {
                    parentAcl = _dataLayer.getObjectAcl(getObjectInfo(kpData, parentPath), kpData, null, cred);
                }
            } catch (ObjectAccessException ex) {
                // Only ObjectAccessException is caught here. Other exceptions still end the walk.
                _log.debug("Parent directory {} did not exist, this is ok.", parentPath);
            }
        }

        return parentAcl;
    }

    /**
     * Returns the keypool's head metadata for this head type, keyed by headType.toString(). It
     * does no credential or keypool validation and returns null when the lookup fails or finds
     * nothing.
     */
    public Map<String, String> getKeyPoolHeadMetdata(String namespace, String bucket, HeadType headType) {
        KeyPoolInfoEx keyPoolInfo = null;
        try {
            keyPoolInfo = _kpAccess.getKeyPool(namespace, bucket);
        }
        catch (ObjectAccessException ex) {
            // Lookup failures are logged and turned into null, so callers cannot tell them apart
            // from a missing keypool.
            _log.error("Failed to get bucket head metadata: {}", ex);
            return null;
        }
        if (keyPoolInfo != null) {
            // The head type's string form selects which head's metadata map is returned.
            return keyPoolInfo.getHeadMetadata(headType.toString());
        } else {
            return null;
        }
    }

    /**
     * Returns the owner uid stored on the keypool. There is no credential check, and the result is
     * null on lookup failure or when no keypool info comes back.
     */
    public String getBucketOwnerFromKeypool(String namespace, String bucket) {
        RequestIdHelper.setRequestId();
        KeyPoolInfoEx keyPoolInfo = null;

        try {
            keyPoolInfo = _kpAccess.getKeyPool(namespace, bucket);
        }
        catch (ObjectAccessException ex) {
            // Failures return null after logging, the same as when no keypool info is returned.
            _log.error("Failed to get bucket owner: {}", ex);
            return null;
        }

        if (keyPoolInfo != null) {
            return keyPoolInfo.getOwnerUid();
        } else {
            return null;
        }
    }
}
