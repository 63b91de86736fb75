/*
 * Holds one MPU list key and its update metadata record, with one write path and two read paths
 * that share a cached result. syncWrite writes the data to the repository and builds the directory
 * update record and cross-reference parameters from the written segments. It then inserts the MPU
 * list entry and caches the combined record. Reads go through syncRead, or through initAsyncRead
 * followed by getAsyncReadResult; both end in basicRead, which fetches the directory entry unless
 * a constructor already parsed it and merges chunk data only once. setTargetZone cancels the task
 * and discards cached state when the zone changes. Public mutators lock the instance, record state
 * is guarded by _readLock, and the async task drops its result if the holder it captured was
 * replaced.
 */
package com.emc.storageos.data.object.impl.multiupload;

import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.ChunkClientReadContext;
import com.emc.storageos.data.object.client.WriterUtils;
import com.emc.storageos.data.object.common.SegmentLocationRecord;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.CallableTask;
import com.emc.storageos.data.object.impl.ObjectRecordUtil;
import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.data.object.impl.ObjectRecordsHandler;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.ThreadPoolConfig;
import com.emc.storageos.data.object.impl.bufferwriter.writedelegate.UpdateFileWriteDelegate;
import com.emc.storageos.data.object.impl.file.FileOperationsHelper;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.ObjectIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.AsyncOperationResult;
import com.emc.storageos.data.object.utils.CredHelper;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.RepoGcElapsedTimeChecker;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Holds the update metadata record of a key (e.g. an MPU list entry) and supports
 * writing it and reading it synchronously or asynchronously.
 * 
 */
public class SimpleUpdateObj {

    /**
     * Returned by AsyncReadTask.getOuterClass so the task can report which instance owns it.
     */
    protected final Object baseClass = this;
    protected final ObjectIndexKey key;
    /**
     * Holds either a ReadResult or a stored exception for waiters; resetResultStatus replaces it
     * with a fresh holder instead of clearing it.
     */
    private AsyncOperationResult<ReadResult> _readResult;
    /**
     * Null until initAsyncRead submits a task; cancelled by setTargetZone, forced syncRead and
     * deleteDirectoryKey.
     */
    private Future _asyncTaskFuture;
    private URI _cos;
    // combined update metadata all chunks of the key(e.g. MPUT Entry)
    private ObjectRecords.UpdateMetadataRecord _updateRecord = null;
    /**
     * True once basicRead has merged chunk data into _updateRecord; after that, basicRead returns
     * the same record without any directory or chunk reads.
     */
    private boolean _updateRecordMerged = false;

    /**
     * Guards _updateRecord, _updateRecordMerged and the swap of _readResult between the pool
     * thread and callers.
     */
    private final Object _readLock = new Object();

    /**
     * Used for the chunk manager client during syncWrite and for merging chunk data in basicRead.
     */
    protected ChunkClient chunkClient;

    /**
     * Only the first constructor sets this; the other two leave it null, and syncWrite passes it
     * on to the repository write.
     */
    protected RepoGcElapsedTimeChecker repoGcElapsedTimeChecker;

    /**
     * Passed to the directory getKV call; null until setTargetZone sets it.
     */
    private String targetZone = null;

    // time out for getting results from queue if it is saved there by the asyn thread..
    private static final long TIMEOUT_MILLIS = 120*1000L; // 120 seconds.

    /**
     * A read that waits on a running async task uses TIMEOUT_MILLIS, 120 * 1000 = 120000 ms, as
     * its wait.
     */
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(SimpleUpdateObj.class);

    /**
     * Wraps one update record; basicRead wraps the same _updateRecord instance each time.
     */
    public static class ReadResult {
        private ObjectRecords.UpdateMetadataRecord _updateMetadataRecord;

        public ReadResult(ObjectRecords.UpdateMetadataRecord umr) {
            _updateMetadataRecord = umr;
        }

