package com.emc.storageos.data.object.impl.file;

import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectDataIndicesForRange;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectDataIndicesResult;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectParams;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryResponse;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecords.DataIndex;
import com.emc.storageos.data.object.impl.ObjectRecords.DataRange;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.ThreadPoolConfig;
import com.emc.storageos.data.object.request.ObjectReadRequest;
import com.emc.storageos.data.object.utils.CredHelper;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The byte ranges of one read with the data indices that say where their bytes are, in read
 * order, handed from the queries of the object table to the output that streams the bytes. The
 * object table may answer a range in several pages: each page's indices cover the range up to the
 * page's continue token, and the next page is fetched in the background. A terminator item ends
 * the read; a failed one ends it with an error. At most maxItems items wait to be read.
 */
public class ByteRangeIndicesMap {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ByteRangeIndicesMap.class);

    /**
     * One part of the read: object bytes [offset, end) and the indices of the bytes it holds.
     * Bytes no index covers read as zeros.
     */
    public static class ByteRangeItem {
        public final long offset;
        public final long end;
        public final List<DataIndex> dataIndices;
        public final boolean terminator;
        public final boolean failed;

        ByteRangeItem(long offset, long end, List<DataIndex> dataIndices) {
            this.offset = offset;
            this.end = end;
            this.dataIndices = dataIndices;
            this.terminator = false;
            this.failed = false;
        }

        ByteRangeItem(boolean failed) {
            this.offset = 0;
            this.end = 0;
            this.dataIndices = Collections.emptyList();
            this.terminator = true;
            this.failed = failed;
        }
    }

    private final DirectoryClient _client;
    private final ObjectInfo _objectInfo;
    private final ObjectReadRequest _readReq;
    private final List<DataRange> _dataRanges;
    private final ObjectParams _objectParams;
    private final TaskScheduler _taskScheduler;
    private final boolean _checkLocal;
    private final BlockingQueue<ByteRangeItem> _items;

    private volatile DataRange _continueToken;
    private volatile boolean _stopped;

    public ByteRangeIndicesMap(DirectoryClient client, ObjectInfo objectInfo, ObjectReadRequest readReq, List<DataRange> dataRanges,
            ObjectDataIndicesResult firstResult, ObjectParams objectParams, int maxItems, TaskScheduler taskScheduler,
            boolean checkLocal) {
        _client = client;
        _objectInfo = objectInfo;
        _readReq = readReq;
        _dataRanges = dataRanges;
        _objectParams = objectParams;
        _taskScheduler = taskScheduler;
        _checkLocal = checkLocal;
        // room for the terminator besides the items
        _items = new LinkedBlockingQueue<>(Math.max(1, maxItems) + 1);
    }

    /**
     * Queues the ranges of a page; a range the page answers only in part ends at its continue
     * token.
     */
    public void populateByteRangeItems(ObjectDataIndicesResult result) {
        _continueToken = result.hasContinueToken() ? result.getContinueToken() : null;
        for (ObjectDataIndicesForRange forRange : result.getDataIndicesForRangeList()) {
            long offset = Math.max(0, forRange.getRange().getObjectOffset());
            long end = rangeEnd(forRange.getRange());
            if (_continueToken != null && _continueToken.getObjectOffset() > offset && _continueToken.getObjectOffset() < end) {
                end = _continueToken.getObjectOffset();
            }
            put(new ByteRangeItem(offset, end, forRange.getDataIndicesList()));
        }
    }

    /**
     * Fetches the next page from the continue token in the background, and the pages after it,
     * then ends the read.
     */
    public void submitTaskToGetMoreDataIndices() {
        _taskScheduler.submitParallelTask(ThreadPoolConfig.TaskType.READ, new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    while (!_stopped && _continueToken != null && _continueToken.getObjectOffset() > 0) {
                        populateByteRangeItems(queryFrom(_continueToken.getObjectOffset()));
                    }
                    addTerminatorByteRangeItem(false);
                } catch (Exception e) {
                    _log.error("read of {} failed to get more data indices", _objectInfo.getId(), e);
                    addTerminatorByteRangeItem(true);
                }
                return null;
            }
        });
    }

    public void addTerminatorByteRangeItem(boolean failed) {
        put(new ByteRangeItem(failed));
    }

    /**
     * Called by the reader when it ends: nothing more is queued, and the background fetch ends
     * after its current page instead of waiting for room that no one makes.
     */
    public void stop() {
        _stopped = true;
        _items.clear();
    }

    /**
     * The next item of the read, waiting for it at most timeoutMillis.
     */
    public ByteRangeItem take(long timeoutMillis) throws IOException {
        try {
            ByteRangeItem item = _items.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (item == null) {
                throw new IOException("timed out waiting for the data indices of " + _objectInfo.getId());
            }
            return item;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while reading " + _objectInfo.getId(), e);
        }
    }

    private void put(ByteRangeItem item) {
        if (_stopped) {
            return;
        }
        try {
            _items.put(item);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while queueing the data indices of " + _objectInfo.getId(), e);
        }
    }

    private long rangeEnd(DataRange range) {
        long offset = Math.max(0, range.getObjectOffset());
        return range.getObjectLength() < 0 ? Long.MAX_VALUE : offset + range.getObjectLength();
    }

    /**
     * The indices of the range of the read holding offset, from offset on, and of the ranges after it.
     */
    private ObjectDataIndicesResult queryFrom(long offset) throws ObjectControllerException {
        ObjectQueryRequest.Builder req = ObjectQueryRequest.newBuilder()
                .addObjectIds(_objectInfo.getId())
                .setGetDataIndices(true)
                .setIsReadRequest(true);
        boolean found = false;
        for (DataRange range : _dataRanges) {
            long start = Math.max(0, range.getObjectOffset());
            if (!found && (offset < start || offset >= rangeEnd(range))) {
                continue;
            }
            long from = found ? start : offset;
            found = true;
            long length = range.getObjectLength() < 0 ? -1 : rangeEnd(range) - from;
            req.addDataRanges(DataRange.newBuilder().setObjectOffset(from).setObjectLength(length));
        }
        DirectoryRecords.ObjectId.Builder id = DirectoryRecords.ObjectId.newBuilder().setObjectId(_objectInfo.getId());
        if (_readReq.getVersionId() != null) {
            id.setVersionId(_readReq.getVersionId());
        }
        req.addObjectVersionIds(id);
        if (_readReq.getCred() != null) {
            req.setCred(CredHelper.toGPB(_readReq.getCred()));
        }
        if (_objectInfo.getFileAccessMode() != null) {
            req.setFileAccessMode(_objectInfo.getFileAccessMode());
        }
        if (_objectInfo.getPrevFileAccessMode() != null) {
            req.setPrevFileAccessMode(_objectInfo.getPrevFileAccessMode());
        }
        if (_objectInfo.getFileAccessStartVersion() != null) {
            req.setFileAccessStartVersion(_objectInfo.getFileAccessStartVersion());
        }
        if (_objectInfo.getFileAccessEndVersion() != null) {
            req.setFileAccessEndVersion(_objectInfo.getFileAccessEndVersion());
        }
        if (_objectParams != null) {
            req.setObjectParams(_objectParams);
        }
        URI cos = _objectInfo.getCoS();
        ObjectQueryResponse resp = _client.queryObject(req.build(), _client.getDirectoryId(cos, _objectInfo.getId()), cos,
                _objectInfo.getObjectOwnerZone(), _checkLocal);
        if (resp.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS || resp.getEntriesCount() == 0) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "query of the data indices of %s failed with %s", _objectInfo.getId(), resp.getStatus());
        }
        ObjectQueryEntry entry = resp.getEntries(0);
        if (entry.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "query of the data indices of %s failed with %s", _objectInfo.getId(), entry.getStatus());
        }
        return entry.getDataIndicesResult();
    }
}
