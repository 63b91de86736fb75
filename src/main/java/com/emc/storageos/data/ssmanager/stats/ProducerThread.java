package com.emc.storageos.data.ssmanager.stats;

import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Scans the SSTable's free-block records in batches and hands them to the events handler. _token
 * and _lastFullCycleTime persist between calls, so a later run resumes where the previous one
 * stopped.
 */
public class ProducerThread implements Callable<Object> {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ProducerThread.class);

    public interface ProducerEventsHandler {
        /**
         * Adds a bunch of free blocks to the queue.
         * NOTE: it may block if the queue is full.
         *
         * @param freeBlocks collection of blocks to add
         */
        void putFreeBlocks(Collection<BlockInfo> freeBlocks);

        /**
         * Deletes all blocks marks as deleted in the queue.
         *
         * @return number of blocks deleted
         */
        long deleteBlocks();

        /**
         * Run when producer is done.
         *
         * @param isFullCycle true if producer wrapped around to the same state of the queue as was before is started.
         * @param error       any error encountered during the run of the producer. null if all is good.
         */
        void producerComplete(boolean isFullCycle, Throwable error);

        /**
         * Check if producer should keep going or queue is full.
         */
        boolean needMore();

        /**
         * Tells the producer whether the queue has already completed a full cycle. The producer
         * uses this to skip scanning during the wait period.
         */
        boolean isProducerFullCycle();
    }

    private final ProducerEventsHandler _eventsHandler;
    private final SSTable _ssTable;
    private final String _ssId;
    private final String _pdId;
    private final int _batchSize;
    private IndexKey _token;
    private long _periodAfterFullCycle;
    private long _lastFullCycleTime;

    public ProducerThread(ProducerEventsHandler eventsHandler, SSTable ssTable, String ssId, String pdId, int batchSize, long periodAfterFullCycle) {
        _eventsHandler = eventsHandler;
        _ssTable = ssTable;
        _ssId = ssId;
        _pdId = pdId;
        _batchSize = batchSize;
        _periodAfterFullCycle = periodAfterFullCycle;
    }

    @Override
    public Object call() throws Exception {
        try {
            boolean fullCycle = produceCycle();
            _eventsHandler.producerComplete(fullCycle, null);
        } catch (Throwable ex) {
            _eventsHandler.producerComplete(false, ex);
        }
        return null;
    }

    private boolean produceCycle() throws IOException, ObjectControllerException {
        _log.info("Producer thread started for SS {}, partition {}, DT {}", _ssId, _pdId, _ssTable.getDirectoryTable().getDirectoryId());
        // A run that starts at the table's beginning covers everything in one pass. A run that
        // starts mid-table must reach the end twice, so the part before the starting token is also
        // scanned.
        boolean finalLap = (_token == null);
        URI directoryId = _ssTable.getDirectoryTable().getDirectoryId();
        while (_eventsHandler.needMore()) {
            // _lastFullCycleTime starts at 0, so before any full cycle this value is negative and
            // nothing is delayed. With a period of 60000 and the last full cycle 20000 ms ago,
            // 40000 ms remain.
            long remainingTime = _periodAfterFullCycle - (System.currentTimeMillis() - _lastFullCycleTime);
            if (_eventsHandler.isProducerFullCycle() && remainingTime > 0) {
                _eventsHandler.deleteBlocks();
                _log.info("A waiting time after full cycle has not expire SS {}, partition {}, DT {}. {} ms are remained", _ssId, _pdId, directoryId, remainingTime);
                // During the wait after a full cycle, only deletions run. The run still reports a
                // full cycle.
                return true;
            }
            do {
                DirectoryTableListResult listResult = _ssTable.getFreeBlocks(_ssId, _pdId, _token, _batchSize);
                if (!listResult.entryList.isEmpty()) {
                    List<BlockInfo> newFreeBlocks = new ArrayList<>(listResult.entryList.size());
                    for (Map.Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {
                        try {
                            SSTableKey key = (SSTableKey) entry.getKey();
                            // Records of other types are skipped without logging.
                            if (key.getSSTableRecordKey().getType() == SchemaKeyRecords.SSTableRecordKey.Type.FREE_BLOCK) {
                                SchemaKeyRecords.SSTableFreeBlockEntryKey freeBlockEntryKey = SchemaKeyRecords.SSTableFreeBlockEntryKey.parseFrom(key.getSSTableRecordKey().getSubKey());
                                SSTableRecord.BlockInfoValue value = SSTableRecord.BlockInfoValue.parseFrom(entry.getValue().serializeToByteString());
                                // Skip blocks whose freed time is in the future
                                if (freeBlockEntryKey.hasFreedTime() && (freeBlockEntryKey.getFreedTime() > System.currentTimeMillis())) {
                                    _log.info("Block freed time {} is in future. Skipping block SS {} PD {} BB {} offset {} size {}",
                                            freeBlockEntryKey.getFreedTime(), freeBlockEntryKey.getDeviceId(), freeBlockEntryKey.getPartitionId(),
                                            freeBlockEntryKey.getBlockBinId(), freeBlockEntryKey.getOffset(), value.getSize());
                                    // Skips only this entry; the rest of the batch is still
                                    // processed.
                                    continue;
                                }
                                // -1 here is logged but the block is still added. It is the same
                                // value used below when the key has no freed time.
                                if (freeBlockEntryKey.hasFreedTime() && (freeBlockEntryKey.getFreedTime() == -1L)) {
                                    _log.warn("On-disk key should never have -1 as freed time. Found this for SS {} PD {} BB {} offset {} size {}",
                                            freeBlockEntryKey.getDeviceId(), freeBlockEntryKey.getPartitionId(),
                                            freeBlockEntryKey.getBlockBinId(), freeBlockEntryKey.getOffset(), value.getSize());
                                }
                                List<BlockInfo.ChunkHistory> chunkHistoryList = getChunkHistory(value.getChunkHistoryList());
                                newFreeBlocks.add(
                                        new BlockInfo(freeBlockEntryKey.getBlockBinId(),
                                                freeBlockEntryKey.getOffset(),
                                                value.getSize(),
                                                freeBlockEntryKey.hasFreedTime() ? freeBlockEntryKey.getFreedTime() : -1L,
                                                chunkHistoryList)
                                );
                            }
                        } catch (InvalidProtocolBufferException ex) {
                            // A record that fails to parse is dropped alone and does not stop the
                            // batch.
                            _log.warn("Invalid value found", ex);
                        }
                    }
                    _log.info("Producer thread adds {} blocks for SS {}, partition {}", newFreeBlocks.size(), _ssId, _pdId);
                    // This may block while the handler's queue is full.
                    _eventsHandler.putFreeBlocks(newFreeBlocks);
                } else {
                    _log.info("Producer thread got empty list for SS {}, partition {}", _ssId, _pdId);
                }
                // A null token means the end of the table was reached, and the next read starts
                // from the beginning.
                _token = listResult.token;
                // If this is the last lap around
                if (_token == null) {
                    // If there is a final lap planned, we can proceed (or ignore the planned lap if we hit empty queue).
                    // If there is no planned lap, we have to continue to the next one (every queue iteration ends with a lap).
                    if (finalLap) {
                        _eventsHandler.deleteBlocks();
                        _lastFullCycleTime = System.currentTimeMillis();
                        _log.info("Producer thread finished with full cycle for SS {}, partition {}", _ssId, _pdId);
                        return true;
                    } else {
                        // Just a single final lap around, we can ignore it if there are no more free blocks in the queue.
                        finalLap = true;
                    }
                }
            } while (_eventsHandler.needMore());
            // Deletes marked blocks once the handler needs no more. The outer loop then ends
            // unless needMore becomes true again.
            _eventsHandler.deleteBlocks();
        }
        _log.info("Producer thread finished for SS {}, partition {}, DT {}", _ssId, _pdId, directoryId);
        return false;
    }

    /**
     * A null list gives an empty list. A new list is always returned.
     */
    private List<BlockInfo.ChunkHistory> getChunkHistory(List<SSTableRecord.ChunkHistoryInfo> chunkHistories) {
        List<BlockInfo.ChunkHistory> chunkHistoryList = new ArrayList<>();
        if (chunkHistories != null) {
            for (SSTableRecord.ChunkHistoryInfo chunkHistory : chunkHistories) {
                chunkHistoryList.add(new BlockInfo.ChunkHistory(chunkHistory.getChunkIdValue(), chunkHistory.getOffset()));
            }
        }
        return chunkHistoryList;
    }
}