        public ObjectRecords.UpdateMetadataRecord getUpdateMetadataRecord() {
            return _updateMetadataRecord;
        }
    }

    public SimpleUpdateObj(String keypoolFullName, String uploadId, SchemaKeyRecords.ObjectTableKey.ObjectTableKeyType keyType, URI cos, ChunkClient chunkClient,
            RepoGcElapsedTimeChecker repoGcElapsedTimeChecker) {
        // Only MPU_LIST is accepted; any other key type makes Preconditions throw
        // IllegalArgumentException before any field is set.
        Preconditions.checkArgument(keyType == SchemaKeyRecords.ObjectTableKey.ObjectTableKeyType.MPU_LIST);
        key  = ObjectIndexKey.getMPUListKey(keypoolFullName, uploadId);
        _readResult = new AsyncOperationResult<ReadResult>();
        _asyncTaskFuture = null;
        // _updateRecord stays null here, so the first basicRead fetches the entry from the
        // directory.
        _cos = cos;
        this.repoGcElapsedTimeChecker = repoGcElapsedTimeChecker;
        this.chunkClient = chunkClient;
    }

    public SimpleUpdateObj(DirectoryRecords.DirectoryKVEntry kvEntry, URI cos, ChunkClient chunkClient) throws IOException {
        key = ObjectIndexKey.create(kvEntry.getSchemaKey());
        _readResult = new AsyncOperationResult<ReadResult>();
        _asyncTaskFuture = null;
        _cos = cos;
        // Parsing here means basicRead skips the directory fetch; a malformed value throws during
        // construction.
        _updateRecord = ObjectRecords.UpdateMetadataRecord.parseFrom(kvEntry.getValue());
        this.chunkClient = chunkClient;
    }

    public SimpleUpdateObj(ObjectIndexKey key, IndexValue indexValue, URI cos, ChunkClient chunkClient) throws IOException {
        this.key = key;
        _readResult = new AsyncOperationResult<ReadResult>();
        _asyncTaskFuture = null;
        _cos = cos;
        // The index value is serialized back to bytes and parsed as an update record, with the
        // same effect as the directory-entry constructor.
        _updateRecord = ObjectRecords.UpdateMetadataRecord.parseFrom(indexValue.serializeToByteString());
        this.chunkClient = chunkClient;
    } 

    public synchronized void setTargetZone(String targetZone) {

        _log.debug("set target zone from {} to {} for key {}", this.targetZone, targetZone, key);

        // If target zone has been set or changed.
        if ((this.targetZone == null && targetZone != null) || (this.targetZone != null && !this.targetZone.equals(targetZone))) {

            // Only a real change gets here: null to "z1" and "z1" to null both count, while "z1"
            // to "z1" does not.
            this.targetZone = targetZone;

            // Results are reset only if a result is cached or a started task was not cancelled;
            // before any read, only the zone changes.
            if (_readResult.isResultAvailable() || (_asyncTaskFuture != null && !_asyncTaskFuture.isCancelled())) {
                _log.debug("Read has been triggered. Cancel any asynchronous task and reset result status for this instance. key: {}, target zone", key, targetZone);

                // Cancel any running asynchronous task and reset result status for this instance.
                while (_asyncTaskFuture != null && !_asyncTaskFuture.isDone()) {
                    // Once cancel returns, Future.isDone reports true, so this loop normally ends
                    // after one pass.
                    _asyncTaskFuture.cancel(true);
                }
                // The fresh holder makes a task that was already queued see a different holder
                // than it captured, so its result is dropped.
                resetResultStatus();
            }
        }
    }

    private void resetResultStatus() {
        // Taken so a reset cannot interleave with basicRead running in syncRead or in the async
        // task.
        synchronized (_readLock) {
            _readResult = new AsyncOperationResult<ReadResult>();
            _updateRecord = null;
            _updateRecordMerged = false;
        }
    }

    /**
     * Get the object index key for this object.
     * 
     * @return the object index key.
     */
    public ObjectIndexKey getKey() {
        return key;
    }

