/*
 * Coordinates object writes, reads, metadata changes, copies and deletes between a chunk
 * repository writer and a directory service. Writes follow one path: build an
 * UpdateFileWriteDelegate holding data or data indices, system, head and user metadata and
 * optional version info, push it through repoWrite, turn the returned segment locations into an
 * update metadata record, then commit that record with sendObjectCreateToServer or
 * sendObjectUpdateToServer. Reads and metadata getters build an ObjectQueryRequest naming the keys
 * or ranges wanted, and unwrap the answer through getObjectQueryEntry. Each write path hands the
 * delegate's encode buffers back to the pool in a finally block. A failed repository write
 * schedules deletion of the chunks recorded in its write context. Encryption keys come from the
 * key manager, from the object info, or from the user key bound to the current thread.
 */
package com.emc.storageos.data.object.impl.file;

import com.emc.storageos.api.service.impl.resource.ArgValidator;
import com.emc.storageos.data.object.RESTAccess.DataAccessLayer;
import com.emc.storageos.data.object.RESTAccess.FileSystemParam;
import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.WriteResult;
import com.emc.storageos.data.object.client.WriterUtils;
import com.emc.storageos.data.object.client.utils.ClientEncodeTaskTracker;
import com.emc.storageos.data.object.client.utils.ClientProperties;
import com.emc.storageos.data.object.common.LockInfoRecord;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.common.SegmentLocationRecord;
import com.emc.storageos.data.object.common.SegmentLocationRecordHandler;
import com.emc.storageos.data.object.dataAccess.DeletionResult;
import com.emc.storageos.data.object.devicescanner.TempFailedZoneObserver;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryService.impl.CreateListEntryTask;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.enums.MetadataDirective;
import com.emc.storageos.data.object.enums.MetadataType;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecordUtil;
import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.data.object.impl.ObjectRecordsHandler;
import com.emc.storageos.data.object.impl.RepositoryFileInfo;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.ThreadPoolConfig;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.impl.bufferwriter.writedelegate.ObjectWriteDelegate;
import com.emc.storageos.data.object.impl.bufferwriter.writedelegate.RepoWriteContext;
import com.emc.storageos.data.object.impl.bufferwriter.writedelegate.UpdateFileWriteDelegate;
import com.emc.storageos.data.object.request.KeyPoolListVersionsEntry;
import com.emc.storageos.data.object.request.ObjectCopyResponse;
import com.emc.storageos.data.object.request.ObjectReadRequest;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.data.object.request.lock.LockTypes;
import com.emc.storageos.data.object.retention.RetentionInfo;
import com.emc.storageos.data.object.retention.RetentionInfoFactoryImpl;
import com.emc.storageos.data.object.types.ObjectIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.DareThreadContext;
import com.emc.storageos.data.object.utils.ExceptionUtility;
import com.emc.storageos.data.object.utils.FormatUtil;
import com.emc.storageos.data.object.utils.LocalUniqueId;
import com.emc.storageos.data.object.utils.NoDriftTime;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.ObjectSystemMetadata;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.PreconditionRecord;
import com.emc.storageos.data.object.utils.RepoGcElapsedTimeChecker;
import com.emc.storageos.data.object.utils.Timer;
import com.emc.storageos.data.object.utils.Timestamp;
import com.emc.storageos.data.object.utils.UpgradeHelper;
import com.emc.storageos.data.object.utils.VersionInfoUtil;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessagesHandler;
import com.emc.storageos.data.security.dare.DareException;
import com.emc.storageos.data.security.dare.IKeyManager;
import com.emc.storageos.data.security.dare.ObjEncryptionHelper;
import com.emc.storageos.data.security.dare.ObjectEncryptType;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.objcontrol.object.shared.RequestIdHelper;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;
import com.emc.vipr.cashead.naming.impl.GMNameFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.joda.time.DateTime;
import org.perf4j.aop.Profiled;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class FileOperationsHelper {

    /**
     * Performs the repository writes and supplies both the client encode task tracker and the EC
     * encode buffer pool manager; every write path returns its delegate's buffers to that manager
     * once it is done.
     */
    @Autowired
    private WriterUtils _writerUtils;

    @Autowired
    private ClientProperties _clientProperties;

    @Autowired
    private TaskScheduler _taskScheduler;

    @Autowired
    private RepoGcElapsedTimeChecker elapsedTimeChecker;

    /**
     * Directory service client used for list entries, object create, update, delete and query
     * requests, and for resolving directory ids and object owner zones.
     */
    @Autowired
    private DirectoryClient client;

    @Autowired
    private ChunkClient chunkClient;

    /**
     * Optional bean, left null when the context has none; the DEK lookup in the three-argument
     * getDekIfPresent tests it for null before asking it for a data encryption key.
     */
    @Autowired(required = false)
    private IKeyManager keyManager;

    /**
     * Optional bean that tells whether encryption is licensed and which encryption type a system
     * metadata map describes, and decrypts user metadata.
     */
    @Autowired(required = false)
    private ObjEncryptionHelper objEncryptionHelper;

    @Autowired
    private TempFailedZoneObserver tempFailedZoneObserver;

    @Autowired
    private StreamingOutputFactory outputFactory;

    @Autowired
    private UpgradeHelper upgradeHelper;

    private static final int MAX_INDICES = 10;

    /**
     * Read by readKey and passed to ByteRangeIndicesMap as the cap on how many byte range items of
     * data indices are prefetched; the initializer applies only when the property does not replace
     * it.
     */
    @Value("#{objectProperties['object.MaxByteRangeIndicesItems']}")
    private int _maxByteRangeItemEntries = 10;

    /**
     * Bound on how long a write waits for its list entry task; waitCreateListEntryObjectTask
     * multiplies it by 1000, so the default 300 seconds becomes a 300000 ms wait.
     */
    @Value("#{objectProperties['object.PrepareCreateObjectTimeoutSeconds']}")
    private long prepareCreateObjectTimeoutSeconds = TimeUnit.MINUTES.toSeconds(5);

    /**
     * Shared immutable empty sets and lists passed into query requests to ask for no metadata keys
     * or no data ranges, so no new collection is built on each call.
     */
    private static final Set<String> _emptyKeySet = Collections.emptySet();
    private static final List<ObjectRecords.DataRange> _emptyRangeList = Collections.emptyList();

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(FileOperationsHelper.class);

    /**
     * Callable run on the DELETE_CHUNK pool of the task scheduler to remove the chunks a failed
     * write left in its write context; call always returns null.
     */
    private static class DeleteChunkTask implements Callable {
        private CmClient cmClient;
        private URI cos;
        private RepoWriteContext writeContext;
        private String requestId;

        /**
         * Tries every chunk in the context one by one; a failed delete is logged and the loop
         * moves on, so one bad chunk does not stop the removal of the rest.
         */
        private void doDeleteChunks(CmClient cmClient, RepoWriteContext writeContext, URI cos) {
            for (String chunkId : writeContext.getChunkSet()) {
                try {
                    ClientCmMessages.ChunkDeleteRequest chunkDeleteRequest =
                            ClientCmMessagesHandler.constructChunkDeleteRequest(chunkId, true);

                    cmClient.deleteChunk(chunkDeleteRequest, cos, 1);
                    _log.info("request {}, successfully deleted garbage chunk {}", requestId, chunkId);
                } catch (Exception e) {
                    _log.info("request {}, try to delete chunk {} failed, ", requestId, chunkId, e);
                }
            }
            // The context is emptied after the loop whatever the outcome of the deletes, so later
            // checks of isSpecificChunkWriteMode on it return false.
            writeContext.clear();
        }

        public DeleteChunkTask(CmClient cmClient, RepoWriteContext writeContext, URI cos, String requestId) {
            this.cmClient = cmClient;
            this.cos = cos;
            this.requestId = requestId;
            this.writeContext = writeContext;
        }

        @Override
        public Object call() {
            doDeleteChunks(cmClient, writeContext, cos);
            return null;
        }
    }
    
    /**
     * Sends the prepare copy request for a source object to the directory at the given owner zone
     * and returns the response only when its status is SUCCESS; any other status ends in an
     * exception, so callers may read the data indices and metadata of the response directly.
     */
    public static DirectoryRecords.ObjectPrepareCopyResponse sendPrepareCopyRequest(DirectoryClient client,
                                                                   ObjectInfo objectInfo, String versionId, String targetObjectId,
                                                                   String targetObCos, String targetZone, Credential cred,
                                                                   PreconditionRecord.RequestPreconditions requestPreconditions,
                                                                   String crossReferenceId, FormatUtil.ByteRange sourceRange,
                                                                   String objectOwnerZone,
                                                                   DirectoryRecords.ObjectParams objectParams,
                                                                   RepositoryFileInfo.RepoFileReferInfo.RepoReferenceObjectType objectType) throws ObjectControllerException, ObjectAccessException {

        DirectoryRecords.ObjectPrepareCopyRequest prepareCopyRequest;
        // A null source range asks for the whole object; a range adds its offset and length, so
        // for example offset 1024 and length 4096 copy only those 4096 bytes of the source.
        if (sourceRange == null) {
            prepareCopyRequest = DirectoryRecordsHandler.constructObjectPrepareCopyRequest(objectInfo.getId(),
                    versionId, targetObjectId, targetObCos, targetZone, objectInfo.getFileAccessMode(),
                    objectInfo.getPrevFileAccessMode(), objectInfo.getFileAccessStartVersion(),
                    objectInfo.getFileAccessEndVersion(), cred, requestPreconditions, crossReferenceId, objectParams, objectType);
        } else {
            prepareCopyRequest = DirectoryRecordsHandler.constructObjectPrepareCopyRequest(objectInfo.getId(),
                    versionId, targetObjectId, targetObCos, targetZone, objectInfo.getFileAccessMode(),
                    objectInfo.getPrevFileAccessMode(), objectInfo.getFileAccessStartVersion(),
                    objectInfo.getFileAccessEndVersion(), cred, requestPreconditions, crossReferenceId,
                    sourceRange.getOffset(), sourceRange.getLength(), objectParams, objectType);
        }

        //Send copyRequest to DS and get response
        DirectoryRecords.ObjectPrepareCopyResponse prepareCopyResponse = client.prepareCopyObject(prepareCopyRequest,
                objectInfo.getCoS(), objectOwnerZone);

        // A delete marker as source always throws: ERROR_OBJECT_NOT_FOUND when no version was
        // named, because the latest version is then a marker, and ERROR_INVALID_ARGUMENT when the
        // caller named that marker version.
        if (prepareCopyResponse.getStatus() == DirectoryRecords.DirectoryOperationStatus.ERROR_VERSION_IS_MARKER) {
            raiseInvalidCopySourceError(versionId);
        } else if (prepareCopyResponse.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS){
            // Precondition statuses throw an ObjectAccessException inside this call; every other
            // failing status returns from it and reaches the generic ObjectControllerException on
            // the next line.
            raisePreconditionCheckError(prepareCopyResponse.getStatus());
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(prepareCopyResponse.getStatus()),
                    "prepare copy error for object id: %s, version: %s", objectInfo.getId(), versionId);
        }

        return prepareCopyResponse;
    }

    /**
     * Carries out failure handling in case of failure during pre-condition checks against the
     * source object of a copy.
     *
     * @param status  directory operation status code.
     * @throws ObjectAccessException
     */
    private static void raisePreconditionCheckError(DirectoryRecords.DirectoryOperationStatus status)
            throws ObjectAccessException {
        // Only the three precondition statuses are mapped here; any other status returns without
        // throwing and is left to the caller.
        switch (status) {
            case ERROR_PRECONDITION_FAILED:
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_PRECONDITION_FAILED,
                        "precondition failed");
            case ERROR_MATCH:
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_MATCH, "match");
            case ERROR_UNMODIFIED:
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_UNMODIFIED, "not modified");
            default:
                // Do nothing.
        }
    }

    /**
     * Retrieves a set of chunks for a given list of data indices.
     *
     * @param dataIndexes
     * @return
     */
    public static Set<String> getChunkSet(List<ObjectRecords.DataIndex> dataIndexes) {
        // Collects the distinct chunk ids referenced by the indices, skipping any index without a
        // segment location; for three indices where two point to chunk A and one has no location
        // the result is {A}, and an empty list gives an empty set.
        Set<String> chunkSet = new HashSet<>();
        for (ObjectRecords.DataIndex dataIndex : dataIndexes) {
            if (dataIndex.hasSegmentLocation()) {
                String chunkId = dataIndex.getSegmentLocation().getChunkId();
                chunkSet.add(chunkId);
            }
        }
        return chunkSet;
    }

    /**
     * Processes object copy request.
     *
     * @param cos
     * @param sourceObjectInfo
     * @param sourceObjectVersionString
     * @param sourceKpData
     * @param destObjectInfo
     * @param destKpData
     * @param destParentId
     * @param destParentOwnerZone
     * @param destKey
     * @param cred
     * @param metadataDirective
     * @param requestPreconditions
     * @param systemMd
     * @param userMd
     * @return
     * @throws IOException
     * @throws ObjectAccessException
     * @throws ObjectControllerException
     */
    public ObjectCopyResponse copyObject(URI cos, ObjectInfo sourceObjectInfo, String
    		        sourceObjectVersionString, KeypoolData sourceKpData, ObjectInfo destObjectInfo, KeypoolData
            destKpData, String destParentId, String destParentOwnerZone, String destKey,
                                         Credential cred, Acl acl, MetadataDirective metadataDirective,
                                         PreconditionRecord.RequestPreconditions requestPreconditions,
                                         Map<String, String> systemMd,
                                         Set<UserMetadataRecord> userMd) throws IOException, ObjectAccessException, ObjectControllerException {
        // Both object infos must be present and valid and the destination keypool data must be
        // present before anything is sent to the directory.
        ArgValidator.checkArgument(sourceObjectInfo != null && sourceObjectInfo.isValid(), "sourceObjectInfo");
        ArgValidator.checkArgument(destObjectInfo != null && destObjectInfo.isValid(), "destObjectInfo");
        ArgValidator.checkArgument(destKpData != null, "destKpData");

        // Try to create ls entry
        CreateListEntryTask createListEntryTask;
        // Without a parent id the list entry is keyed by keypool and key name; with one it is
        // created under that parent as an FSNS_FILE entry with ignoreIfExist false, so an existing
        // entry is not silently accepted there.
        if (destParentId == null) {
            createListEntryTask = new CreateListEntryTask(destKpData, destKey, destObjectInfo.getId(),
                    destObjectInfo.getObjectOwnerZone(), cred, client);
        } else {
            createListEntryTask = new CreateListEntryTask(destKpData, destParentId, destParentOwnerZone,
                    destKey, destObjectInfo.getId(), destObjectInfo.getObjectOwnerZone(),
                    SchemaKeyRecords.ListEntryKey.ListEntryType.FSNS_FILE, false, cred,
                    client);
        }

        // The list entry is sent and its response obtained before any data is copied, so a failing
        // entry stops the copy before the prepare step.
        DirectoryRecords.ObjectListEntryCreateResponse lsResponse = createListEntryTask.sendRequest();
        // The parent timestamp stays 0 when a parent id was given; without one it takes the list
        // entry timestamp, and the owner zone the directory reports replaces the destination's
        // zone so the later create targets that zone.
        long parentTimestamp = 0;
        if (destParentId == null) {
            parentTimestamp = lsResponse.getTimestamp();
            if (lsResponse.hasObjectOwnerZone()) {
                destObjectInfo.setObjectOwnerZone(lsResponse.getObjectOwnerZone());
            }
        }

        // Prepare for server call - send over all mappings that will decide
        // where segments are written
        DirectoryRecords.ObjectParams srcObjectParams = DirectoryRecordsHandler.constructObjectParams(sourceKpData.KeypoolFullName,
                sourceObjectInfo.getKeyName(), sourceObjectInfo.getObjectOwnerZone());
        
        // construct the crossReferenceId to be used to send the ListOfRepoUMRInfo 
        // to DS during last leg the chunk-reference copy operations
        String crossReferenceId = UUID.randomUUID().toString().replace("-", "");
        
        // check if the object has owner info changed, (Bucket Onwership Condition)
        checkBucketOwnerChange(cred, sourceKpData, false, null);
        
        // lets reset me requestId when constructing new Repository request..
        RequestIdHelper.setRequestId();  

        // No source range is passed, so the full source is prepared for copy as a NORMAL_OBJECT
        // reference with the destination id, class of service and owner zone.
        DirectoryRecords.ObjectPrepareCopyResponse prepareCopyResponse =
                sendPrepareCopyRequest(client, sourceObjectInfo, sourceObjectVersionString, destObjectInfo.getId(),
                        destObjectInfo.getCoS().toString(), destObjectInfo.getObjectOwnerZone(),
                        cred, requestPreconditions, crossReferenceId, null, sourceObjectInfo.getObjectOwnerZone(),
                        srcObjectParams, RepositoryFileInfo.RepoFileReferInfo.RepoReferenceObjectType.NORMAL_OBJECT);
        
        // lets reset me requestId when constructing new Repository request..
        RequestIdHelper.setRequestId();  

        // The chunk ids referenced by the source data indices are sent later in the cross
        // reference parameters of the create.
        List<ObjectRecords.DataIndex> dataIndexes = prepareCopyResponse.getDataIndicesList();
        Set<String> chunkSet = getChunkSet(dataIndexes);

        // Write object to the repository
        UpdateFileWriteDelegate writeDelegate = null;
        try {
            // The delegate reuses the source data indices instead of an input stream; the segment
            // locations returned by repoWrite become the update metadata record for the
            // destination.
            writeDelegate = buildCopyObjectWriteDelegate(sourceObjectInfo, prepareCopyResponse, metadataDirective,
                    destKey, destKpData, acl, systemMd, userMd, _clientProperties);
            List<SegmentLocationRecord.SegmentLocation> locationList = repoWrite(_writerUtils, cos, chunkClient.getCmClient(),
                    writeDelegate, elapsedTimeChecker, _taskScheduler).getSegmentLocationList();
            ObjectRecords.UpdateMetadataRecord umr = writeDelegate.updateGetDirectoryUpdateRecord(locationList);


            // Send creation to server
            DirectoryRecords.ObjectParams dstObjectParams = DirectoryRecordsHandler.constructObjectParams(destKpData.KeypoolFullName,
                    destKey, destObjectInfo.getObjectOwnerZone());
            
            // Construct the CrossReferenceParams that needs to be sent to DS
            // with entry for new Ref Object being created.
            DirectoryRecords.CrossReferenceParams crossReferenceParameters = DirectoryRecordsHandler.constructCrossReferenceParameters(crossReferenceId,
                    chunkSet, umr.getReposUMRLocationsList());
            // Committed with the COPY tag, no exists check flag, no credential, no list entry
            // parameters, billable size 0 and the parent timestamp taken from the list entry.
            DirectoryRecords.ObjectCreateResponse resp = sendObjectCreateToServer("COPY", destObjectInfo, umr, writeDelegate, client,
                    null, null, false, crossReferenceParameters, dstObjectParams, null, 0, parentTimestamp, false);
            
            // Populate the ObjectCreateResponse
            ObjectRecords.VersionInfo versionInfo = writeDelegate.getVersionInfo();
            // When the delegate built version info because the upgrade is unfinished, that info
            // gives the version id; otherwise the directory's version info from the response is
            // used, each combined with the response mtime.
            long versionId = VersionInfoUtil.extractVersionId((versionInfo == null) ? resp.getVersionInfo() : versionInfo,
                    resp.getMtime());
            Map<String, String> sysMdMap = writeDelegate.getSysMdMap();

            ObjectCopyResponse response = new ObjectCopyResponse(null);
            response.setSourceObjectVersionId(sourceObjectVersionString);
            response.setVersionId(VersionInfoUtil.toVersionStringInResponse(versionId));
            response.setETag(sysMdMap.get("etag"));
            response.setLastModifiedTime(resp.getMtime());
            // The source mtime comes from the system metadata of the prepare copy response and is
            // converted to milliseconds for the response.
            long sourceMtime = ObjectSystemMetadata.mtimeStringToMillis(ObjectRecordsHandler.getSmd(prepareCopyResponse.getSysMdList(), "mtime"));
            response.setSourceLastModifiedTime(sourceMtime);

            response.setContentType(sysMdMap.get("ctype"));
            _log.debug("successfully copied object '{}' from source '{}'; sourceVersion={}, destVersion={}, MTIME={}, SourceMTIME={}, ETag={}, zone={}",
                    destKey, sourceObjectInfo.getId(), response.getSourceObjectVersionId(), response.getVersionId(),
                    response.getLastModifiedTime(), response.getSourceLastModifiedTime(), response.getETag(),
                    destObjectInfo.getObjectOwnerZone());
            return response;
        } finally {
            // Runs on success and failure alike so the EC encode buffers reserved for this
            // delegate are returned to the pool.
            if (writeDelegate != null && _writerUtils.getEcEncodeBufferPoolManager() != null) {
                _writerUtils.getEcEncodeBufferPoolManager().returnChunkTypeIIBuffers(writeDelegate.getId());
            }
        }
    }
    
    /**
     * Carries out failure handling in case of failure during pre-condition checks against the *source* object during
     * copy object operation.
     */
    private static void raiseInvalidCopySourceError(String requestedVersionString) throws ObjectControllerException {
        if (null == requestedVersionString) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND,
                    "source object does not exist");
        } else {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT,
                    "cannot specify delete marker as source object version");
        }
    }
    
    /**
     * Reads the etag string from the source system metadata and parses it as a content MD5; a
     * value that fails to decode becomes ERROR_INVALID_ETAG naming the bad string.
     */
    private static ObjectMD5 getEtag(ObjectInfo sourceObjectInfo,
            DirectoryRecords.ObjectPrepareCopyResponse prepareCopyResponse) throws ObjectControllerException {
        String etagStr = ObjectRecordsHandler.getSmd(prepareCopyResponse.getSysMdList(), "etag");
        _log.debug("Source object {}, etag={}", sourceObjectInfo, etagStr);
        try {
            return ObjectMD5.newObjectMD5FromContentMD5(etagStr);
        } catch (DecoderException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ETAG,
                    "invalid eTag %s in source", etagStr);
        }
    }

    private static void checkChunksAreLocal(List<ObjectRecords.DataIndex> dataIndices, URI cos)
            throws ObjectControllerException {
        // No locality check is performed.
    }
    
    /**
     * Builds a delegate carrying only the source data indices and etag, with no system metadata,
     * user metadata or version info; one timestamp serves as both mtime and ctime.
     */
    public static UpdateFileWriteDelegate buildCopyPartWriteDelegate(ObjectInfo sourceObjectInfo,
            DirectoryRecords.ObjectPrepareCopyResponse prepareCopyResponse,
            ClientProperties clientProperties) throws IOException, ObjectAccessException,
                    ObjectControllerException {
        Timestamp timestamp = new Timestamp();
        ObjectMD5 etag = getEtag(sourceObjectInfo, prepareCopyResponse);
        List<ObjectRecords.DataIndex> dataIndices = prepareCopyResponse.getDataIndicesList();
        checkChunksAreLocal(dataIndices, sourceObjectInfo.getCoS());

        return new UpdateFileWriteDelegate(null, null, dataIndices, etag, null,
                null, null, timestamp, timestamp, clientProperties);
    }

    /**
     * Builds the destination delegate for copyObject: fixed keypool and naming keys, the source
     * size, content type and retention, user metadata and ACL chosen by the metadata directive,
     * and the source data indices.
     */
    private UpdateFileWriteDelegate buildCopyObjectWriteDelegate(ObjectInfo sourceObjectInfo,
                       DirectoryRecords.ObjectPrepareCopyResponse prepareCopyResponse,
                       MetadataDirective metadataDirective,
                       String destKey,
                       KeypoolData destKpData,
                       Acl acl,
                       Map<String, String> systemMd,
                       Set<UserMetadataRecord> userMd,
                       ClientProperties clientProperties)
            throws IOException, ObjectAccessException, ObjectControllerException {

        Timestamp timestamp = new Timestamp();

        // The caller's system metadata goes in first, so every key set below overwrites a caller
        // value with the same name.
        Map<String, String> sysMdMap = new HashMap<String, String>();
        if (systemMd != null) {
            sysMdMap.putAll(systemMd);
        }

        sysMdMap.put("keypoolid", destKpData.KeypoolFullName);
        sysMdMap.put("keypool-hash-id", destKpData.KeypoolId);
        sysMdMap.put("keyversion", String.valueOf(destKpData.CurrentVersion));
        // The create time is the moment the copy starts, not the source's create time.
        sysMdMap.put("createtime", ObjectSystemMetadata.toMtimeString(timestamp));
        sysMdMap.put("namespace", destKpData.Namespace);
        sysMdMap.put("keypoolname", destKpData.KeypoolName);
        sysMdMap.put("object-name", destKey);

        ObjectRecords.VersionInfo versionInfo = null;
        // Version info is sent by the client only while the upgrade is not completed
        if (upgradeHelper == null || !upgradeHelper.upgradeCompleted()) {
            versionInfo = ObjectRecordsHandler.constructVersionInfo(ObjectRecords.VersionInfo.OperationType.NEW,
                    destKpData.KeypoolVersioningState);
        }

        ObjectMD5 etag = getEtag(sourceObjectInfo, prepareCopyResponse);
        // The destination size equals the source size taken from the prepare copy response.
        sysMdMap.put("size",
                ObjectRecordsHandler.getSmd(prepareCopyResponse.getSysMdList(), "size"));

        // determine content type for destination object
        sysMdMap.put("ctype", ObjectRecordsHandler.getSmd(prepareCopyResponse.getSysMdList(),
                "ctype"));

        // copy retention info if it exists
        String retentionInfo = ObjectRecordsHandler.getSmd(prepareCopyResponse.getSysMdList(), "retention");
        // Retention is carried over only when the source has it; no empty value is written
        // otherwise.
        if (retentionInfo != null) {
            sysMdMap.put("retention", retentionInfo);
        }

        // build user metadata records
        Set<UserMetadataRecord> destUmd;
        // COPY and MERGE start from the source user metadata; MERGE also adds the caller's records
        // and lets a caller content type replace the source one. Any other directive replaces the
        // metadata with the caller's records and ACL.
        if ((MetadataDirective.COPY == metadataDirective) || (MetadataDirective.MERGE == metadataDirective)) {
            destUmd = new HashSet<>();
            destUmd.addAll(ObjectRecordsHandler.constructUserMetadataRecord(prepareCopyResponse.getUserMdList()).values());
            if (MetadataDirective.MERGE == metadataDirective) {
                destUmd.addAll(userMd);
                // replace content type
                if (systemMd != null && systemMd.containsKey("ctype")) {
                    sysMdMap.put("ctype", systemMd.get("ctype"));
                }
            }
            // copy ACL from source object.
            for (ObjectRecords.SystemMetadata sourceSysMd: prepareCopyResponse.getSysMdList()) {
                if (0 == sourceSysMd.getKey().compareTo("acl2")) {
                    sysMdMap.put(sourceSysMd.getKey(), sourceSysMd.getValue());
                    break;
                }
            }
        } else {
            // replacing source object metadata
            destUmd = userMd;
            if (systemMd != null && systemMd.containsKey("ctype")) {
                sysMdMap.put("ctype", systemMd.get("ctype"));
            }
            // In replace mode an ACL is written only when the caller supplied one; otherwise any
            // acl2 value comes from the caller's system metadata or none is set.
            if (acl != null) {
                sysMdMap.put("acl2", acl.marshal());
            }
        }

        List<ObjectRecords.UserMetadata> umdRecords = null;
        // An empty or null set leaves the record list null so no user metadata is sent.
        if (destUmd != null && destUmd.size() > 0) {
            umdRecords = ObjectRecordsHandler.constructUserMetadata(destUmd);
        }

        checkChunksAreLocal(prepareCopyResponse.getDataIndicesList(), sourceObjectInfo.getCoS());
        // Protobuf messages are immutable, so each source index is rebuilt through a builder with
        // segment priority -1 into a new list.
        List<ObjectRecords.DataIndex> dataIndicesToSend = new LinkedList<>();
        for (ObjectRecords.DataIndex dataIndex : prepareCopyResponse.getDataIndicesList()) {
            dataIndicesToSend.add(ObjectRecords.DataIndex.newBuilder(dataIndex).setSegmentPriority(-1).build());
        }
        return new UpdateFileWriteDelegate(null, null, dataIndicesToSend, etag, sysMdMap, umdRecords, versionInfo,
                timestamp, timestamp, clientProperties);
    }

    @Profiled(tag = "FileOperationsHelper.constructUpdateFileWriteDelegate")
    private UpdateFileWriteDelegate constructUpdateFileWriteDelegate(InputStream inStream,
            ObjectRecords.DataRange dataRange, List<ObjectRecords.DataIndex> dataIndices, ObjectMD5 etag,
            Map<String, String> inputSysMdMap, Map<String, String> inputHeadSysMdMap,
            List<ObjectRecords.UserMetadata> umdRecords, ObjectRecords.VersionInfo versionInfo,
            Timestamp timestamp, UpdateFileWriteDelegate.EndOfFileHandler endOfFileHandler, ObjectInfo objectInfo)
            throws IOException, ObjectControllerException {
        // The head system metadata map is converted into records here and the same timestamp is
        // passed as both mtime and ctime of the delegate.
        return new UpdateFileWriteDelegate(inStream, dataRange, dataIndices, etag, inputSysMdMap,
                ObjectRecordsHandler.constructHeadSystemMetadata(inputHeadSysMdMap), umdRecords, versionInfo,
                timestamp, timestamp, _clientProperties, endOfFileHandler, objectInfo);
    }
    
    /**
     * Performance counters: call count and elapsed milliseconds of writeKeyInternal, and the time
     * CasEndOfFileHandler spends gathering end-of-stream metadata.
     */
    private static final PerformanceCounter writeKeyCounter = new PerformanceCounter("FileOperationsHelper.writeKey");
    private static final PerformanceCounter writeKeyMilliCounter = new PerformanceCounter("FileOperationsHelper.writeKey_milli");
    private static final PerformanceCounter fetchMetadata = new PerformanceCounter("FileOperationsHelper.fetchMetadata");
    
    /**
     * Ingests object details, such as object id and segment locations, into a new object.
     *
     * @param cos
     * @param objectInfo
     * @param keyName               name of ingested object
     * @param fileSystemParam
     * @param keypoolInfo
     * @param etag
     * @param segmentLocations
     * @param systemMd              if required, supply CONTENT_TYPE.
     * @param operationType         operation type for the object.   See
     *                              {@link ObjectRecords.VersionInfo.OperationType}
     * @param dataIndicesSupplier   supply the data index details
     * @return
     * @throws IOException
     * @throws ObjectAccessException
     * @throws ObjectControllerException
     */
    public ObjectDetails ingestKey(URI cos, ObjectInfo objectInfo, String keyName, FileSystemParam fileSystemParam,
            KeypoolData keypoolInfo, Acl acl, ObjectMD5 etag,
            List<SegmentLocationRecord.SegmentLocation> segmentLocations,
            Map<String, String> systemMd, Map<String, String> headSysMd,
            Set<UserMetadataRecord> userMd,
            Boolean skipObjectExistsCheck,
            Boolean skipObjectTimestampUpdate,
            ObjectRecords.VersionInfo.OperationType operationType,
            Optional<IngestionDataIndicesSupplier> dataIndicesSupplier)
                    throws IOException, ObjectAccessException, ObjectControllerException {

        // For any operation type other than NEW, no indices are built and the length stays 0, so
        // only metadata is committed for the key.
        List<ObjectRecords.DataIndex> dataIndices = new ArrayList<>();
        long totalContentLength = 0;

        if (operationType == ObjectRecords.VersionInfo.OperationType.NEW) {
            // construct data indices if new object
            ArgValidator.checkArgument(!segmentLocations.isEmpty(), "segment location should not be empty");
            // Without a supplier the default CommonIngestionIndices is used; for segments spanning
            // offsets 0 to 100 and 100 to 250 it returns two indices of 100 and 150 bytes and a
            // total of 250.
            Pair<List<ObjectRecords.DataIndex>, Long> result = dataIndicesSupplier.or(CommonIngestionIndices.INSTANCE).apply(segmentLocations);
            dataIndices = result.getLeft();
            totalContentLength = result.getRight();

            if (_log.isDebugEnabled()) {
                _log.debug("Constructed data indices for ingested object {}: {}", objectInfo.getKeyName(), objectInfo.getId(),
                        ObjectRecordsHandler.printDataIndices(dataIndices));
            }
        }

        // Data is committed from the built indices alone: no input stream, data range, credential,
        // head type or end-of-file handler, and no ACL check on creation.
        ObjectDetails objectDetails = writeKeyInternal(cos, objectInfo, keyName, fileSystemParam, keypoolInfo,
                totalContentLength, null /* creds */, acl, etag, null /* inStream */, null /* dataRange */, dataIndices,
                systemMd, headSysMd, userMd, client, null /* head type */, null /* no end of file handler */,
                skipObjectExistsCheck, false /* checkAclForCreationOrDeletion */,
                skipObjectTimestampUpdate, operationType);

        return objectDetails;
    }
    
    private ObjectDetails writeKeyInternal(URI cos, ObjectInfo objectInfo, String keyName,
            FileSystemParam fileSystemParam, KeypoolData keypoolInfo,
            long contentLength, Credential cred, Acl acl,
            ObjectMD5 etag, InputStream inStream, ObjectRecords.DataRange dataRange, List<ObjectRecords.DataIndex> dataIndices,
            Map<String, String> systemMd, Map<String, String> headSystemMd, Set<UserMetadataRecord> userMd,
            DirectoryClient client, HeadType headType, Callable<Map<MetadataType, Map<String, String>>> callback,
            Boolean skipObjectExistsCheck, boolean checkAclForCreationOrDeletion,
            Boolean skipObjectTimestampUpdate, ObjectRecords.VersionInfo.OperationType operationType)
                    throws IOException, ObjectAccessException, ObjectControllerException {
        // Measures the whole write; the timer is stopped only when the method returns normally.
        Timer writeKeyTimer = objectInfo.tracer().start("writeKeyInternal");
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        long startMilli = System.currentTimeMillis();

        // Either stream mode, with dataIndices null, or index mode, with stream and range both
        // null, is accepted; indices together with a stream or range are rejected.
        ArgValidator.checkArgument((inStream == null && dataRange == null) || dataIndices == null,
                "Both input stream and data range or just data indices should be non null");

        // A length equal to the single-request maximum is rejected as well; an unknown length of
        // -1 always passes this check.
        if (contentLength >= _clientProperties.getMaxObjectSizeFromSingleRequest()) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_OPERATION_NOT_SUPPORTED,
                    "contentLength from single request cannot exceed %s bytes",
                    _clientProperties.getMaxObjectSizeFromSingleRequest());
        }

        ObjectDetails objectDetails = new ObjectDetails();

        _log.debug("write key {}", objectInfo.getId());

        // Get the keypool version from keypool metadata
        long keyPoolVersion = keypoolInfo.CurrentVersion;

        // Try to create ls entry
        DirectoryRecords.ListEntryParams listEntryParams = null;
        CreateListEntryTask createListEntryTask = null;
        // Keypools that allow stale reads without filesystem access get no list entry task; list
        // entry parameters are sent with the create request instead.
        if (keypoolInfo.isStaleAllowed && !keypoolInfo.FileSystemAccessEnabled) {
            listEntryParams = DirectoryRecordsHandler.constructListEntryParameters(keypoolInfo.KeypoolId,
                    SchemaKeyRecords.ListEntryKey.ListEntryType.KEYPOOL, null, true);
        } else {
            if (fileSystemParam == null) {
                // A CAS write without a name creates no list entry yet; the name is derived at end
                // of stream and the entry parameters are filled in after the write.
                if (((keyName == null) || keyName.isEmpty()) &&
                        (headType != null) && headType.equals(HeadType.CAS)) {
                    _log.debug("For CAS head, avoiding the listing entry since we don't yet know the object name");
                } else {
                    createListEntryTask = new CreateListEntryTask(keypoolInfo, keyName, objectInfo.getId(),
                            objectInfo.getObjectOwnerZone(), cred, client);
                }
            } else if (fileSystemParam.isInsertListEntry()) {
                // An entry without a parent id always ignores an existing entry; with a parent id
                // the file system parameter decides.
                boolean ignoreIfExist = (fileSystemParam.getParentId() == null) || fileSystemParam.ignoreIfExist();
                createListEntryTask = new CreateListEntryTask(keypoolInfo, fileSystemParam.getParentId(),
                        fileSystemParam.getParentOwnerZone(), keyName,
                        objectInfo.getId(), objectInfo.getObjectOwnerZone(),
                        fileSystemParam.getKeyType(), ignoreIfExist, cred, client);
            }
        }

        // Scheduled now so the list entry is created while data is written; its result is awaited
        // after the repository write.
        if (createListEntryTask != null) {
            createListEntryTask.schedule(_taskScheduler);
        }

        Timestamp timestamp = new Timestamp();
        // A caller-supplied createtime replaces the current time, so ingested objects keep their
        // original creation time.
        if (systemMd!=null && systemMd.get("createtime")!=null) {
            // Pull out the user specified ctime and use that if it's present for ingestion
            timestamp = new Timestamp(systemMd.get("createtime"));
        }

        // Base system metadata; the caller's map is merged after it, so caller keys such as size
        // or object-name override these values.
        Map<String, String> sysMdMap = new HashMap<>();
        sysMdMap.put("keyversion", String.valueOf(keyPoolVersion));
        sysMdMap.put("createtime", ObjectSystemMetadata.toMtimeString(timestamp));
        sysMdMap.put("size", String.valueOf(contentLength));
        sysMdMap.put("object-name", keyName);
        _log.debug("keypool id {} for object id {} ", keypoolInfo.KeypoolFullName, objectInfo.getId());
        // A keypool without a full name cannot be recorded in system metadata, so the write stops
        // with ERROR_INTERNAL.
        if (keypoolInfo.KeypoolFullName == null) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL,
                    "Keypool id is null, creation of object {} failure", objectInfo.getId());
        }
        sysMdMap.put("keypoolid", keypoolInfo.KeypoolFullName);
        sysMdMap.put("keypool-hash-id", keypoolInfo.KeypoolId);

        sysMdMap.put("namespace", keypoolInfo.Namespace);
        sysMdMap.put("keypoolname", keypoolInfo.KeypoolName);
        if (acl != null) {
            sysMdMap.put("acl2", acl.marshal());
        }

        // Populate system metadata for the new update
        if (systemMd != null) {
            sysMdMap.putAll(systemMd);
        }

        // Fill in user metadata records for the new update
        List<ObjectRecords.UserMetadata> umdRecords = null;
        if (userMd != null && userMd.size() > 0) {
            umdRecords = ObjectRecordsHandler.constructUserMetadata(userMd);
        }

        // Version info is sent by the client only while the upgrade is not completed
        ObjectRecords.VersionInfo versionInfo = null;
        if (upgradeHelper == null || !upgradeHelper.upgradeCompleted()) {
            versionInfo = ObjectRecordsHandler.constructVersionInfo(operationType,
                    keypoolInfo.KeypoolVersioningState);
        }

        // Have an end of file handler if it's a CAS write
        CasEndOfFileHandler endOfFileHandler = (headType != null && headType.equals(HeadType.CAS)) ?
            new CasEndOfFileHandler(keyName, callback) : null;
        UpdateFileWriteDelegate writeDelegate = null;
        try {
            // Retrieve the key from the Key Manager
            Key key = null;
            byte[] bKey = null;
            try {
                // Key choice: with encryption wanted, a key held in the object info is used as raw
                // bytes, and without one the key manager derives a DEK from the system metadata
                // and stores it in the object info. Without encryption wanted, a system metadata
                // map marked as encrypted also gets a DEK from the manager. An unlicensed setup
                // fails with ERROR_INVALID_LICENSE in both branches.
                if (objectInfo.isEncryptionDesired()) {
                    if (!objEncryptionHelper.isEncryptionSupported()) {
                        throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_LICENSE,
                                "Encryption is not supported, creation of object {} failure", objectInfo.getId());
                    }
                    bKey = objectInfo.getEncryptKey();
                    if (bKey == null) {
                        key = keyManager.manageDEK(sysMdMap);
                        objectInfo.setCipherKey(key);
                    }
                } else if ((objEncryptionHelper != null) &&
                        (objEncryptionHelper.isObjectEncrypted(sysMdMap) != ObjectEncryptType.NONE)) {
                    if (!objEncryptionHelper.isEncryptionSupported()) {
                        throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_LICENSE,
                                "Encryption is not supported, creation of object {} failure", objectInfo.getId());
                    }
                    key = keyManager.manageDEK(sysMdMap);
                    objectInfo.setCipherKey(key);
                }
            } catch (DareException e) {
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, e);
            }

            // For unknown length the delegate is built with no data indices and reads the stream
            // until end of file; otherwise the helper builds it with whatever indices were passed.
            if(contentLength == -1L) {
                writeDelegate = new UpdateFileWriteDelegate(inStream, dataRange, null,
                        etag, sysMdMap, ObjectRecordsHandler.constructHeadSystemMetadata(headSystemMd), umdRecords, versionInfo,
                        timestamp, timestamp, _clientProperties, endOfFileHandler, objectInfo);
            }else {
                writeDelegate = constructUpdateFileWriteDelegate(inStream, dataRange, dataIndices,
                        etag, sysMdMap, headSystemMd, umdRecords, versionInfo, timestamp, endOfFileHandler, objectInfo);
            }

            // Key bytes held by the object info take precedence over a key from the manager; with
            // neither, the delegate gets no cipher key.
            if (bKey != null) {
                writeDelegate.setCipherKey(bKey);
            } else
            if (key != null) {
                writeDelegate.setCipherKey(key);
            }
            Timer repoTimer =  objectInfo.tracer().start("writeKeyInternal_repoWrite");
            WriteResult writeResult = null;
            // If the repository write fails, removal of the list entry is attempted before the
            // original exception is rethrown.
            try {
                writeResult = repoWrite(_writerUtils, cos, chunkClient.getCmClient(), writeDelegate, elapsedTimeChecker, _taskScheduler);
            } catch (Exception e) {
                repoPostListEntryDeleteForFailedWrite(writeDelegate, keypoolInfo, objectInfo.getObjectOwnerZone(), keyName);
                throw e;
            }
            repoTimer.stop();
            List<SegmentLocationRecord.SegmentLocation> locationList = writeResult.getSegmentLocationList();

            // A CAS write without a name takes the name derived at end of stream, regenerates the
            // object id from keypool id and name, and sends keypool list entry parameters with the
            // create.
            if ((headType != null) &&
                    headType.equals(HeadType.CAS) &&
                    ((keyName == null) || keyName.isEmpty())) {
               // Set the update response to return the key
               keyName = endOfFileHandler.getObjectName();
               objectInfo.setId(DataAccessLayer.generateObjectId(keypoolInfo.KeypoolId, keyName));

               // Override the list entry params as we now have the name of the object as the key
               listEntryParams = DirectoryRecordsHandler.constructListEntryParameters(keypoolInfo.KeypoolId,
                       SchemaKeyRecords.ListEntryKey.ListEntryType.KEYPOOL, null, true);
            }

            // skip the createListOpt check if we written an empty file in the file system mode
            boolean skipCreateLSEntryCheck = keypoolInfo.FileSystemAccessEnabled &&
                    contentLength == 0 &&
                    createListEntryTask != null;

            DirectoryRecords.ObjectListEntryCreateResponse createListEntryResponse = null;
            if (!skipCreateLSEntryCheck) {
                // Waiting here means a failed list entry throws before anything is committed to
                // the directory.
                createListEntryResponse = (createListEntryTask != null) ? waitCreateListEntryObjectTask(createListEntryTask) : null;
            }

            objectInfo.tracer().mark(null, "writeKeyInternal_ls_entry", new Object[0]);

            if (_log.isDebugEnabled()) {
                _log.debug("write key {} object id {} kp {} objectOwnerZone {}, SegmentLocations {}", keyName, objectInfo.getId(),
                        keypoolInfo.KeypoolFullName, objectInfo.getObjectOwnerZone(),
                        SegmentLocationRecordHandler.printSegmentLocations(locationList));
            }

            // Commit the write to the directory server
            ObjectRecords.UpdateMetadataRecord umr = writeDelegate.updateGetDirectoryUpdateRecord(locationList);

            // Each pair holds an object offset and a segment location; they are split into two
            // lists where the same index refers to the same segment.
            List<Pair<Long, SegmentLocationRecord.SegmentLocation>> segmentsForCrossReference =
                    ObjectRecordUtil.getSegmentLocations(writeDelegate.getCombinedUpdateRecord());

            ArrayList<SegmentLocationRecord.SegmentLocation> segmentLocationList = new ArrayList<>(segmentsForCrossReference.size());
            ArrayList<Long> objectOffsetList = new ArrayList<>(segmentsForCrossReference.size());

            for (Pair<Long, SegmentLocationRecord.SegmentLocation> segmentLocationPair : segmentsForCrossReference) {
                segmentLocationList.add(segmentLocationPair.getRight());
                objectOffsetList.add(segmentLocationPair.getLeft());
            }

            DirectoryRecords.CrossReferenceParams crossReferenceParams = DirectoryRecordsHandler.constructCrossReferenceParameters(null,
                    null, segmentLocationList, objectOffsetList);

            // Stays -1 when no list entry response was read and the wait was not skipped.
            long parentTimestamp = -1;

            // The list entry response supplies the parent timestamp and may move the object to a
            // new owner zone, which the object params built below then carry.
            if (createListEntryResponse != null) {
                // Replace the object owner zone in the object info with latest zone if we created the ls entry
                if (createListEntryResponse.hasTimestamp()) {
                    parentTimestamp = createListEntryResponse.getTimestamp();
                }
                if (createListEntryResponse.hasObjectOwnerZone()) {
                    _log.debug("replace current object {} owner zone {} with {}",objectInfo.getId(),
                            objectInfo.getObjectOwnerZone(), createListEntryResponse.getObjectOwnerZone());
                    objectInfo.setObjectOwnerZone(createListEntryResponse.getObjectOwnerZone());
                }
            } else if (skipCreateLSEntryCheck) {
                // When the list entry wait was skipped the local clock stands in as the parent
                // timestamp.
                parentTimestamp = System.currentTimeMillis();
            }

            DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(keypoolInfo.KeypoolFullName,
                    keyName, objectInfo.getObjectOwnerZone());
            Timer obTimer =  objectInfo.tracer().start("writeKeyInternal_ob_entry");
            // Committed with the CREATE tag; the billable size reported by the repository write is
            // passed through.
            DirectoryRecords.ObjectCreateResponse resp = sendObjectCreateToServer("CREATE", objectInfo, umr, writeDelegate,
                    client, skipObjectExistsCheck, cred,
                    checkAclForCreationOrDeletion, crossReferenceParams, objectParams, listEntryParams,
                    writeResult.getBillableSize(), parentTimestamp, skipObjectTimestampUpdate);
            obTimer.stop();

            // Uses the client-built version info while the upgrade is unfinished, otherwise the
            // directory's, together with the response mtime.
            long versionId = VersionInfoUtil.extractVersionId((versionInfo == null) ? resp.getVersionInfo() : versionInfo,
                    resp.getMtime());
            objectDetails.setWriteResult(writeResult);
            objectDetails.setObjectId(VersionInfoUtil.toVersionStringInResponse(versionId));
            objectDetails.setLastModifiedTime(resp.getMtime());
            objectDetails.setObjectName(keyName);
            objectDetails.setSequenceNumber(resp.getSequenceNum());

            if (resp.hasPrevSize()){
                objectDetails.setPrevSize(resp.getPrevSize());
            }

            // Deferred list entry check for empty files: if the entry failed, the object just
            // created is deleted and the entry error is rethrown, with any deletion error attached
            // as suppressed.
            if (skipCreateLSEntryCheck && createListEntryTask != null) {
                try {
                    waitCreateListEntryObjectTask(createListEntryTask);
                } catch (ObjectControllerException ex) {
                    _log.error("LS entry creation failed with error: {}, for keypool id: {}, key name: {}, " +
                            "object id: {}, object owner zone: {}", ex.getMessage(), keypoolInfo.KeypoolFullName, keyName,
                            objectInfo.getId(), objectInfo.getObjectOwnerZone());
                    try {
                        sendObjectDeleteToServer(objectInfo, VersionInfoUtil.toVersionStringInResponse(versionId), false, cred,
                                checkAclForCreationOrDeletion, objectParams, client, null, null);
                    } catch (Exception oce) {
                        _log.error("OB entry removal failed with error: {}", oce.getStackTrace());
                        ex.addSuppressed(oce);
                    }
                    throw ex;
                }
            }
        } finally {
            // Returns the encode buffers and counts the call on both success and failure.
            if (writeDelegate != null && _writerUtils.getEcEncodeBufferPoolManager() != null) {
                _writerUtils.getEcEncodeBufferPoolManager().returnChunkTypeIIBuffers(writeDelegate.getId());
            }
            writeKeyCounter.count(startTime);
            writeKeyMilliCounter.countMilli(startMilli);
        }

        writeKeyTimer.stop();

        return objectDetails;
    }
    
    /**
     * End-of-file handler for CAS writes; the delegate calls it when the stream ends so the final
     * metadata and, when none was given, the object name can be added before commit.
     */
    private class CasEndOfFileHandler implements UpdateFileWriteDelegate.EndOfFileHandler {

        private String objectName;
        private final Callable<Map<MetadataType, Map<String, String>>> callback;

        public CasEndOfFileHandler(String objectName, Callable<Map<MetadataType, Map<String, String>>> callback) {
           this.objectName = objectName;
           this.callback = callback;
        }

        @Override
        public void handleEndOfFile(UpdateFileWriteDelegate writeDelegate)
                throws ObjectControllerException {
           PerformanceCounter.StartTime perfCounterStartTime = new PerformanceCounter.StartTime();
           try {
               // The callback supplies system, head, user and naming metadata maps gathered while
               // the stream was read.
               Map<MetadataType, Map<String, String>> metadata = callback.call();

               Map<String, String> systemMD = metadata.get(MetadataType.SYSTEM_METADATA);
               Map<String, String> headMD = metadata.get(MetadataType.HEAD_METADATA);
               Map<String, String> userMD = metadata.get(MetadataType.USER_METADATA);

               // Creates an object name if it doesn't exist already
               if ((objectName == null) || objectName.isEmpty()) {
                   // The name is derived from the etag of the data written and the naming
                   // attributes, then stored as object-name in the system metadata.
                   objectName = createCASHeadObjectName(metadata.get(MetadataType.NAMING),
                           writeDelegate);
                   // Stores the generated name in the system metadata
                   systemMD.put("object-name", objectName);
               }

               // Updates the write delegate to also update the metadata generated during close callbacks
               writeDelegate.updateMetadata(systemMD, ObjectRecordsHandler.constructHeadSystemMetadata(headMD),
                       ObjectRecordsHandler.convertUserMetadataMapToList(userMD));
           } catch (Exception e) {
               // Any failure, including a missing naming map, reaches the writer as
               // ERROR_INTERNAL; the perf counter is updated only on success.
               throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
           }

           fetchMetadata.count(perfCounterStartTime);
        }

        public String getObjectName() {
           return objectName;
        }
    }
    
    /**
     * Undoes the list entry for a failed write, but only when the write context holds chunks; the
     * removal carries the current time and failures are only logged so the original write error
     * propagates.
     */
    private void repoPostListEntryDeleteForFailedWrite(
            ObjectWriteDelegate writeDelegate, KeypoolData kpData, String keypoolOwnerZone, String keyName) throws ObjectControllerException {

        if (writeDelegate == null) {
            return;
        }

        RepoWriteContext writeContext = writeDelegate.getWriteContext();
        if (!isSpecificChunkWriteMode(writeContext)) {
            return;
        }
        
        try {
            if (_log.isDebugEnabled()) {
                _log.debug("request {} submiting ls entry deletion task, {}", writeDelegate.getId());
            }

            final DirectoryRecords.ObjectListEntryRemoveRequest req;
            final long timestampMs = System.currentTimeMillis();
            req = DirectoryRecordsHandler.constructObjectListEntryRemoveRequest(kpData.KeypoolId,  keyName, kpData.KeypoolFullName, keypoolOwnerZone, timestampMs);
            client.removeObjectListEntry(req, kpData.CoS, keypoolOwnerZone);
        } catch (Exception e) {
            _log.info("request {} submit ls entry deletion task failed, {}", writeDelegate.getId(), e);
        }        
    }
    
    private static final PerformanceCounter waitCreateListEntryObjectTaskCounter = new PerformanceCounter("FileOperationsHelper.waitCreateListEntryObjectTaskCounter");
    
    @Profiled(tag="FileOperationsHelper.waitCreateListEntryObjectTaskCounter", logFailuresSeparately = true)
    private DirectoryRecords.ObjectListEntryCreateResponse waitCreateListEntryObjectTask(CreateListEntryTask task) throws ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        try {
            // Converts the configured seconds to milliseconds, for example 300 seconds to a 300000
            // ms wait, and counts the wait even when it throws.
            return task.waitFinish(prepareCreateObjectTimeoutSeconds * 1000);
        } finally {
            waitCreateListEntryObjectTaskCounter.count(startTime);
        }
    }

    /**
     * Derives the CAS object name from the hex-decoded ETag of the written data and the head's
     * naming attributes. Missing or empty attributes raise ERROR_FUNCTION_ATTRIBUTES_NOT_FOUND.
     * Any other failure is logged and raised as ERROR_INTERNAL.
     */
    private String createCASHeadObjectName(Map<String, String> headFunctionMap, UpdateFileWriteDelegate writeDelegate)
            throws ObjectAccessException {

        String objectName = null;
        
        _log.debug("createCASHeadObjectName: headFunctionMap: {}, writeDelegate: {}", headFunctionMap, writeDelegate);
        if (headFunctionMap == null || headFunctionMap.isEmpty()) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_FUNCTION_ATTRIBUTES_NOT_FOUND,
                    "no function attributes specified for cas head");
        }
        GMNameFactory nameFactory = new GMNameFactory();
        try {
            // The etag is a hex string; its decoded bytes are the content digest the name factory
            // combines with the naming attributes.
            byte[] decoded = Hex.decodeHex(writeDelegate.getEtag().computeETag().toCharArray());              
            objectName = nameFactory.getObjectName(decoded, headFunctionMap);
        } catch (Exception e) {
            for (Map.Entry<String, String> entry : headFunctionMap.entrySet()) {
                _log.error("getObjectName map key {} and value {}", entry.getKey(), entry.getValue());
            }
            _log.error("Exception caught while calculating object name for CAS head: " + e.getMessage());
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, e);
        }
        _log.debug("computed object name {}", objectName);
        return objectName;
    }

    /**
     * Writes an entire object, complete with system metadata and user metadata records. If the length of the
     * object is set to -1, the length is unknown and the {@link UpdateFileWriteDelegate} will process and write
     * the data from the input stream until it reaches an end of file condition in the stream.
     * 
     * @param cos
     *            cos
     * @param objectInfo
     *            object information about the object, such as, id
     * @param keyName
     *            string object key name.
     * @param fileSystemParam
     *            file system configuration and parameters
     * @param keypoolInfo
     *            keypool information.
     * @param contentLength
     *            content length to ingest. If contentLength is specified as -1, then the length is unknown at
     *            the start
     *            of the write. It will be specified at the end, only if an end of file operation is reached
     *            in the stream.
     * @param cred
     *            optional credential.
     * @param acl
     *            access control list
     * @param inStream
     *            input stream to ingest
     * @param systemMd
     *            system metadata
     * @param headSystemMd
     *            head metadata
     * @param userMd
     *            user metadata
     * @param headType
     *            type of head
     * @param callback
     *            callback to return metadata at the end of the stream
     * @param skipObjectExistsCheck
     *            true if object can be overwritten
     * @throws IOException
     * @throws ObjectAccessException
     * @throws ObjectControllerException
     */
    @Profiled(tag="FileOperationsHelper.writeKey", logFailuresSeparately = true)
    public ObjectDetails writeKey(URI cos, ObjectInfo objectInfo, String keyName,
                    FileSystemParam fileSystemParam, KeypoolData keypoolInfo, long contentLength,
                    Credential cred, Acl acl, ObjectMD5 etag,
                    InputStream inStream, Map<String, String> systemMd, Map<String, String> headSystemMd,
                    Set<UserMetadataRecord> userMd, HeadType headType,
                    Callable<Map<MetadataType, Map<String, String>>> callback,
                    Boolean skipObjectExistsCheck,
                    boolean checkAclForCreationOrDeletion)
                    throws IOException, ObjectAccessException, ObjectControllerException {

        // A data range is built only when a stream is present and the length is positive or -1;
        // for length 4096 it spans offset 0 to 4096, while length 0 or a null stream leaves it
        // null.
        ObjectRecords.DataRange dataRange = null;

        if (inStream != null && (contentLength > 0 || contentLength == -1L)) {
            dataRange = ObjectRecordsHandler.constructDataRange(0, contentLength);
        }

        // Always a NEW operation that does not skip the object timestamp update and passes no data
        // indices.
        return writeKeyInternal(cos, objectInfo, keyName, fileSystemParam, keypoolInfo, contentLength,
                cred, acl, etag, inStream, dataRange, null, systemMd, headSystemMd, userMd, client,
                headType, callback, skipObjectExistsCheck, checkAclForCreationOrDeletion,
                false, ObjectRecords.VersionInfo.OperationType.NEW);
    }

    /**
     * Writes data at the given offset of an existing object, with optional user metadata, updating
     * both mtime and ctime.
     */
    public ObjectWriteResponse updateKey(URI cos, ObjectInfo objectInfo, Credential cred,
                                         long offset, long contentLength, InputStream inStream,
                                         PreconditionRecord.RequestPreconditions requestPreconditions,
                                         KeypoolData kpData, Set<UserMetadataRecord> userMetadata) throws IOException, ObjectAccessException,
            ObjectControllerException {

        List<ObjectRecords.UserMetadata> userMetadataList = null;
        if (userMetadata != null && !userMetadata.isEmpty()) {
            userMetadataList = ObjectRecordsHandler.constructUserMetadata(userMetadata);
        }

        return updateObjectInternal(cos, objectInfo, null, cred, offset, contentLength,
                inStream, null, null, userMetadataList, requestPreconditions,
                kpData, false);
    }

    /**
     * Truncation only sets the size system metadata to the new length, updating mtime and ctime; a
     * negative length fails with ERROR_INVALID_ARGUMENT.
     */
    public void truncateObject(URI cos, ObjectInfo objectInfo, Credential cred, long length,
            KeypoolData kpData) throws IOException, ObjectAccessException, ObjectControllerException {
        if (length < 0) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_ARGUMENT, "invalid length");
        }

        Map<String, String> smd = new TreeMap<String, String>();
        smd.put("size", Long.toString(length));
        setSystemMetadata(cos, objectInfo, null, cred, smd, true, true, kpData, Boolean.FALSE);
    }

    /**
     * Offset -1 marks an append; the directory reports the previous size, which becomes the append
     * offset in the response.
     */
    public ObjectWriteResponse appendKey(URI cos, ObjectInfo objectInfo, Credential cred,
                                         long contentLength, InputStream inStream,
                                         PreconditionRecord.RequestPreconditions requestPreconditions, KeypoolData kpData) throws IOException, ObjectAccessException,
            ObjectControllerException {
        long offset = -1;
        return  updateObjectInternal(cos, objectInfo, null, cred, offset, contentLength, inStream,
                null, null, null, requestPreconditions, kpData, false);
    }

    /**
     * Overload that updates both mtime and ctime and carries no lock operation.
     */
    private ObjectWriteResponse updateObjectInternal(URI cos, ObjectInfo objectInfo,
            String versionId, Credential cred, long offset, long contentLength,
            InputStream inStream, Map<String, String> systemMd, List<ObjectRecords.HeadSystemMetadata> headSystemMd,
            List<ObjectRecords.UserMetadata> umdRecords, PreconditionRecord.RequestPreconditions requestPreconditions, KeypoolData kpData,
            boolean isPrivilegedOperation) throws IOException, ObjectAccessException, ObjectControllerException {
        return updateObjectInternal(cos, objectInfo, versionId, cred, offset, contentLength,
                inStream, systemMd, headSystemMd, umdRecords, true, true,
                requestPreconditions, kpData, isPrivilegedOperation, null);
    }

    /**
     * Overload that lets the caller choose the mtime and ctime updates, without a lock operation.
     */
    private ObjectWriteResponse updateObjectInternal(URI cos, ObjectInfo objectInfo,
            String versionId, Credential cred, long offset, long contentLength,
            InputStream inStream, Map<String, String> systemMd, List<ObjectRecords.HeadSystemMetadata> headSystemMd,
            List<ObjectRecords.UserMetadata> umdRecords, PreconditionRecord.RequestPreconditions requestPreconditions, KeypoolData kpData,
            boolean isPrivilegedOperation, boolean updateMtime, boolean updateCtime) throws IOException, ObjectAccessException, ObjectControllerException {
        return updateObjectInternal(cos, objectInfo, versionId, cred, offset, contentLength,
                inStream, systemMd, headSystemMd, umdRecords, updateMtime, updateCtime,
                requestPreconditions, kpData, isPrivilegedOperation, null);
    }

    /**
     * Lock overload: neither mtime nor ctime is updated, and the lock operation becomes a lock
     * index in the delegate.
     */
    private ObjectWriteResponse updateObjectInternal(URI cos, ObjectInfo objectInfo,
            String versionId, Credential cred, long offset, long contentLength,
            InputStream inStream, Map<String, String> systemMd, List<ObjectRecords.HeadSystemMetadata> headSystemMd,
            List<ObjectRecords.UserMetadata> umdRecords, PreconditionRecord.RequestPreconditions requestPreconditions, KeypoolData kpData,
            boolean isPrivilegedOperation, LockTypes.LockOperationInfo lockInfo) throws IOException, ObjectAccessException, ObjectControllerException {
        return updateObjectInternal(cos, objectInfo, versionId, cred, offset, contentLength,
                inStream, systemMd, headSystemMd, umdRecords, false, false,
                requestPreconditions, kpData, isPrivilegedOperation, lockInfo);
    }

    private static final PerformanceCounter updateParentDirectoryCounter = new PerformanceCounter("FileOperationsHelper.updateParentDirectory");

    /**
     * Writes the parent's system metadata through the repository, then sends an update parent
     * directory request naming the child, its type and the operation; no user or head metadata and
     * no data are written.
     */
    public DirectoryRecords.UpdateParentDirectoryResponse updateParentDirectory(String childName, ObjectInfo parentObjectInfo,
                                                               Map<String, String> systemMd, DirectoryRecords.objType objectType, DirectoryRecords.opType op, KeypoolData kpData,
                                                               boolean updatemTime, boolean updatecTime) throws IOException, ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        InputStream inStream = null;
        List<ObjectRecords.HeadSystemMetadata> headSystemMd = null;
        List<ObjectRecords.UserMetadata> umdRecords = null;
        URI cos = kpData.CoS;

        UpdateFileWriteDelegate writeDelegate = null;
        try {
            ObjectRecords.VersionInfo versionInfo = null;
            Map<String, String> sysMdMap = new HashMap<>();
            if (systemMd != null) {
                sysMdMap.putAll(systemMd);
            }
            // The timestamps are new only when the matching flag is set; a null timestamp leaves
            // that time unchanged.
            writeDelegate = new UpdateFileWriteDelegate(inStream, null, null, null, sysMdMap,
                    headSystemMd, umdRecords, versionInfo,
                    updatemTime ? new Timestamp() : null, updatecTime ? new Timestamp() : null, _clientProperties, null, parentObjectInfo);
            WriteResult writeResult = repoWrite(_writerUtils, cos, chunkClient.getCmClient(), writeDelegate, elapsedTimeChecker, _taskScheduler);
            List<SegmentLocationRecord.SegmentLocation> locationList = writeResult.getSegmentLocationList();

            ObjectRecords.UpdateMetadataRecord umr = writeDelegate.updateGetDirectoryUpdateRecord(locationList);
            DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName,
                    parentObjectInfo.getKeyName(), parentObjectInfo.getObjectOwnerZone());
            DirectoryRecords.UpdateParentDirectoryResponse updateResp = sendUpdateParentDirectoryToServer(childName, objectType,
                    op, parentObjectInfo, client, parentObjectInfo.getObjectOwnerZone(), umr, objectParams);

            // The counter is updated only when the update succeeds.
            updateParentDirectoryCounter.count(startTime);
            return updateResp;

        } catch (ObjectControllerException ex) {
            throw ex;
        } catch(Exception e) {
            _log.error("Caught exception in updateParentDirectory", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
        } finally {
            if (writeDelegate != null && _writerUtils.getEcEncodeBufferPoolManager() != null) {
                _writerUtils.getEcEncodeBufferPoolManager().returnChunkTypeIIBuffers(writeDelegate.getId());
            }
        }
    }

    private static final PerformanceCounter updateKeyCounter = new PerformanceCounter("FileOperationsHelper.updateKey");

    /**
     * Common update path for data, append, metadata, head metadata and lock changes: builds the
     * delegate, writes through the repository, commits with an update request and maps the
     * response, including etag, version and append offset.
     */
    @Profiled(tag="FileOperationsHelper.updateObjectInternal", logFailuresSeparately = true)
    private ObjectWriteResponse updateObjectInternal(URI cos, ObjectInfo objectInfo, String versionId,
                       Credential cred, long offset, long contentLength,
                       InputStream inStream, Map<String, String> systemMd,
                       List<ObjectRecords.HeadSystemMetadata> headSystemMd, List<ObjectRecords.UserMetadata> umdRecords,
                       boolean updatemTime, boolean updatecTime,
                       PreconditionRecord.RequestPreconditions requestPreconditions, KeypoolData kpData,
                       boolean isPrivilegedOperation, LockTypes.LockOperationInfo lockOperationInfo) throws IOException, ObjectAccessException, ObjectControllerException{
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        if (_log.isDebugEnabled()) {
            _log.debug("update key {}, version {}, offset {}, length {}", objectInfo.getId(), versionId, offset, contentLength);
        }

        // With previousOwnerCheck true and a method name, a caller listed among the previous
        // bucket owners is refused.
        checkBucketOwnerChange(cred, kpData, true, "updateObjectInternal");
        UpdateFileWriteDelegate writeDelegate = null;

        try {
            ObjectRecords.VersionInfo versionInfo = null;
            // A specific version can only get system metadata changes: offset 0, length 0, no
            // stream, no user metadata and a system metadata map must all hold, otherwise the
            // argument check fails.
            if (versionId != null) {
                ArgValidator.checkArgument(offset == 0 && contentLength == 0
                                && inStream == null && umdRecords == null && systemMd != null,
                        "change not latest version besides SMD");
                versionInfo = ObjectRecordsHandler.constructUpdateVersionInfo(VersionInfoUtil.stringToVersionId(versionId));
            }
            Map<String, String> sysMdMap = new HashMap<>();
            if (systemMd != null) {
                sysMdMap.putAll(systemMd);
            }
            // Namespace and keypool name always come from the keypool data, overriding any caller
            // values.
            sysMdMap.put("namespace", kpData.Namespace);
            sysMdMap.put("keypoolname", kpData.KeypoolName);
            ObjectRecords.DataRange dataRange = null;
            // A range is built only for positive or unknown lengths; an append of 10 bytes becomes
            // a range at offset -1 of length 10, and metadata-only updates have none.
            if (contentLength > 0 || contentLength == -1L) {
                dataRange = ObjectRecordsHandler.constructDataRange(offset, contentLength);
            }
            ObjectMD5 md5 = null;
            // Partial range updates get an MD5 flagged as partial, and its etag is returned as the
            // partial etag.
            if (objectInfo.isUpdatingPartialRange()) {
                md5 = new ObjectMD5(null);
                md5.setIsPartialUpdateMD5(Boolean.TRUE);
            }
            List<ObjectRecords.LockIndex> lockIndices = new ArrayList<>();

            if (lockOperationInfo != null) {
                lockIndices.add(constructLockIndex(lockOperationInfo));
            }

            // Also merges the stored encryption metadata into sysMdMap, so the delegate writes the
            // update with the same key information.
            Key key = getDekIfPresent (objectInfo, kpData, versionId, cred, sysMdMap);
            writeDelegate = new UpdateFileWriteDelegate(inStream, dataRange, null,
                    md5, sysMdMap, headSystemMd, umdRecords, versionInfo,
                    updatemTime ? new Timestamp() : null, updatecTime ? new Timestamp() : null, _clientProperties, null, lockIndices, objectInfo);
            if (key != null) {
                writeDelegate.setCipherKey(key);
            }

            WriteResult writeResult = repoWrite(_writerUtils, cos, chunkClient.getCmClient(), writeDelegate, elapsedTimeChecker, _taskScheduler);
            List<SegmentLocationRecord.SegmentLocation> locationList = writeResult.getSegmentLocationList();

            ObjectRecords.UpdateMetadataRecord umr = writeDelegate.updateGetDirectoryUpdateRecord(locationList);

            List<Pair<Long, SegmentLocationRecord.SegmentLocation>> segmentsForCrossReference =
                    ObjectRecordUtil.getSegmentLocations(writeDelegate.getCombinedUpdateRecord());

            ArrayList<SegmentLocationRecord.SegmentLocation> segmentLocationList = new ArrayList<>(segmentsForCrossReference.size());
            ArrayList<Long> objectOffsetList = new ArrayList<>(segmentsForCrossReference.size());

            for (Pair<Long, SegmentLocationRecord.SegmentLocation> segmentLocationPair : segmentsForCrossReference) {
                segmentLocationList.add(segmentLocationPair.getRight());
                objectOffsetList.add(segmentLocationPair.getLeft());
            }

            DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName,
                    objectInfo.getKeyName(), objectInfo.getObjectOwnerZone());

            // Segment locations and their object offsets form the cross reference parameters, with
            // no cross reference id.
            DirectoryRecords.CrossReferenceParams crossReferenceParams = DirectoryRecordsHandler.constructCrossReferenceParameters(segmentLocationList, objectOffsetList);

            DirectoryRecords.ObjectUpdateResponse updateResp = sendObjectUpdateToServer(objectInfo, cred, versionId, umr, writeDelegate,
                    requestPreconditions, client, objectInfo.getObjectOwnerZone(), kpData.KeypoolFullName,
                    isPrivilegedOperation, crossReferenceParams, objectParams, writeResult.getBillableSize());

            ObjectWriteResponse response = new ObjectWriteResponse("0");
            // An etag is returned only for data writes or head metadata changes, derived from the
            // sequence number of the update.
            if (contentLength > 0 || contentLength == -1L ||
                    headSystemMd != null) {
                String etag = ObjectMD5.convertSequence2Str(updateResp.getSequenceNum());
                if (md5 != null) {
                    response.setEtagPartial(md5.getETag());
                }
                response.setETag(etag);
            }

            // The version named by the caller wins; otherwise the directory's version id is used
            // when it sent one.
            if (versionId != null) {
                response.setVersionId(versionId);
            } else if (updateResp.hasVersionId()) {
                response.setVersionId(updateResp.getVersionId());
            }
            // An append must get a non-negative previous size from the directory; a previous size
            // of 1000 means the data just written begins at offset 1000.
            if(-1 == offset) {
                if (!updateResp.hasPrevSize() || updateResp.getPrevSize() < 0) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "got null/invalid prevSize from server");
                }
                response.setAppendOffset(updateResp.getPrevSize());


            }
            response.setBillableSize(writeResult.getBillableSize());
            // The last modified time is 0 when the directory sent no mtime.
            long mtime = 0;
            if (updateResp.hasMtime()) {
                mtime = updateResp.getMtime();
            }
            response.setLastModifiedTime(mtime);
            response.setSysMd(updateResp.getSysMdList());
            if (updateResp.hasPrevSize()){
                response.setPrevSize(updateResp.getPrevSize());
            }

            _log.debug("etag returned from UpdateObjectInternal {}", response.getETag());
            return response;
        } catch (ObjectControllerException e) {
            throw  e;
        } catch (Exception e) {
            // Non-directory errors are logged with their stack trace and wrapped as
            // ERROR_INTERNAL.
            _log.error(ExceptionUtility.getExceptionStackTrace(e));
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
        } finally {
            if (writeDelegate != null && _writerUtils.getEcEncodeBufferPoolManager() != null) {
                _writerUtils.getEcEncodeBufferPoolManager().returnChunkTypeIIBuffers(writeDelegate.getId());
            }
            updateKeyCounter.count(startTime);
        }
    }
    
    /**
     * Return the DEK if present in the stored system metadata of the object. The
     * fetched encryption metadata is also added to the given map.
     *
     * @param objInfo - The details about the object being updated.
     * @param smdMap - The map that receives the fetched system metadata.
     * @return
     * @throws ObjectControllerException
     * @throws ObjectAccessException
     * @throws IOException
     */
    private Key getDekIfPresent (ObjectInfo objInfo, KeypoolData kpData, String version, Credential cred,
                                 Map<String, String> smdMap) throws ObjectControllerException, ObjectAccessException, IOException, DareException {
        // Fetches the four encryption keys with file access checks skipped and merges whatever
        // comes back into the caller's map.
        Set<String> keys = new HashSet<>();
        keys.add("dek");
        keys.add("kekId");
        keys.add("dekAlgo");
        keys.add("encryption-md5");
        Map<String, String> lclSmdMap = getSystemMetadata(objInfo, kpData, version, keys, cred,  true);
        smdMap.putAll(lclSmdMap);
        String dek = lclSmdMap.get("dek");
        String md5 = lclSmdMap.get("encryption-md5");
        boolean hasDek = ((dek != null) && (dek.length() > 0));
        boolean hasMd5 = ((md5 != null) && (md5.length() > 0));
        byte[] bKey = objInfo.getEncryptKey();
        boolean hasUserKey = DareThreadContext.get() != null;

        Key key = null;

        // Encryption rules apply when encryption is wanted or the object has a stored DEK or key
        // MD5; otherwise the result is null.
        if (objInfo.isEncryptionDesired() || hasDek || hasMd5) {
            // A user key without a stored MD5, or a stored MD5 without a user key, is rejected;
            // for example an object encrypted with a user key cannot be updated without that key.
            if (hasUserKey ^ hasMd5) {
                throw new DareException("Missing user provided key or persisted system MD5");
            }

            if (hasUserKey && hasDek) {
                throw new DareException("User provided a key when object already has a system key");
            }

            // User should not specify encryption secrets if the object is not encrypted with a system key
            if (objInfo.isEncryptionDesired() && !hasDek && !hasMd5) {
                throw new DareException("User specified encryption needed for an update/append of an unencrypted object");
            }

            // The user key is checked by comparing its Base64 form against the stored MD5, then
            // used as an AES key.
            if (hasUserKey && hasMd5) {
                boolean validMd5;
                try {
                    validMd5 = ObjEncryptionHelper.validateMD5(Base64.encodeBase64String(bKey), md5);
                } catch (NoSuchAlgorithmException e) {
                    throw new DareException("Unable to obtain MD5 instance", e);
                }
                if (!validMd5) {
                    throw new DareException("MD5 of user provided key does not match the one in the system");
                }
                key = new SecretKeySpec(bKey, "AES");
            } else
            if (hasDek) {
                if (keyManager != null) {
                    key = keyManager.manageDEK(lclSmdMap);
                }
            }
        }
        return key;
    }
    
    /**
     * Return the system DEK if present in the system metadata map, otherwise the
     * user provided key of the current thread.
     *
     * @param objInfo - The details about the object.
     * @param smd - The map that has the system metadata. The DEK is part it.
     * @return
     * @throws ObjectControllerException
     * @throws ObjectAccessException
     * @throws IOException
     */
    private Key getDekIfPresent (ObjectInfo objInfo, KeypoolData kpData, Map<String, String> smd) 
            throws ObjectControllerException, ObjectAccessException, IOException {
        // Uses the system key only when a DEK is stored, a key manager exists and the metadata
        // says SYSTEM encryption; otherwise returns the user key of the current thread, which may
        // be null.
        String dek = smd.get("dek");
        String md5 = smd.get("encryption-md5");
        boolean hasDek = ((dek != null) && (dek.length() > 0));
        boolean hasMd5 = ((md5 != null) && (md5.length() > 0));
        Key key = null;
        try {
            if (hasDek && (keyManager != null) && objEncryptionHelper.isObjectEncrypted(smd) == ObjectEncryptType.SYSTEM) {
                key = keyManager.manageDEK(smd);
            } else {
                key = DareThreadContext.get();
            }
        } catch (DareException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DARE, e);
        }
        return key;
    }
    
    /**
     * Checks the status of the response and then that of its first entry, throwing a converted
     * controller error for either; an empty entry list gives ERROR_INTERNAL. Only the first entry
     * is examined.
     */
    public static DirectoryRecords.ObjectQueryEntry getObjectQueryEntry(DirectoryRecords.ObjectQueryResponse resp, String objectId,
            String versionId) throws ObjectControllerException {
        if (resp.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "query error for object id: %s, version: %s", objectId, versionId);
        }
        List<DirectoryRecords.ObjectQueryEntry> objectQueryResultList = resp.getEntriesList();
        DirectoryRecords.ObjectQueryEntry entry = null;
        if (objectQueryResultList != null && !objectQueryResultList.isEmpty()) {
            entry = objectQueryResultList.get(0);
            if (entry.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS) {
                ObjectControllerException.Error error =
                        DirectoryRecordsHandler.convertToControllerError(entry.getStatus());
                throw new ObjectControllerException(error,
                        "query error for object id: %s, version: %s, error: %s",
                        objectId, versionId, error.toString());
            }
        }
        if (null == entry) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "unknown error for querying object id: %s, version: %s", objectId, versionId);
        }
        return entry;
    }

    /**
     * Returns true only for filesystem-enabled keypools with a known owner zone whose final owner
     * zone is marked as temporarily failed for the replication group; callers pass the result to
     * queryObject as checkLocal.
     */
    public static boolean checkRemoteIndexStoreLocally(DirectoryClient client,
            TempFailedZoneObserver tempFailedZoneObserver,
            ObjectInfo objectInfo, KeypoolData kpData) throws ObjectControllerException {
        boolean checkLocal = false;
        String zone = objectInfo.getObjectOwnerZone();
        if (zone != null && kpData.FileSystemAccessEnabled) {
            String finalOwnerZone = client.getObjectEntryOwner(kpData.CoS, objectInfo.getId(), zone);

            String rgId = RepGroupHelper.extractRepGroup(kpData.CoS);

            if (tempFailedZoneObserver.isZoneFailed(rgId, finalOwnerZone, kpData.isStaleAllowed)) {
                checkLocal = true;
            }
        }

        return checkLocal;
    }

    /**
     * Null keys remove all user metadata, an empty set keeps all, otherwise only listed keys stay;
     * for keys {a} and entries a and b only a remains.
     */
    private void filterUmd(Set<String> umdKeys, Map<String, UserMetadataRecord> umd) {
        if (umd != null) {
        if (umdKeys == null) {
            umd.clear();
        } else if (!umdKeys.isEmpty()) {
            Iterator<Map.Entry<String, UserMetadataRecord>> it =  umd.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, UserMetadataRecord> pair = it.next();
                if (!umdKeys.contains(pair.getKey())) {
                    it.remove();
                }
            }
        }
        }
    }

    private static final PerformanceCounter readKeyCounter = new PerformanceCounter("FileOperationsHelper.readKey");

    /**
     * Reads object data and metadata: queries the directory for metadata and the data indices of
     * the range, resolves encryption, prefetches indices into a ByteRangeIndicesMap and returns a
     * streaming output over it with the adjusted offset and length.
     */
    @Profiled(tag="FileOperationsHelper.readKey", logFailuresSeparately = true)
    public ObjectReadResponse readKey(ObjectInfo objectInfo, ObjectReadRequest readReq,
                                      KeypoolData kpData) throws IOException, ObjectAccessException, ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        if (_log.isDebugEnabled()) {
            _log.debug("read key {} version {}, objectInfo {}", objectInfo.getId(), readReq.getVersionId(), objectInfo);
        }

        ObjectReadResponse readResponse = new ObjectReadResponse(null);
        long offset = readReq.getOffset();
        long length = readReq.getLength();

        // For an offset of -1 and a positive length, read the last length bytes of the object.
        if ((offset == -1) && (length > 0)) {
            Set<String> smdSizeKeys = new HashSet<>();
            smdSizeKeys.add("size");
            Map<String, String> sysMd = getSystemMetadata(objectInfo, kpData, null, smdSizeKeys, readReq.getCred(), true);
            String lenMdStr = sysMd.get("size");
            if (lenMdStr != null) {
                long objLength;
                try {
                    objLength = Long.parseLong(lenMdStr);
                } catch (NumberFormatException e) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "invalid length value found for key SYS_METADATA_KEY_SIZE");
                }
                // For an object of 1000 bytes and length 100, reading starts at 900; when the
                // object is no longer than the length, offset stays -1.
                if (objLength > length) {
                    offset = objLength - length;
                }
            }
            objectInfo.tracer().mark(null, "readKey_getSystemMetadata", new Object[0]);
        }

        List<ObjectRecords.DataRange> dataRangeList = new ArrayList<>();
        dataRangeList.add(ObjectRecordsHandler.constructDataRange(offset, length));

        // Get directory id
        URI directoryId = client.getDirectoryId(objectInfo.getCoS(), objectInfo.getId());

        // Populate smd keys
        boolean isSizeKeyAdded = false;
        Set<String> smdKeys = readReq.getSmdKeys();
        boolean getAllSmd = false;
        // Null keys request only size; an empty set requests all system metadata.
        if (smdKeys == null) {
            smdKeys = new TreeSet<>();
            isSizeKeyAdded = true;
            smdKeys.add("size");
        } else if (smdKeys.isEmpty()) {
            getAllSmd = true;
        }

        // Size is added to a specific key set so the object length is known; it is removed again
        // before returning.
        if (!smdKeys.isEmpty() && !smdKeys.contains("size")) {
            smdKeys.add("size");
            isSizeKeyAdded = true;
        }

        // Encryption keys are requested so the data and user metadata can be decrypted; they stay
        // in the returned system metadata map when present.
        if (!getAllSmd) {
            smdKeys.add("dek");
            smdKeys.add("dekAlgo");
            smdKeys.add("kekId");
            smdKeys.add("encryption-key");
            smdKeys.add("encryption-md5");
            smdKeys.add("keypoolid");
        }

        // Populate umd keys
        boolean getAllUmd = false;
        Set<String> umdKeys = readReq.getUmdKeys();
        if (umdKeys == null) {
            umdKeys = new TreeSet<>();
        } else if (umdKeys.isEmpty()) {
            getAllUmd = true;
        }

        getAllUmd=true;
        // Populate hmd keys
        boolean getAllHmd = false;
        Set<String> hmdKeys = readReq.getHmdKeys();
        if (hmdKeys == null) {
            hmdKeys = new TreeSet<>();
        } else if (hmdKeys.isEmpty()) {
            getAllHmd = true;
        }

        // check if the object has owner info changed, (Bucket Onwership Condition)
        checkBucketOwnerChange(readReq.getCred(), kpData, false, null);

        // Query object
        boolean checkLocal = checkRemoteIndexStoreLocally(client, tempFailedZoneObserver, objectInfo, kpData);

        DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName,
                objectInfo.getKeyName(), objectInfo.getObjectOwnerZone(), objectInfo.getHeadType(),
                objectInfo.getFsType());

        // The query asks for data indices of the single range and the selected system, user and
        // head metadata.
        DirectoryRecords.ObjectQueryRequest req = DirectoryRecordsHandler.constructObjectQueryRequest(objectInfo.getId(),
                DirectoryRecordsHandler.constructObjectId(objectInfo.getId(), readReq.getVersionId(),
                        objectInfo.getKeyName()), getAllSmd, smdKeys,
                getAllUmd, umdKeys, getAllHmd, hmdKeys, true, dataRangeList, readReq.getCred(),
                objectInfo.getFileAccessMode(), objectInfo.getPrevFileAccessMode(),
                objectInfo.getFileAccessStartVersion(),
                objectInfo.getFileAccessEndVersion(), objectParams, true);

        Timer queryTimer = objectInfo.tracer().start("readKey_queryObject");
        DirectoryRecords.ObjectQueryResponse resp = client.queryObject(req, directoryId, objectInfo.getCoS(),
                objectInfo.getObjectOwnerZone(), checkLocal);
        queryTimer.stop();
        DirectoryRecords.ObjectQueryEntry entry = getObjectQueryEntry(resp, objectInfo.getId(), readReq.getVersionId());

        Map<String, String> smd = new TreeMap<>();
        Map<String, UserMetadataRecord> umd = new TreeMap<>();
        Map<String, String> hmd = new TreeMap<>();
        smd.putAll(ObjectRecordsHandler.constructSystemMetadata(entry.getSysMdList()));
        
        // Decrypt user metadata
        Key key = getDekIfPresent (objectInfo, kpData, smd);
        if (key != null) {
            umd.putAll(constructDecryptedUserMetadataRecord(entry.getUmdList(), key));
        } else {
            umd.putAll(ObjectRecordsHandler.constructUserMetadataRecord(entry.getUmdList()));
        }
        filterUmd(umdKeys, umd);
        hmd.putAll(ObjectRecordsHandler.constructHeadSystemMetadataMap(entry.getHeadSmdList()));

        DirectoryRecords.ObjectDataIndicesResult dataIndicesResult = entry.getDataIndicesResult();

        // Query the object size from server smd response
        long objLength = 0;
        // The object length falls back to 0 when size is absent; a non-numeric value fails with
        // ERROR_INTERNAL.
        String lenMdStr = smd.get("size");
        if (lenMdStr != null) {
            try {
                objLength = Long.parseLong(lenMdStr);
            } catch (NumberFormatException e) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "invalid length value found for key SYS_METADATA_KEY_SIZE");
            }
        }

        // remove size key if the user specified no keys
        if (isSizeKeyAdded && !getAllSmd) {
            smd.remove("size");
        }

        // A system-encrypted object whose key is not yet in the object info gets its DEK from the
        // key manager for the streaming output; any encrypted type fails with
        // ERROR_INVALID_LICENSE if encryption is not supported.
        try {
            if (objEncryptionHelper != null) {
                ObjectEncryptType encryptType = objEncryptionHelper.isObjectEncrypted(smd);
                if ((objectInfo.getEncryptKey() == null) && (encryptType == ObjectEncryptType.SYSTEM)) {
                    if (!objEncryptionHelper.isEncryptionSupported()) {
                        throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_LICENSE,
                                "Decryption is not supported, creation of object {} failure", objectInfo.getId());
                    }
                    objectInfo.setEncryptKey(keyManager.manageDEK(smd).getEncoded());
                }

                if (encryptType != ObjectEncryptType.NONE) {
                    if (!objEncryptionHelper.isEncryptionSupported()) {
                        throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_LICENSE,
                                "Decryption is not supported, creation of object {} failure", objectInfo.getId());
                    } else {
                       readResponse.setUmdMap(umd);
                    }
                } else {
                    readResponse.setUmdMap(umd);
                }
            } else {
                readResponse.setUmdMap(umd);
            }
        } catch (DareException e) {
            _log.error("D@RE: Error obtaining system cipher key, D@RE Exception {}", e.toString());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
        }

        readResponse.setSmdMap(smd);
        readResponse.setHmdMap(hmd);

        // A delete marker has no data
        if (!smd.isEmpty() && smd.containsKey("dmarker")) {
            readResponse.setLength(0);
            return readResponse;
        }

        _log.debug("Data indices for only {} byte ranges will be prefetched",
                _maxByteRangeItemEntries);
        // Holds the data indices for the requested range so the streaming output can read them as
        // the stream advances.
        ByteRangeIndicesMap byteRangeIMap = new ByteRangeIndicesMap(client, objectInfo, readReq, dataRangeList,
                dataIndicesResult, objectParams, _maxByteRangeItemEntries, _taskScheduler, checkLocal );
        byteRangeIMap.populateByteRangeItems(dataIndicesResult);

        // Prefetch the next set of indices if continuation token is present
        if (dataIndicesResult.hasContinueToken() && dataIndicesResult.getContinueToken().getObjectOffset() > 0) {
            byteRangeIMap.submitTaskToGetMoreDataIndices();
        } else {
            _log.debug("Adding terminator item for small read for object id {}, name {}", objectInfo.getId(), objectInfo.getKeyName());
            byteRangeIMap.addTerminatorByteRangeItem(false);
        }

        StreamingOutput output = outputFactory.createOutput(objectInfo,
                readReq, kpData, byteRangeIMap, entry);

        // Adjust byte range
        ByteRange byteRange = new ByteRange(offset, length);
        byteRange.adjust(objLength);
        readResponse.setOffset(byteRange.offset);
        readResponse.setLength(byteRange.length);

        readResponse.setStreamingOutput(output);

        readKeyCounter.count(startTime);
        return readResponse;
    }

    private static final PerformanceCounter removeKeyCounter = new PerformanceCounter("FileOperationsHelper.removeKey");

    @Profiled(tag="FileOperationsHelper.removeKey", logFailuresSeparately = true)
    public DeletionResult removeKey(KeypoolData kpData, ObjectInfo objectInfo, Credential cred,
                                    String keyName, String versionId, boolean skipExistsCheck,
                                    boolean checkAclForCreationOrDeletion,
                                    List<ObjectRecords.SystemMetadata> sysMds, List<ObjectRecords.UserMetadata> userMds)
                                    throws IOException, ObjectAccessException, ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        _log.info("remove key {} version {}", objectInfo.getId(), versionId);
        // The result carries the version id when the directory sent one, whether a delete marker
        // was created, and the previous size.
        try {
            DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName,
                    keyName, objectInfo.getObjectOwnerZone(), null, objectInfo.getFsType());
            DirectoryRecords.ObjectDeleteResponse response = sendObjectDeleteToServer(objectInfo, versionId, skipExistsCheck, cred,
                    checkAclForCreationOrDeletion, objectParams, client, sysMds, userMds);
            return new DeletionResult(response.hasVersionId() ? response.getVersionId() : null,
                    response.hasIsDeleteMarker() && response.getIsDeleteMarker(),
                    response.getPrevSize());
        } finally {
            removeKeyCounter.count(startTime);
        }
    }

    /**
     * Sets system and user metadata without data; ctime is updated but mtime is not.
     */
    public void setSystemAndUserMetadata(URI cos, ObjectInfo objectInfo, Credential cred,
            Set<UserMetadataRecord> userMd, Map<String, String> systemMd, KeypoolData kpData)
                    throws IOException, ObjectAccessException, ObjectControllerException {
        List<ObjectRecords.UserMetadata> umdRecords = null;
        if (userMd != null && !userMd.isEmpty()) {
            umdRecords = ObjectRecordsHandler.constructUserMetadata(userMd);
        }

        updateObjectInternal(cos, objectInfo, null, cred, 0, 0, null, systemMd, null, umdRecords, false,
                true, null, kpData, false, null);
    }

    /**
     * Argument-order overload that forwards unchanged to the variant below.
     */
    public ObjectWriteResponse setSystemMetadata(URI cos, ObjectInfo objectInfo,
                 String versionId, Credential cred, Map<String, String> systemMd, KeypoolData kpData,
                 boolean updateMtime, boolean updateCtime, Boolean isPrivileged)
                         throws IOException, ObjectAccessException, ObjectControllerException {
        return setSystemMetadata(cos, objectInfo, versionId, cred, systemMd, updateMtime, updateCtime,
                kpData, isPrivileged);
    }

    /**
     * A metadata-only update: offset 0, length 0, no stream, no head or user metadata and no lock.
     */
    public ObjectWriteResponse setSystemMetadata(URI cos, ObjectInfo objectInfo,
            String versionId, Credential cred, Map<String, String> systemMd, boolean updateMtime,
            boolean updateCtime, KeypoolData kpData, Boolean isPrivileged) throws IOException,
                    ObjectAccessException, ObjectControllerException {
        return updateObjectInternal(cos, objectInfo, versionId, cred, 0, 0, null, systemMd, null, null, updateMtime,
                updateCtime, null, kpData, isPrivileged, null);
    }

    private static final PerformanceCounter _getSystemMetadataCounter = new PerformanceCounter("FileOperationsHelper.getSystemMetadata");

    /**
     * An empty set of keys requests all system metadata.
     *
     */
    @Profiled(tag="FileOperationsHelper.getSystemMetadata", logFailuresSeparately = true)
    public static Map<String, String> getSystemMetadata(DirectoryClient client, ObjectInfo objectInfo,
                                                        KeypoolData kpData, String versionId, boolean getAllSmd, Set<String> smdKeys, Credential cred,
                                                        TempFailedZoneObserver tempFailedZoneObserver)
                                                        throws IOException, ObjectAccessException, ObjectControllerException {
        return getSystemMetadata(client, objectInfo, kpData, versionId, getAllSmd, smdKeys, cred, false,
                tempFailedZoneObserver);
    }

    /**
     * An empty set of keys requests all system metadata.
     *
     * This version of getSystemMetadata supports skipping of file access mode checks.
     *
     */
    @Profiled(tag="FileOperationsHelper.getSystemMetadata", logFailuresSeparately = true)
    public static Map<String, String> getSystemMetadata(DirectoryClient client, ObjectInfo objectInfo,
                                                        KeypoolData kpData, String versionId, boolean getAllSmd, Set<String> smdKeys, Credential cred,
                                                        boolean skipFileAccessCheck, TempFailedZoneObserver tempFailedZoneObserver)
            throws IOException, ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        Map<String, String> smd = new TreeMap<>();

        // Get directory ID
        URI directoryId = client.getDirectoryId(objectInfo.getCoS(), objectInfo.getId());

        // Populate smd keys
        if (smdKeys == null) {
            smdKeys = new TreeSet<>();
        } else if (smdKeys.isEmpty()) {
            getAllSmd = true;
        }

        // Query object
        boolean checkLocal = checkRemoteIndexStoreLocally(client, tempFailedZoneObserver, objectInfo, kpData);
        DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName,
                objectInfo.getKeyName(), objectInfo.getObjectOwnerZone(), objectInfo.getHeadType(),
                objectInfo.getFsType());


        DirectoryRecords.ObjectQueryRequest req = DirectoryRecordsHandler.constructObjectQueryRequest(objectInfo.getId(),
                DirectoryRecordsHandler.constructObjectId(objectInfo.getId(), versionId, objectInfo.getKeyName()),
                getAllSmd, smdKeys, false, _emptyKeySet,
                false, _emptyKeySet, false, _emptyRangeList, cred,
                objectInfo.getFileAccessMode(), objectInfo.getPrevFileAccessMode(),
                objectInfo.getFileAccessStartVersion(),
                objectInfo.getFileAccessEndVersion(), skipFileAccessCheck, objectParams);

        DirectoryRecords.ObjectQueryEntry entry;
        boolean clientSideRead = false;
        DirectoryRecords.ObjectQueryResponse resp = null;

        // A directory that does not know the query type leaves resp null, which is reported as
        // ERROR_UNKNOWN_REQUEST with the object id and version; other errors propagate.
        try {
            resp = client.queryObject(req, directoryId, objectInfo.getCoS(),
                    objectInfo.getObjectOwnerZone(),
                    objectInfo.isOnlyAcl(), checkLocal);
        } catch (ObjectControllerException e) {
            if (e.getError() == ObjectControllerException.Error.ERROR_UNKNOWN_REQUEST) {
                clientSideRead = true;
            } else {
                throw e;
            }
        }
        if (resp == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_UNKNOWN_REQUEST,
                    "query request not supported for object id: %s, version: %s", objectInfo.getId(), versionId);
        }
        entry = getObjectQueryEntry(resp, objectInfo.getId(), versionId);

        smd.putAll(ObjectRecordsHandler.constructSystemMetadata(entry.getSysMdList()));

        // The owner is dropped unless all metadata is requested and the keys name it
        if (!getAllSmd || !smdKeys.contains("owner")) {
            smd.remove("owner");
        }

        // The ACL cache retention flag is added as a string so getObjectAcl can read it back.
        if (entry.hasAclCacheRetention())
            smd.put("acl-cache-retention-flag", String.valueOf(entry.getAclCacheRetention()));

        _getSystemMetadataCounter.count(startTime);

        return smd;
    }

    /**
     * Static variant that requests only the listed keys and keeps file access checks on.
     */
    @Profiled(tag="FileOperationsHelper.getSystemMetadata", logFailuresSeparately = true)
    public static Map<String, String> getSystemMetadata(DirectoryClient client, ObjectInfo objectInfo,
            KeypoolData kpData, String versionId, Set<String> keys, Credential cred,
            TempFailedZoneObserver tempFailedZoneObserver)
                    throws IOException, ObjectAccessException, ObjectControllerException {
        return getSystemMetadata(client, objectInfo, kpData, versionId, false, keys, cred, false, tempFailedZoneObserver);
    }

    /**
     * Instance variant using the injected directory client and zone observer.
     */
    @Profiled(tag="FileOperationsHelper.getSystemMetadata", logFailuresSeparately = true)
    public Map<String, String> getSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData, String versionId,
                                                 Set<String> keys, Credential cred, boolean skipFileAccessCheck)
                                                 throws IOException, ObjectAccessException, ObjectControllerException {
        return getSystemMetadata(client, objectInfo, kpData, versionId, false,
                keys, cred, skipFileAccessCheck, tempFailedZoneObserver);
    }

    /**
     * Requests all system metadata through the empty key set.
     */
    public Map<String, String> getAllSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData,
                                                    String versionId, Credential cred, boolean skipFileAccessCheck) throws IOException,
                                                    ObjectControllerException {
        return getSystemMetadata(client, objectInfo, kpData, versionId, true, _emptyKeySet, cred, skipFileAccessCheck,
                tempFailedZoneObserver);
    }

    private static final PerformanceCounter _getHeadSystemMetadataCounter = new PerformanceCounter("FileOperationsHelper.getHeadSystemMetadata");

    /**
     * Queries only head system metadata, all of it or the listed keys, and returns it as a sorted
     * map.
     */
    public Map<String, String> getHeadSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData,
            String versionId, boolean getAllHeadSmd, Set<String> keys, Credential cred)
                    throws IOException, ObjectAccessException, ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        Map<String, String> headSmd = new TreeMap<>();

        // Get directory id
        URI directoryId = client.getDirectoryId(objectInfo.getCoS(), objectInfo.getId());

        // Query object
        boolean checkLocal = checkRemoteIndexStoreLocally(client, tempFailedZoneObserver, objectInfo, kpData);

        DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName,
                objectInfo.getKeyName(), objectInfo.getObjectOwnerZone());


        DirectoryRecords.ObjectQueryRequest req = DirectoryRecordsHandler.constructObjectQueryRequest(objectInfo.getId(),
                DirectoryRecordsHandler.constructObjectId(objectInfo.getId(), versionId, objectInfo.getKeyName()),
                false, _emptyKeySet, false, _emptyKeySet,
                getAllHeadSmd, keys, false, _emptyRangeList, cred,
                objectInfo.getFileAccessMode(), objectInfo.getPrevFileAccessMode(),
                objectInfo.getFileAccessStartVersion(),
                objectInfo.getFileAccessEndVersion(), objectParams, false);

        DirectoryRecords.ObjectQueryResponse resp = client.queryObject(req, directoryId, objectInfo.getCoS(),
                objectInfo.getObjectOwnerZone(), checkLocal);
        DirectoryRecords.ObjectQueryEntry entry = getObjectQueryEntry(resp, objectInfo.getId(), versionId);
        headSmd.putAll(ObjectRecordsHandler.constructHeadSystemMetadataMap(entry.getHeadSmdList()));

        _getHeadSystemMetadataCounter.count(startTime);

        return headSmd;
    }

    /**
     * Sets head system metadata, updating ctime but not mtime; preconditions and the privileged
     * flag pass through to the update request.
     */
    public ObjectWriteResponse setHeadSystemMetadata(URI cos, ObjectInfo objectInfo,
            String versionId, Credential cred, Map<String, String> systemMd,
            PreconditionRecord.RequestPreconditions requestPreconditions,
            boolean isPrivilegedOperation,
            KeypoolData kpData)
                    throws IOException, ObjectAccessException, ObjectControllerException {
        return updateObjectInternal(cos, objectInfo, versionId, cred, 0, 0,
                null, null, ObjectRecordsHandler.constructHeadSystemMetadata(systemMd), null,
                requestPreconditions, kpData, isPrivilegedOperation, false, true);
    }

    /**
     * Sets system, head and user metadata in one update, updating ctime but not mtime.
     */
    public ObjectWriteResponse setMetadata(URI cos, ObjectInfo objectInfo, String versionId,
                                           Credential cred, Map<String, String> systemMd, Map<String, String> headMd,
                                           List<ObjectRecords.UserMetadata> umdRecords, PreconditionRecord.RequestPreconditions requestPreconditions, boolean isPrivilegedOperation,
                                           KeypoolData kpData) throws IOException, ObjectAccessException, ObjectControllerException {
        return updateObjectInternal(cos, objectInfo, versionId, cred, 0, 0,
                null, systemMd, ObjectRecordsHandler.constructHeadSystemMetadata(headMd), umdRecords,
                requestPreconditions, kpData, isPrivilegedOperation, false, true);
    }

    /**
     * Head metadata for the listed keys only.
     */
    public Map<String, String> getHeadSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData,
            String versionId, Set<String> keys, Credential cred) throws IOException,
                    ObjectAccessException, ObjectControllerException {
        return getHeadSystemMetadata(objectInfo, kpData, versionId, false, keys, cred);
    }

    /**
     * Passes a fresh empty key set with the all flag set.
     */
    public Map<String, String> getAllHeadSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData,
            String versionId, Credential cred) throws IOException, ObjectAccessException,
                    ObjectControllerException {
        return getHeadSystemMetadata(objectInfo, kpData, versionId, true, new TreeSet<String>(), cred);
    }

    /**
     * The keys are turned into head system metadata records and sent as an update that refreshes
     * ctime; a null or empty list sends no records.
     */
    public void deleteHeadSystemMetadata(URI cos, ObjectInfo objectInfo, Credential cred,
            List<String> deleteMdKeys, KeypoolData kpData)
                    throws IOException, ObjectAccessException, ObjectControllerException {
        List<ObjectRecords.HeadSystemMetadata> smdRecords = null;
        if (deleteMdKeys != null && !deleteMdKeys.isEmpty()) {
            smdRecords = ObjectRecordsHandler.constructHeadSystemMetadataFromStringList(deleteMdKeys);
        }
        updateObjectInternal(cos, objectInfo, null, cred, 0, 0, null,
                null, smdRecords, null, null, kpData, false, false, true);
    }

    /**
     * Replaces the user metadata in one update that refreshes ctime but not mtime.
     */
    public ObjectWriteResponse setUserMetadata(URI cos, ObjectInfo objectInfo, Credential cred,
            Set<UserMetadataRecord> userMd, KeypoolData kpData, Boolean isPrivilegedOperation)
                    throws IOException, ObjectAccessException, ObjectControllerException {
        List<ObjectRecords.UserMetadata> umdRecords = null;
        if (userMd != null && !userMd.isEmpty()) {
            umdRecords = ObjectRecordsHandler.constructUserMetadata(userMd);
        }
        return updateObjectInternal(cos, objectInfo, null, cred, 0, 0,
                null, null, null, umdRecords, null, kpData, isPrivilegedOperation, false, true);
    }

    private static final PerformanceCounter _getUserMetadataCounter = new PerformanceCounter("FileOperationsHelper.getUserMetadata");

    /**
     * Queries the selected user metadata along with the encryption system keys needed to decrypt
     * it, then filters the result by the requested keys.
     */
    public Map<String, UserMetadataRecord> getUserMetadata(ObjectInfo objectInfo, KeypoolData kpData,
            String versionId, boolean getAllUmd, Set<String> umdKeys, Credential cred)
                    throws IOException, ObjectAccessException, ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        Map<String, UserMetadataRecord> umd = new TreeMap<>();

        // Get directory ID
        URI directoryId = client.getDirectoryId(objectInfo.getCoS(), objectInfo.getId());

        // Populate umd keys
        if (umdKeys == null) {
            umdKeys = new TreeSet<>();
        } else if (umdKeys.isEmpty()) {
            getAllUmd = true;
        }

        // Query object
        boolean checkLocal = checkRemoteIndexStoreLocally(client, tempFailedZoneObserver, objectInfo, kpData);

        Set<String> smdKeys = new TreeSet<>();
        DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName,
                objectInfo.getKeyName(), objectInfo.getObjectOwnerZone(), objectInfo.getHeadType(),
                objectInfo.getFsType());
        
        smdKeys.add("dek");
        smdKeys.add("dekAlgo");
        smdKeys.add("kekId");
        smdKeys.add("encryption-key");
        smdKeys.add("encryption-md5");
        smdKeys.add("keypoolid");

        DirectoryRecords.ObjectQueryRequest req = DirectoryRecordsHandler.constructObjectQueryRequest(objectInfo.getId(),
                DirectoryRecordsHandler.constructObjectId(objectInfo.getId(), versionId, objectInfo.getKeyName()),
                false, smdKeys, getAllUmd, umdKeys, false, _emptyKeySet, false, _emptyRangeList, cred,
                objectInfo.getFileAccessMode(), objectInfo.getPrevFileAccessMode(),
                objectInfo.getFileAccessStartVersion(),
                objectInfo.getFileAccessEndVersion(), objectParams, false);

        DirectoryRecords.ObjectQueryResponse resp = client.queryObject(req, directoryId, objectInfo.getCoS(),
                objectInfo.getObjectOwnerZone(), checkLocal);
        DirectoryRecords.ObjectQueryEntry entry = getObjectQueryEntry(resp, objectInfo.getId(), versionId);

        Map<String, String> smd = new TreeMap<>();
        smd.putAll(ObjectRecordsHandler.constructSystemMetadata(entry.getSysMdList()));
        
        // Decrypt user metadata records
        Key key = getDekIfPresent (objectInfo, kpData, smd);
        if (key != null) {
            umd.putAll(constructDecryptedUserMetadataRecord(entry.getUmdList(), key));
        } else {
            umd.putAll(ObjectRecordsHandler.constructUserMetadataRecord(entry.getUmdList()));
        }
        filterUmd(umdKeys, umd);

        _getUserMetadataCounter.count(startTime);

        return umd;
    }
    
    /**
     * Method to decrypt the user metadata in an object
     *
     * @param umdList
     * @param key
     * @return map, never null
     * @throws ObjectControllerException
     */
    private Map<String, UserMetadataRecord> constructDecryptedUserMetadataRecord(List<ObjectRecords.UserMetadata> umdList, Key key)
            throws ObjectControllerException {
        // Each name is Base64-decoded, decrypted and read as UTF-8; text values get the same
        // treatment and binary values are decrypted as raw bytes. The map is keyed by the
        // decrypted name.
        Map<String, UserMetadataRecord> umdMap = new HashMap<>();

        try {
            for(ObjectRecords.UserMetadata umd: umdList) {
                ObjectRecords.UserMetadata.Builder builder = ObjectRecords.UserMetadata.newBuilder();

                String decryptedKey = org.apache.commons.codec.binary.StringUtils.newStringUtf8(
                        objEncryptionHelper.decrypt(key, org.apache.commons.codec.binary.Base64.decodeBase64(umd.getKey())));
                builder.setKey(decryptedKey);

                if (umd.hasTextValue()) {
                    builder.setTextValue(org.apache.commons.codec.binary.
                            StringUtils.newStringUtf8(objEncryptionHelper.decrypt(key,
                                    org.apache.commons.codec.binary.Base64.decodeBase64(umd.getTextValue()))));
                } else {
                    byte[] decDataVal = objEncryptionHelper.decrypt(key, umd.getBinaryValue().toByteArray());
                    builder.setBinaryValue(ByteString.copyFrom(decDataVal));
                }
                umdMap.put(decryptedKey, ObjectRecordsHandler.constructUserMetadataRecord(builder.build()));
            }
        } catch (DareException e) {
            // Decryption failures become ERROR_DARE.
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DARE, e);
        }

        return umdMap;
    }

    /**
     * User metadata for the listed keys only.
     */
    public Map<String, UserMetadataRecord> getUserMetadata(ObjectInfo objectInfo, KeypoolData kpData,
            String versionId, Set<String> keys, Credential cred)
                    throws IOException, ObjectAccessException, ObjectControllerException {
        return getUserMetadata(objectInfo, kpData, versionId, false, keys, cred);
    }

    /**
     * Passes the shared empty key set with the all flag set.
     */
    public Map<String, UserMetadataRecord> getAllUserMetadata(ObjectInfo objectInfo, KeypoolData kpData,
            String versionId, Credential cred) throws IOException, ObjectAccessException,
                    ObjectControllerException {
        return getUserMetadata(objectInfo, kpData, versionId, true, _emptyKeySet, cred);
    }

    /**
     * The key names are turned into user metadata records and sent as an update refreshing ctime;
     * null or empty input sends none.
     */
    public void deleteUserMetadata(URI cos, ObjectInfo objectInfo, Credential cred,
            List<String> deleteUserMdKeys, KeypoolData kpData)
                    throws IOException, ObjectAccessException, ObjectControllerException {
        List<ObjectRecords.UserMetadata> umdRecords = null;
        if (deleteUserMdKeys != null && !deleteUserMdKeys.isEmpty()) {
            umdRecords = ObjectRecordsHandler.constructUserMetadata(deleteUserMdKeys);
        }
        updateObjectInternal(cos, objectInfo, null, cred, 0, 0, null,
                null, null, umdRecords, null, kpData, false, false, true);
    }

    public Acl getObjectAcl(ObjectInfo objectInfo, KeypoolData kpData,
            String versionId, Credential cred) throws IOException, ObjectAccessException,
                    ObjectControllerException {
        return getObjectAcl(objectInfo, kpData, versionId, cred, false);
    }

    /**
     * Reads acl2 and unmarshals it; the cache retention flag added by getSystemMetadata is applied
     * when present.
     */
    public Acl getObjectAcl(ObjectInfo objectInfo, KeypoolData kpData,
            String versionId, Credential cred, boolean skipFileAccessCheck) throws IOException,
                    ObjectAccessException, ObjectControllerException {
        Set<String> smdKeys = new HashSet<>(1);
        smdKeys.add("acl2");
        Map<String, String> sysMd = getSystemMetadata(objectInfo, kpData,
                versionId, smdKeys, cred, skipFileAccessCheck);
        String aclStr = sysMd.get("acl2");
        Acl acl = Acl.unmarshal(aclStr);
        if (sysMd.get("acl-cache-retention-flag") != null) {
            acl.setCacheRetention(Boolean.parseBoolean(sysMd.get("acl-cache-retention-flag")));
        }
        return acl;
    }

    /**
     * Marks the object info as ACL-only, which the update request and metadata queries pass on to
     * the directory; ctime is updated but mtime is not.
     */
    public void setObjectAcl(URI cos, ObjectInfo objectInfo,
            String versionId, Credential cred, Acl acl,
            KeypoolData kpData) throws IOException, ObjectAccessException, ObjectControllerException {
        // check if the object has owner info changed, (Bucket Onwership Condition)
        checkBucketOwnerChange(cred, kpData, false, null);
        Map<String, String> sysMd = new HashMap<>();
        String aclStr = acl.marshal();
        _log.debug("acl of {} is set to {}", objectInfo.getId(), aclStr);
        sysMd.put("acl2", aclStr);
        objectInfo.setOnlyAcl(Boolean.TRUE);
        setSystemMetadata(cos, objectInfo, versionId, cred, sysMd, false, true, kpData, Boolean.FALSE);
    }

    /**
     * Stores marshalled retention info as the retention system key, updating mtime but not ctime.
     */
    public void setObjectRetention(URI cos, ObjectInfo objectInfo, KeypoolData kpData,
            String versionId, Credential cred, RetentionInfo retentionInfo) throws IOException,
                    ObjectAccessException, ObjectControllerException {
        Map<String, String> sysMd = new HashMap<>();
        String retentionStr = RetentionInfoFactoryImpl.getInstance().marshalRetentionInfo(retentionInfo);
        _log.debug("Retention of {} is set to {}", objectInfo.getId(), retentionInfo);
        sysMd.put("retention", retentionStr);
        setSystemMetadata(cos, objectInfo, versionId, cred, sysMd, true, false, kpData, Boolean.FALSE);
    }

    /**
     * Reads the retention system key and unmarshals it.
     */
    public RetentionInfo getObjectRetention(URI cos, ObjectInfo objectInfo, KeypoolData kpData,
               String versionId, Credential cred) throws IOException, ObjectAccessException, ObjectControllerException {
        Set<String> smdKeys = new HashSet<>(1);
        smdKeys.add("retention");
        Map<String, String> sysMd = getSystemMetadata(objectInfo, kpData, versionId, smdKeys, cred, false);
        String retentionStr = sysMd.get("retention");
        return RetentionInfoFactoryImpl.getInstance().unmarshalRetentionInfo(retentionStr);
    }

    /**
     * A helper method to list all the versions of a given object.
     *
     * @param objectInfo
     * @param kpData
     * @param key
     * @param versioningStatus
     * @return
     * @throws IOException
     * @throws ObjectControllerException
     */
    public List<KeyPoolListVersionsEntry> listVersions(ObjectInfo objectInfo, KeypoolData kpData,
            String key, VersioningStatus versioningStatus) throws IOException, ObjectControllerException {
        // Lists every version of the object, newest first as returned by the directory; a missing
        // or expired object gives an empty list.
        List<KeyPoolListVersionsEntry> result = new LinkedList<>();
        DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName,
                objectInfo.getKeyName(), objectInfo.getObjectOwnerZone());

        // construct the object id
        List<String> objectIds = DirectoryRecordsHandler.constructObjectIdStringList(objectInfo.getId());

        // construct object version ids; no versions is specified so we pass null
        List<DirectoryRecords.ObjectId> objectVersionIds =
                DirectoryRecordsHandler.constructObjectIdList(DirectoryRecordsHandler.constructObjectId(objectInfo.getId(), null, objectInfo.getKeyName()));

        DirectoryRecords.ObjectQueryRequest.Builder reqBuilder = DirectoryRecordsHandler.constructObjectQueryRequestBuilder(objectIds,
                objectVersionIds, false, _emptyKeySet, false, _emptyKeySet,
                false, _emptyKeySet, false, _emptyRangeList, null, false,
                null, objectInfo.getFileAccessMode(), objectInfo.getPrevFileAccessMode(),
                objectInfo.getFileAccessStartVersion(), objectInfo.getFileAccessEndVersion(), true,
                objectParams, false, false);
        // Asks the directory for the version list instead of metadata or data.
        reqBuilder.setGetVersions(true);

        URI directoryId = client.getDirectoryId(objectInfo.getCoS(), objectInfo.getId());

        DirectoryRecords.ObjectQueryResponse resp = client.queryObject(reqBuilder.build(), directoryId,
                objectInfo.getCoS(), objectInfo.getObjectOwnerZone());

        DirectoryRecords.ObjectQueryEntry entry;
        try {
            entry = getObjectQueryEntry(resp, objectInfo.getId(), null);
        } catch (ObjectControllerException ex) {
            // If no object or expired object found, then return empty result
            if (ex.getError() == ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND ||
                    ex.getError() == ObjectControllerException.Error.ERROR_OBJECT_EXPIRED) {
                return result;
            }
            throw ex;
        }
        DirectoryRecords.GetObjectVersionsResult versionsResult = entry.getVersionsResult();
        // Entries are listed when the upgrade is complete, when versioning is not OFF, or when the
        // object is not deleted; with versioning OFF before the upgrade a deleted object lists
        // nothing.
        if ((upgradeHelper != null && upgradeHelper.upgradeCompleted()) || (versioningStatus != VersioningStatus.OFF)
                        || !versionsResult.getIsDeleted()) {
            boolean isFirst = true;
            for (DirectoryRecords.GetObjectVersionsResultEntry versionEntry : versionsResult.getEntriesList()) {
                KeyPoolListVersionsEntry e = new KeyPoolListVersionsEntry();
                if (versionEntry.hasETag()) {
                    e.eTag = versionEntry.getETag();
                }
                e.key = key;
                e.isDeleteMarker = versionEntry.getIsDeleteMarker();
                if (versionEntry.hasVersionId()) {
                    e.versionId = versionEntry.getVersionId();
                }
                // A missing version id is reported as the literal string null.
                if (e.versionId == null) {
                    e.versionId = "null";
                }
                // Only the first entry is marked latest, relying on the directory's order.
                e.isLatest = isFirst;
                isFirst = false;
                e.lastModified = new DateTime(versionEntry.getLastModified()).toDate();
                if (versionEntry.hasOwnerId()) {
                    e.ownerId = versionEntry.getOwnerId();
                }
                e.size = versionEntry.getSize();
                e.sizeOnDevice = versionEntry.getSizeOnDevice();
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Debug-only logging of the chunk ids the combined update record references, both data indices
     * and repository update record locations.
     */
    public static void logRepositoryReferences(ObjectIndexKey key, UpdateFileWriteDelegate writeDelegate) {

        if (!_log.isDebugEnabled()) {
            return;
        }

        ObjectRecords.UpdateMetadataRecord combinedUmr = writeDelegate.getCombinedUpdateRecord();

        for (ObjectRecords.DataIndex dataIndex : combinedUmr.getDataIndicesList()) {
            if (dataIndex.hasSegmentLocation()) {
                _log.debug("inserted update {} points to chunk {}", key, dataIndex.getSegmentLocation().getChunkId());
            }
        }

        if (_log.isDebugEnabled() && combinedUmr.getReposUMRLocationsCount() > 0) {
            List<SegmentLocationRecord.SegmentLocation> reposUmrLocations = combinedUmr.getReposUMRLocationsList();
            StringBuilder locations = new StringBuilder();
            boolean isFirst = true;
            for (SegmentLocationRecord.SegmentLocation location : reposUmrLocations) {
                if (!isFirst) {
                    locations.append(", ");
                } else {
                    isFirst = false;
                }
                locations.append(location.getChunkId());
            }

            _log.debug("inserted update {} points to chunks {}", key, locations.toString());

        }
    }

    /**
     * Builds the update key from the object id and sequence number before logging.
     */
    public static void logRepositoryReferences(String objectId, long updateSeqNum,
            UpdateFileWriteDelegate writeDelegate) {
        if (!_log.isDebugEnabled()) {
            return;
        }

        ObjectIndexKey key = ObjectIndexKey.getObjectUpdateKey(objectId, updateSeqNum);

        logRepositoryReferences(key, writeDelegate);
    }

    private static final PerformanceCounter _sendObjectCreateToServerCounter = new PerformanceCounter("FileOperationsHelper.sendObjectCreateToServer");

    /**
     * The tag is part of the profiling tag, so COPY and CREATE calls are timed separately.
     */
    @Profiled(tag="FileOperationsHelper.sendObjectCreateToServer_{$0}", logFailuresSeparately = true)
    public static DirectoryRecords.ObjectCreateResponse sendObjectCreateToServer(String tag, ObjectInfo objectInfo, ObjectRecords.UpdateMetadataRecord umr,
                                                                UpdateFileWriteDelegate writeDelegate, DirectoryClient client,
                                                                Boolean skipExistsCheck, Credential cred,
                                                                boolean checkAclForCreationOrDeletion,
                                                                DirectoryRecords.CrossReferenceParams crParams, DirectoryRecords.ObjectParams objectParams,
                                                                DirectoryRecords.ListEntryParams lsParams,
                                                                long billableSize,
                                                                long parentTimestamp,
                                                                Boolean skipTimestampUpdate)
            throws ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();

        DirectoryRecords.ObjectCreateRequest req = DirectoryRecordsHandler.constructObjectCreateRequest(objectInfo.getId(), umr, skipExistsCheck,
                null, checkAclForCreationOrDeletion, cred,
                crParams, lsParams, objectParams, billableSize, parentTimestamp,
                skipTimestampUpdate);
        // No explicit owner zone is passed; the object's class of service picks the target.
        DirectoryRecords.ObjectCreateResponse resp = client.createObject(req, objectInfo.getCoS(), null);
        logRepositoryReferences(objectInfo.getId(), resp.getSequenceNum(), writeDelegate);

        _sendObjectCreateToServerCounter.count(startTime);

        return resp;
    }

    /**
     * Builds the update request with file access mode, expiry and precondition fields from the
     * object info and sends it, passing the ACL-only flag.
     */
    @Profiled(tag="FileOperationsHelper.sendObjectUpdateToServer", logFailuresSeparately = true)
    public static DirectoryRecords.ObjectUpdateResponse sendObjectUpdateToServer(ObjectInfo objectInfo,
                                                                Credential cred,
                                                                String versionId, ObjectRecords.UpdateMetadataRecord umr,
                                                                UpdateFileWriteDelegate writeDelegate,
                                                                PreconditionRecord.RequestPreconditions requestPreconditions,
                                                                DirectoryClient client, String ownerZone,
                                                                String keypoolId,
                                                                boolean isPrivilegedOperation,
                                                                DirectoryRecords.CrossReferenceParams crParameters,
                                                                DirectoryRecords.ObjectParams objectParams,
                                                                long billableSize) throws ObjectControllerException {
        DirectoryRecords.ObjectUpdateRequest req = DirectoryRecordsHandler.constructObjectUpdateRequest(objectInfo.getId(), umr, cred,
                versionId, objectInfo.getFileAccessMode(), objectInfo.getPrevFileAccessMode(),
                objectInfo.getFileAccessStartVersion(), objectInfo.getFileAccessEndVersion(),
                requestPreconditions, objectInfo.getAbsoluteExpiryDate(),
                objectInfo.getExpiryInDays(),
                objectInfo.getExpiryRuleId(),
                isPrivilegedOperation, ownerZone, keypoolId,
                crParameters, objectParams, billableSize);

        DirectoryRecords.ObjectUpdateResponse resp = client.updateObject(req, objectInfo.getCoS(), null, objectInfo.isOnlyAcl());

        logRepositoryReferences(objectInfo.getId(), resp.getSequenceNum(), writeDelegate);

        return resp;
    }

    /**
     * Send Update ParentDirectory request to server.
     * @param childName
     * @param objectType
     * @param operationType
     * @param objectInfo
     * @param client
     * @param ownerZone
     * @param umr
     * @return
     * @throws ObjectControllerException
     */
    @Profiled(tag="FileOperationsHelper.sendUpdateParentDirectoryToServer", logFailuresSeparately = true)
    public static DirectoryRecords.UpdateParentDirectoryResponse sendUpdateParentDirectoryToServer(String childName,
                                   DirectoryRecords.objType objectType, DirectoryRecords.opType operationType, ObjectInfo objectInfo,
                                   DirectoryClient client, String ownerZone, ObjectRecords.UpdateMetadataRecord umr,
                                   DirectoryRecords.ObjectParams objectParams) throws ObjectControllerException {

        // Each parent directory update gets a new local unique id.
        DirectoryRecords.UpdateParentDirectoryRequest req = DirectoryRecordsHandler.constructUpdateParentDirRequest(childName, objectInfo.getId(),
                objectType, operationType, umr, LocalUniqueId.getNewId(), objectParams);
        return client.updateParentDirectory(req, objectInfo.getCoS(), ownerZone);
    }

    /**
     * @param objectInfo
     * @throws ObjectControllerException
     */
    @Profiled(tag="FileOperationsHelper.sendObjectMarkerUpdateToServer", logFailuresSeparately = true)
   public static void sendObjectMarkerUpdateToServer(ObjectInfo objectInfo, long markerSeqNum,
            ObjectRecords.UpdateMetadataRecord umr, UpdateFileWriteDelegate writeDelegate, DirectoryClient client)
                    throws ObjectControllerException {
        // Sends the marker update for the given sequence number, then logs the references under
        // that number.
        DirectoryRecords.ObjectMarkerUpdateRequest req = DirectoryRecordsHandler.constructObjectMarkerUpdateRequest(objectInfo.getId(),
                umr, markerSeqNum);
        client.updateMarkerForObject(req, objectInfo.getCoS());
        logRepositoryReferences(objectInfo.getId(), markerSeqNum, writeDelegate);
    }

    /**
     * Send object delete to server and get delete response.
     *
     * @param objectInfo
     * @param versionId
     * @param skipExistsCheck
     * @param cred
     * @param checkAcl
     * @param objectParams
     * @param client
     * @param sysMds   -- object system user meta data
     * @param userMds  -- object user meta data
     * @return
     * @throws ObjectControllerException
     */
    @Profiled(tag="FileOperationsHelper.sendObjectRemoveVersionToServer", logFailuresSeparately = true)
    public DirectoryRecords.ObjectDeleteResponse sendObjectDeleteToServer(ObjectInfo objectInfo,
                   String versionId, boolean skipExistsCheck, Credential cred, boolean checkAcl,
                   DirectoryRecords.ObjectParams objectParams, DirectoryClient client, List<ObjectRecords.SystemMetadata> sysMds,
                   List<ObjectRecords.UserMetadata> userMds)
                    throws ObjectControllerException {
        // Builds the delete request, including optional system and user metadata, and sends it to
        // the object's class of service.
        DirectoryRecords.ObjectDeleteRequest req = DirectoryRecordsHandler.constructObjectDeleteRequest(objectInfo.getId(), versionId,
                skipExistsCheck, checkAcl, cred, objectParams, sysMds, userMds);
        return client.deleteObject(req, objectInfo.getCoS(), null);
    }

    /**
     * Defaults to a normal write, not a chunk merge.
     */
    public static WriteResult repoWrite(WriterUtils writerUtils, URI cos, CmClient cmClient,
            ObjectWriteDelegate writeDelegate, RepoGcElapsedTimeChecker elapsedTimeChecker,
            TaskScheduler taskScheduler)
            throws ObjectControllerException, IOException {
        return repoWrite(writerUtils, cos, cmClient, writeDelegate, elapsedTimeChecker, taskScheduler, false, null);
    }

    /**
     * Chunk merge writes go through chunkMergeWrite with the chunk id; others use the regular
     * repository write. The success handler runs inside the try, so an encode or elapsed time
     * failure found after writing also triggers failed-write cleanup.
     */
    public static WriteResult repoWrite(WriterUtils writerUtils, URI cos, CmClient cmClient,
            ObjectWriteDelegate writeDelegate, RepoGcElapsedTimeChecker elapsedTimeChecker,
            TaskScheduler taskScheduler, boolean isChunkMergeWrite, String partialGCMergeChunkId)
                    throws ObjectControllerException, IOException {
        // The start time lets the success handler check elapsed time before the write is committed
        // to the directory.
        long startTimeMillis = NoDriftTime.now();
        try {
            WriteResult writeResult;
            if (isChunkMergeWrite) {
                writeResult = writerUtils.chunkMergeWrite(cos, writeDelegate, partialGCMergeChunkId);
            } else {
                writeResult = writerUtils.repoWrite(cos, writeDelegate, false);
            }
            
            repoPostWriteHandlerForSuccessWrite(writeDelegate, writerUtils, startTimeMillis, elapsedTimeChecker, cmClient, cos, taskScheduler);
            
            return writeResult;
        } catch (Exception e) {
            _log.error("request {} write hit error {}", writeDelegate.getId(), e);
            repoPostWriteHandlerForFailedWrite(writeDelegate, writerUtils, cmClient, cos, taskScheduler);            
            throw e;
        }
    }

    /**
     * True only for a non-null context that holds chunks.
     */
    private static boolean isSpecificChunkWriteMode(RepoWriteContext writeContext) {
        if (writeContext != null && !writeContext.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Untracks every tracked chunk even after a failure so the tracker keeps no stale entries; for
     * chunks A succeeded and B failed, both are untracked and the result is false.
     */
    private static boolean getEncodeStatus(WriterUtils writerUtils, RepoWriteContext writeContext, ObjectWriteDelegate writeDelegate) {
        boolean success = true;
        ClientEncodeTaskTracker encodeTaskTracker = writerUtils.getClientEncodeTaskTracker();
        
        for (String chunkId : writeContext.getChunks()) {
            if (!encodeTaskTracker.isTrackedTypeIIChunk(chunkId)) {
                continue;
            }
            boolean encodeSuccess = encodeTaskTracker.isTypeIIChunkEncodeSucceed(chunkId);

            // all chunks should be untracked
            encodeTaskTracker.untrackTypeIIChunkEncodeStatus(chunkId);
            
            if (!encodeSuccess) {
                _log.error("client ec encode failed for request {}, chunk {}", writeDelegate.getId(), chunkId);
                success = false;
            }
        }
        return success;
    }
    
    /**
     * Submits chunk deletion in the background; a failed submission is only logged.
     */
    private static void submitChunkDeleteTask(ObjectWriteDelegate writeDelegate, CmClient cmClient, URI cos, TaskScheduler taskScheduler) {
        if (writeDelegate == null) {
            return;
        }

        RepoWriteContext writeContext = writeDelegate.getWriteContext();
        if (writeContext == null || writeContext.isEmpty()) {
            return;
        }

        _log.info("Try to delete chunks {} due to transaction {} failure", writeContext.getChunks(), writeDelegate.getId());
 
        try {
            taskScheduler.submitParallelTask(ThreadPoolConfig.TaskType.DELETE_CHUNK, new DeleteChunkTask(cmClient, writeContext, cos, writeDelegate.getId()));
        } catch (Exception e) {
            _log.info("request {} submit chunk deletion task failed, {}", writeDelegate.getId(), e);
        }        
    }
    
    /**
     * Post-write handler in case of a successful operation.
     * 
     * @throws ObjectControllerException
     */
    private static void repoPostWriteHandlerForSuccessWrite(ObjectWriteDelegate writeDelegate, WriterUtils writerUtils, long writeStartTimeMillis, RepoGcElapsedTimeChecker checker, CmClient cmClient, URI cos, TaskScheduler taskScheduler)
            throws ObjectControllerException {
        
        Preconditions.checkArgument(writeDelegate.getWriteContext() instanceof RepoWriteContext, "invalid context type %s", writeDelegate.getId());
        
        if (writeDelegate == null) {
            return;
        }

        // Checks elapsed time since the write started before the directory commit.
        checker.checkElapsedTimeBeforeCommitDT(writeStartTimeMillis);
        
        RepoWriteContext writeContext = writeDelegate.getWriteContext();
        
        if (!isSpecificChunkWriteMode(writeContext)) {
            return;
        }
        
        // A failed client EC encode on any tracked chunk raises ERROR_CLIENT_EC_ENCODE.
        boolean encodeStatus = getEncodeStatus(writerUtils, writeContext, writeDelegate);
        if (!encodeStatus) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_CLIENT_EC_ENCODE,
                    "client ec encode failed for request %s", writeDelegate.getId());
        }
    }
    
    /**
     * Post-write handler in case of a failed operation.
     * 
     */
    private static void repoPostWriteHandlerForFailedWrite(
            ObjectWriteDelegate writeDelegate, WriterUtils writerUtils, CmClient cmClient, URI cos, TaskScheduler taskScheduler) {
        
        Preconditions.checkArgument(writeDelegate.getWriteContext() instanceof RepoWriteContext, "invalid context type %s", writeDelegate.getId());

        if (writeDelegate == null) {
            return;
        }


        // On failure the encode statuses are cleared and the partial chunks are scheduled for
        // deletion.
        RepoWriteContext writeContext = writeDelegate.getWriteContext();
        if (!isSpecificChunkWriteMode(writeContext)) {
            return;
        }

        // clean up the status for the tracked partial chunks
        getEncodeStatus(writerUtils, writeContext, writeDelegate);
        
        // clean up the partial typeII chunks
        submitChunkDeleteTask(writeDelegate, cmClient, cos, taskScheduler);
    }

    /**
     * Queries data indices for the whole object, range offset 0 length -1, and returns those of
     * the first and only range.
     */
    public List<ObjectRecords.DataIndex> getObjectDataIndices(ObjectInfo objectInfo, KeypoolData kpData,
                                                Credential cred, String versionId) throws IOException, ObjectAccessException,
            ObjectControllerException {
        _log.debug("getDataIndices key {} version {}", objectInfo.getId(), versionId);
        Set<String> emptyKeySet = new TreeSet<>();
        List<ObjectRecords.DataRange> dataRangeList = new ArrayList<>();
        dataRangeList.add(ObjectRecordsHandler.constructDataRange(0, -1L));
        DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName,
                objectInfo.getKeyName(),objectInfo.getObjectOwnerZone());
        DirectoryRecords.ObjectQueryRequest req = DirectoryRecordsHandler.constructObjectQueryRequest(objectInfo.getId(),
                DirectoryRecordsHandler.constructObjectId(objectInfo.getId(), versionId, objectInfo.getKeyName()), false,
                emptyKeySet, false, emptyKeySet,
                false, emptyKeySet, true, dataRangeList, cred,
                objectInfo.getFileAccessMode(), objectInfo.getPrevFileAccessMode(),
                objectInfo.getFileAccessStartVersion(),
                objectInfo.getFileAccessEndVersion(),
                objectParams, false);

        // Get directory id
        URI directoryId = client.getDirectoryId(objectInfo.getCoS(), objectInfo.getId());

        DirectoryRecords.ObjectQueryResponse resp = client.queryObject(req, directoryId, objectInfo.getCoS(),
                objectInfo.getObjectOwnerZone());
        DirectoryRecords.ObjectQueryEntry entry = getObjectQueryEntry(resp, objectInfo.getId(), versionId);
        DirectoryRecords.ObjectDataIndicesResult dataIndicesResult = entry.getDataIndicesResult();
        DirectoryRecords.ObjectDataIndicesForRange indicesForRange = dataIndicesResult.getDataIndicesForRangeList().get(0);
        return indicesForRange.getDataIndicesList();
    }

    /**
     * Returns at once when keypool data or credential is null; when the owner changed, it refuses
     * a previous owner if asked to check, otherwise records the change on the credential.
     */
    public static void checkBucketOwnerChange(Credential cred, KeypoolData kpData,
                                              boolean previousOwnerCheck, String method) throws ObjectControllerException {
        if (kpData == null) {
            _log.info("Method {} : kpData is null", method);
            return;
        }
        if (cred == null) {
            _log.info("Method {} : creds is null", method);
            return;
        }
        if (kpData.keypoolOwnerChanged && kpData.previousKpOwners != null && !kpData.previousKpOwners.isEmpty()) {
            if (_log.isDebugEnabled()) {
                _log.debug("Owner of Keypool {} changed: newOwner {}, previousOwners {} method {}",
                        kpData.KeypoolName, kpData.KeypoolOwner, kpData.previousKpOwners.toString(), method);
            }
            if (previousOwnerCheck && (method != null) && kpData.previousKpOwners.contains(cred.getUid())) {
                _log.error("Previous Bucket Owner {} is not allowed to {}", cred.getUid(), method);
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "method %s not allowed for previous bucket owner %s",
                        new String[]{method, cred.getUid()});
            }
            cred.setBucketOwnerChanged(kpData.KeypoolOwner, kpData.previousKpOwners);
        }

    }

    /**
     * Converts segment locations into data indices and the total content length for ingestKey.
     */
    public static interface IngestionDataIndicesSupplier extends Function<List<SegmentLocationRecord.SegmentLocation>, Pair<List<ObjectRecords.DataIndex>, Long>> {

    }

    /**
     * Default supplier mapping each segment to one data index at the segment's offset.
     */
    public static class CommonIngestionIndices implements IngestionDataIndicesSupplier {

        public static final IngestionDataIndicesSupplier INSTANCE = new CommonIngestionIndices();

        @Override
        public Pair<List<ObjectRecords.DataIndex>, Long> apply(List<SegmentLocationRecord.SegmentLocation> segmentLocations) {

            long totalContentLength = 0L;
            List<ObjectRecords.DataIndex> dataIndices = new ArrayList<>();

            for (SegmentLocationRecord.SegmentLocation segmentLocation : segmentLocations) {
                // Length is end offset minus offset; a segment from 100 to 250 gives 150 bytes.
                long contentLength = segmentLocation.getEndOffset() - segmentLocation.getOffset();

                totalContentLength += contentLength;

                ObjectRecords.DataIndex dataIndex = ObjectRecordsHandler.constructDataIndex(
                        segmentLocation.getOffset(),
                        contentLength,
                        segmentLocation, -1);

                dataIndices.add(dataIndex);
            }

            return new Pair<>(dataIndices, totalContentLength);
        }
    }

    /**
     * Obtains the object lock.
     *
     */
    public ObjectWriteResponse updateObjectLock(URI cos, ObjectInfo objectInfo, KeypoolData kpData, Credential cred, LockTypes.LockOperationInfo lockOperationInfo)
            throws ObjectControllerException, ObjectAccessException, IOException {

        // Sends a lock operation as an update with no data or metadata and no time updates.
        return updateObjectInternal(cos, objectInfo, null, cred, 0, 0, null, null, null, null,
                null, kpData, false, lockOperationInfo);
    }

    /**
     * Return a list of lock indices of the object.
     *
     */
    public List<ObjectRecords.LockIndex> getObjectLockIndices(ObjectInfo objectInfo, KeypoolData kpData,
                                            Credential cred, String versionId) throws ObjectControllerException {
        // Queries lock indices over offset 0 to Long.MAX_VALUE, covering the whole object, and
        // returns those of the first range.
        _log.debug("getDataIndices key {} version {}", objectInfo.getId(), versionId);

        // Populate data indices
        Set<String> emptyKeySet = new TreeSet<>();
        List<ObjectRecords.DataRange> dataRangeList = new ArrayList<>();
        dataRangeList.add(ObjectRecordsHandler.constructDataRange(0, -1L));

        // Populate lock indices
        List<ObjectRecords.DataRange> lockRangeList = new ArrayList<>();
        lockRangeList.add(ObjectRecordsHandler.constructDataRange(0, Long.MAX_VALUE));

        DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName,
                objectInfo.getKeyName(),objectInfo.getObjectOwnerZone());


        DirectoryRecords.ObjectQueryRequest req = DirectoryRecordsHandler.constructObjectQueryRequest(objectInfo.getId(),
                DirectoryRecordsHandler.constructObjectId(objectInfo.getId(), versionId, objectInfo.getKeyName()),
                false, emptyKeySet, false, emptyKeySet,
                false, emptyKeySet, false, dataRangeList, true, lockRangeList,
                cred, objectInfo.getFileAccessMode(),
                objectInfo.getPrevFileAccessMode(),
                objectInfo.getFileAccessStartVersion(),
                objectInfo.getFileAccessEndVersion(), objectParams, false);

        // Get directory id
        URI directoryId = client.getDirectoryId(objectInfo.getCoS(), objectInfo.getId());

        DirectoryRecords.ObjectQueryResponse resp = client.queryObject(req, directoryId, objectInfo.getCoS(),
                objectInfo.getObjectOwnerZone());
        DirectoryRecords.ObjectQueryEntry entry = getObjectQueryEntry(resp, objectInfo.getId(), versionId);

        DirectoryRecords.ObjectLockIndicesResult lockIndicesResult = entry.getLockIndicesResult();

        DirectoryRecords.ObjectLockIndicesForRange indicesForRange = lockIndicesResult.getLockIndicesForRangeList().get(0);

        return indicesForRange.getLockIndicesList();
    }

    /**
     * Maps lock type and operation enums to record values; any other value throws
     * IllegalArgumentException.
     */
    private static ObjectRecords.LockIndex constructLockIndex(LockTypes.LockOperationInfo lockOperationInfo) {

        LockInfoRecord.LockType lockType;
        switch (lockOperationInfo.getLockType()) {
            case SHARED:
                lockType = LockInfoRecord.LockType.Shared;
                break;
            case EXCLUSIVE:
                lockType = LockInfoRecord.LockType.Exclusive;
                break;
            default:
                throw new IllegalArgumentException("Invalid lock type: " + lockOperationInfo.getLockType() + "in " +
                        "lockOperationInfo: " + lockOperationInfo);
        }

        LockInfoRecord.LockOperationType lockOperationType;
        switch (lockOperationInfo.getLockOperationType()) {
            case LOCK:
                lockOperationType = LockInfoRecord.LockOperationType.Lock;
                break;
            case UNLOCK:
                lockOperationType = LockInfoRecord.LockOperationType.Unlock;
                break;
            case CANCEL:
                lockOperationType = LockInfoRecord.LockOperationType.Cancel;
                break;
            case TEST:
                lockOperationType = LockInfoRecord.LockOperationType.Test;
                break;
            default:
                throw new IllegalArgumentException("Invalid lock operation: " + lockOperationInfo.getLockType() + "in" +
                        " lockOperationInfo: " + lockOperationInfo);
        }

        return ObjectRecordsHandler.constructLockIndex(lockOperationInfo.getOffset(), lockOperationInfo.getLength(),
                lockOperationInfo.getOwnerInfo()._owner, lockOperationInfo.getOwnerInfo()._ownerPrefix,
                lockType, lockOperationType, lockOperationInfo.isBlocking());
    }
}