    /**
     * Get associated ECS end point.
     * 
     * @return the cos associated with MPUTEntry.
     */
    public URI getCos() {
        return _cos;
    }

    public void syncWrite(String keyName, URI cos, UpdateFileWriteDelegate writeDelegate, DirectoryClient directoryClient, WriterUtils writerUtils,
            String bucketId, String headType, Credential cred, TaskScheduler taskScheduler) throws IOException, ObjectAccessException,
            ObjectControllerException {
        try {
            // Writes the delegate's data to the repository and keeps the locations of the written
            // segments for the directory update record.
            List<SegmentLocationRecord.SegmentLocation> segmentLocations = FileOperationsHelper.repoWrite(writerUtils, cos, chunkClient.getCmClient(), writeDelegate,
                    repoGcElapsedTimeChecker, taskScheduler).getSegmentLocationList();
            ObjectRecords.UpdateMetadataRecord updateRecord = writeDelegate.updateGetDirectoryUpdateRecord(segmentLocations);
            
            // Cross-references come from the combined record's (object offset, segment location)
            // pairs, split into two lists with matching indexes: (0, A) and (4096, B) become [A,
            // B] and [0, 4096].
            List<Pair<Long, SegmentLocationRecord.SegmentLocation>> segmentsForCrossReference = ObjectRecordUtil.getSegmentLocations(writeDelegate.getCombinedUpdateRecord());
            List<SegmentLocationRecord.SegmentLocation> segmentLocationList = new ArrayList<SegmentLocationRecord.SegmentLocation>(segmentsForCrossReference.size());
            List<Long> objectOffsetList = new ArrayList<Long>(segmentsForCrossReference.size());
            for (Pair<Long, SegmentLocationRecord.SegmentLocation> segmentLocationPair : segmentsForCrossReference) {
                segmentLocationList.add(segmentLocationPair.getRight());
                objectOffsetList.add(segmentLocationPair.getLeft());
            }
            DirectoryRecords.CrossReferenceParams crossReferenceParams = DirectoryRecordsHandler.constructCrossReferenceParameters(segmentLocationList, objectOffsetList);
            
            DirectoryRecords.ObjectInsertMPUListEntryRequest.Builder request = DirectoryRecords.ObjectInsertMPUListEntryRequest.newBuilder();
            request.setBucketId(bucketId);
            request.setUploadId(key.getUploadId());
            request.setUpdateRecord(updateRecord);
            request.setBillableSize(writeDelegate.getBillableBytes());
            request.setKeyName(keyName);
            request.setCrossReferenceParameters(crossReferenceParams);
            // The head type is set on the request only when the caller supplied one.
            if( headType != null ) {
                request.setHeadType(headType);
            }
            request.setCred(CredHelper.toGPB(cred));

            // insert the MPU list entry into the directory (keypoolId is taken from key).
            directoryClient.insertMPUList(request.build(), key.getKeypoolId(), cos);

            // The combined record, not the directory update record, is what later reads return.
            ObjectRecords.UpdateMetadataRecord combinedRecord = writeDelegate.getCombinedUpdateRecord();
            _log.trace("CombinedUpdateRecord written: {}", ObjectRecordsHandler.printUpdateMetadataRecord(combinedRecord));

            // cache the combined record as the read result.
            _readResult.put(new ReadResult(combinedRecord));
            // A syncRead after a successful write finds this cached result and does no directory
            // read; _updateRecord stays untouched.
            _readResult.signal();
        } finally {
            // Runs whether or not the write succeeded, returning the delegate's encode buffers by
            // its id; writerUtils is dereferenced, so it must be non-null.
            if (writeDelegate != null && writerUtils.getEcEncodeBufferPoolManager() != null) {
                writerUtils.getEcEncodeBufferPoolManager().returnChunkTypeIIBuffers(writeDelegate.getId());
            }
        }
    }

    public synchronized ReadResult syncRead(DirectoryClient directoryClient) throws IOException, ObjectAccessException, ObjectControllerException {
        // A plain read may return the cached result or wait on a running async read.
        return syncRead(directoryClient, false);
    }

    public synchronized ReadResult syncRead(DirectoryClient directoryClient, boolean forceRefresh) throws IOException, ObjectAccessException, ObjectControllerException {
        // Order matters: a cached result comes first, then the wait on a task still running, and
        // only then a direct read.
        if (!forceRefresh) {
            if (_readResult.isResultAvailable()) {
                ReadResult readResult = _readResult.get(0);
                return readResult;
            }
            if (_asyncTaskFuture != null && !_asyncTaskFuture.isDone()) {
                ReadResult readResult = _readResult.get(TIMEOUT_MILLIS);
                return readResult;
            }
        } else {
            // A forced read cancels any running task but keeps the current holder; basicRead still
            // reuses _updateRecord if it was already merged.
            while (_asyncTaskFuture != null && !_asyncTaskFuture.isDone()) {
                _asyncTaskFuture.cancel(true);
            }
        }
        ReadResult readResult;
        // Under _readLock the direct read cannot overlap the async task or a reset, and the result
        // is published to the same holder that waiters use.
        synchronized (_readLock) {
            readResult = basicRead(directoryClient);
            _readResult.put(readResult);
            _readResult.signal();
        }
        return readResult;
    }


    /**
     * delete from directory table for the MPUT list entry associated with this MPUT.
     *
     * @throws ObjectAccessException
     * @throws IOException
     * @throws ObjectControllerException
     */
    public synchronized void deleteDirectoryKey(DirectoryClient directoryClient) throws ObjectControllerException, IOException, ObjectAccessException {
        // make sure no one is accessing the record at the same moment.
        if (_asyncTaskFuture != null && !_asyncTaskFuture.isDone()) {
            // The task is cancelled before the entry is removed so no async read runs against it;
            // the cached result itself is kept.
            _asyncTaskFuture.cancel(true);
        }
        // The remove request is built from the key's schema key, the same key basicRead uses for
        // getKV.
        DirectoryRecords.DirectoryRemoveKVRequest rmKvRequest = DirectoryRecordsHandler.constructRemoveKVRequest(key.getSchemaKey());
        directoryClient.removeKV(rmKvRequest, _cos, true);
    }

    public synchronized void initAsyncRead(DirectoryClient directoryClient, TaskScheduler taskScheduler) throws IOException, ObjectAccessException, ObjectControllerException {
        // Nothing is submitted if a result is already cached, for example after syncWrite.
        if (_readResult.isResultAvailable()) {
            return;
        }
        // At most one task is in flight: a new one is submitted only when none exists or the
        // previous one has finished.
        if (_asyncTaskFuture == null || _asyncTaskFuture.isDone() ) {
            _asyncTaskFuture = taskScheduler.submitParallelTask(ThreadPoolConfig.TaskType.READ, new SimpleUpdateObj.AsyncReadTask(directoryClient));
        }
    }

    /**
     * get asynchronous read results, waiting up to the given time.
     *
     * @param timeoutMillis
     * @return
     * @throws IOException
     * @throws ObjectAccessException
     * @throws ObjectControllerException
     */
    public ReadResult getAsyncReadResult(long timeoutMillis) throws IOException, ObjectAccessException, ObjectControllerException {
        // Not synchronized, so waiting here does not hold the instance lock that syncRead,
        // initAsyncRead and setTargetZone need; it waits on whichever holder is current at the
        // call.
        return _readResult.get(timeoutMillis);
    }

    /**
     * read the kv entry from the directory table if not cached and combine it with the chunk data.
     *
     * @param directoryClient
     * @return
     * @throws IOException
     * @throws ObjectAccessException
     * @throws ObjectControllerException
     */
    private ReadResult basicRead(DirectoryClient directoryClient) throws IOException, ObjectAccessException, ObjectControllerException {
        // Callers hold _readLock, since this reads and sets _updateRecord and _updateRecordMerged.
        _log.debug("basic read:{} from zone: {}", key, targetZone);
        if (!_updateRecordMerged) {
            if (null == _updateRecord) {
                // get directory record.
                // (keypoolId can be extracted from key)
                DirectoryRecords.DirectoryGetKVRequest getKVRequest = DirectoryRecordsHandler.constructGetKVRequest(key.getSchemaKey());
                DirectoryRecords.DirectoryGetKVResponse getKVResponse = directoryClient.getKV(getKVRequest, _cos, true, targetZone);
                // A missing directory entry is an internal error, not an empty result.
                if (!getKVResponse.hasEntry()) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "no kv entry for key:" + key.toString());
                }
                DirectoryRecords.DirectoryKVEntry kvEntry = getKVResponse.getEntry();

                _updateRecord = ObjectRecords.UpdateMetadataRecord.parseFrom(kvEntry.getValue());
                _log.debug("DirectoryUpdateRecord read: {}", ObjectRecordsHandler.printUpdateMetadataRecord(_updateRecord));
            }

            ChunkClientReadContext  readContext = new ChunkClientReadContext(_cos, 0);
            // Merges chunk data into the directory record; the merged record replaces
            // _updateRecord, so later calls skip both steps.
            _updateRecord = ObjectRecordUtil.getCombinedUpdateRecord(chunkClient, _updateRecord, readContext);
            _log.debug("CombinedUpdateRecord read: {}", ObjectRecordsHandler.printUpdateMetadataRecord(_updateRecord));
            _updateRecordMerged = true;
        }
        return new ReadResult(_updateRecord);
    }

    private class AsyncReadTask implements CallableTask<Object> {

        private DirectoryClient _directoryClient;

        // The result holder current when this task was created.
        private final AsyncOperationResult<ReadResult> _holder = _readResult;

        /**
         * The holder field is captured when the task is built, which is when initAsyncRead submits
         * it.
         */
        public AsyncReadTask(DirectoryClient directoryClient) {
            this._directoryClient = directoryClient;
        }

        /**
         * IOException and ObjectControllerException are stored as they are; any other exception is
         * wrapped as an internal ObjectControllerException, so waiters always receive either a
         * result or an exception.
         */
        @Override
        public Object call() throws Exception {
            // IOException and ObjectControllerException are stored as the result so waiters
            // receive them. Any other exception is stored as an internal ObjectControllerException.
            synchronized (_readLock) {
                // If setTargetZone replaced the holder after this task was created, the task exits
                // without reading so no result for the old zone is published.
                if (_readResult != _holder) {
                    return null;
                }
                try {
                    ReadResult readResult = basicRead(_directoryClient);
                    _readResult.put(readResult);
                } catch (IOException ioE) {
                    _log.error("async read exception, key:{}, e:{}", key.toString(), ioE.getMessage());
                    _readResult.put(ioE);
                } catch (ObjectControllerException controllerE) {
                    _log.error("async read exception, key:{}, e:{}", key.toString(), controllerE.getMessage());
                    _readResult.put(controllerE);
                } catch (Exception e) {
                    _log.error("async read exception, key:{}, e:{}", key.toString(), e.getMessage());
                    _readResult.put(new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "async read exception, key:" + key.toString() + ", e:" + e.getMessage()));
                }

                // Signalled on failure too, so a caller waiting in syncRead or getAsyncReadResult
                // wakes up.
                _readResult.signal();
            }
            return null;
        }

        /**
         * Identifies the task by the key's string plus the task class name.
         */
        public String getTaskKey() {
            return key.toString() + this.getClass().toString();
        }

		public long getTaskTimeout() {
			return 0;
		}

        /**
         * Gives the scheduler the owning SimpleUpdateObj instance.
         */
        public Object getOuterClass() { return baseClass; }
    }


}
