/*
 * Totals the space of a storage server partition's busy and free blocks into a
 * PartitionBlocksContainer, first the allocated space and then the free space. The SSTable is read
 * page by page, with a token carrying each listing on from where the previous page stopped. A
 * Lister fetches one page, and a Processor sums the block sizes on that page and adds the sum to
 * the container at once. If a listing fails, everything added during that pass is subtracted
 * again, and the pass restarts from the first page after a pause. The pause and the retries
 * continue until stop() is called or the sleep is interrupted.
 */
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread for free/used space calculation on a partition table
 */
public class SpaceCalcThread implements Runnable {

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(SpaceCalcThread.class);

    private final PartitionBlocksContainer _container;
    private final SSTable _ssTable;
    private final String _ssId;
    private final String _pdId;
    private final int _batchSize;
    private final long _restartTimeout;

    /**
     * Volatile because stop() is called from another thread than the one running run(); it is only
     * checked between passes and before sleeping, never inside a pass.
     */
    private volatile boolean _notStopped =true;

    public SpaceCalcThread(final PartitionBlocksContainer container, final SSTable ssTable,
            final String ssId, final String pdId, final  int batchSize,
            final long restartTimeout) {
        _container = container;
        _ssTable = ssTable;
        _ssId = ssId;
        _pdId = pdId;
        _batchSize = batchSize;
        _restartTimeout = restartTimeout;
    }

    /**
     * Lists busy and free blocks from a partition table and adds their sizes to container used and free space.
     */
    @Override
    public void run() {
        try {
            // Busy blocks are always counted before free blocks; if the thread is stopped before
            // or during this call, the next listBlocks call skips its loop entirely and adds
            // nothing.
            listBlocks("Busy blocks lister", new BusyBlocksLister(), new BusyBlocksProcessor());
            listBlocks("Free blocks lister", new FreeBlocksLister(), new FreeBlocksProcessor());
        } catch (Exception ex) {
            // Covers exceptions that listBlocks does not catch, such as a key that is not an
            // SSTableKey, which ends both listings without rolling back space already added.
            _log.error("run() caught unexpected exception:", ex);
        } finally {
            _log.info("SpaceCalcThread thread exits, SS {}, partition {}", _ssId, _pdId);
        }
    }

    private interface Lister {
        DirectoryTableListResult list(final IndexKey tokenKey)
                throws IOException, ObjectControllerException;
    }

    /**
     * process adds to the container itself and returns the amount added, so the caller can pass
     * the running total to revert if a later page fails.
     */
    private interface Processor {
        // Returns processed entries total size
        long process(final DirectoryTableListResult listResult) throws InvalidProtocolBufferException;
        // Deducts space from the counter
        void revert(final long space);
    }

    private class BusyBlocksLister implements Lister {
        @Override
        public DirectoryTableListResult list(final IndexKey tokenKey)
                throws IOException, ObjectControllerException {
            _log.debug("Performing prefix search for ss {} partition {}", _ssId, _pdId);
            return _ssTable.getBusyBlocks(_ssId, _pdId, tokenKey, _batchSize);
        }
    }

    private class BusyBlocksProcessor implements Processor {
        @Override
        public long process(final DirectoryTableListResult listResult)
                throws InvalidProtocolBufferException {
            long batchSize = 0;
            for (final Map.Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {
                try {
                    final SSTableKey key = (SSTableKey) entry.getKey();
                    final SchemaKeyRecords.SSTableBusyBlockEntryKey busyBlockKey =
                            SchemaKeyRecords.SSTableBusyBlockEntryKey
                                    .parseFrom(key.getSSTableRecordKey().getSubKey());
                    final SSTableRecord.BlockInfoValue blockInfoValue =
                            SSTableRecord.BlockInfoValue
                                    .parseFrom(entry.getValue().serializeToByteString());
                    _log.debug("Found block: busy {} size {} DT {}",
                            busyBlockKey, blockInfoValue.getSize(), _ssTable.getDirectoryTable().getDirectoryId());
                    // Sizes are summed in a long, so a page of entries sized 10, 20 and 30
                    // contributes 60.
                    batchSize += blockInfoValue.getSize();
                } catch (InvalidProtocolBufferException ex) {
                    // A single undecodable entry is logged and skipped, so its size is left out
                    // and the rest of the page is still counted.
                    _log.error("Invalid value found for SS {}, partition {}", _ssId, _pdId, ex);
                }
            }
            _log.info("Busy blocks lister adds allocated space: {}, SS {}, partition {}", batchSize, _ssId, _pdId);
            // Space is added page by page rather than at the end, which is why a failure on a
            // later page needs the rollback in listBlocks.
            _container.addAllocatedSpace(batchSize);
            return batchSize;
        }

        @Override
        public void revert(final long space) {
            _container.subtractAllocatedSpace(space);
        }
    }

    private class FreeBlocksLister implements Lister {

        @Override
        public DirectoryTableListResult list(final IndexKey tokenKey)
                throws IOException, ObjectControllerException {
            _log.debug("Performing prefix search for ss {} partition {}", _ssId, _pdId);
            return _ssTable.getFreeBlocks(_ssId, _pdId, tokenKey, _batchSize);
        }
    }

    private class FreeBlocksProcessor implements Processor {
        @Override
        public long process(final DirectoryTableListResult listResult)
                throws InvalidProtocolBufferException {
            long batchSize = 0;
            for (final Map.Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {
                try {
                    final SSTableKey key = (SSTableKey) entry.getKey();
                    final SchemaKeyRecords.SSTableFreeBlockEntryKey freeBlockKey =
                            SchemaKeyRecords.SSTableFreeBlockEntryKey
                                    .parseFrom(key.getSSTableRecordKey().getSubKey());
                    final SSTableRecord.BlockInfoValue blockInfoValue =
                            SSTableRecord.BlockInfoValue
                                    .parseFrom(entry.getValue().serializeToByteString());
                    _log.debug("Found block: free {} size {} DT {}",
                            freeBlockKey, blockInfoValue.getSize(), _ssTable.getDirectoryTable().getDirectoryId());
                    batchSize += blockInfoValue.getSize();
                    // A freed time of -1 only produces a warning; the block's size has already
                    // been counted as free space.
                    if ((freeBlockKey.hasFreedTime()) && (freeBlockKey.getFreedTime() == -1L)){
                        _log.warn("On-disk key should never have -1 as freed time."
                                        + " Found this for SS {} PD {} BB {} offset {} size {}",
                                freeBlockKey.getDeviceId(), freeBlockKey.getPartitionId(),
                                freeBlockKey.getBlockBinId(), freeBlockKey.getOffset(), blockInfoValue.getSize());
                    }
                } catch (InvalidProtocolBufferException ex) {
                    _log.error("Invalid value found for SS {}, partition {}", _ssId, _pdId, ex);
                }
            }
            _log.info("Free blocks lister adds free space: {}, SS {}, partition {}",
                    batchSize, _ssId, _pdId);
            _container.addFreeSpace(batchSize);
            return batchSize;
        }

        @Override
        public void revert(final long space) {
            _container.subtractFreeSpace(space);
        }
    }

    private void listBlocks(final String logName, final Lister lister, final Processor processor) {
        while (_notStopped) {
            // Every pass, including a retry, starts with a null token, which lists from the first
            // page.
            IndexKey tokenKey = null;
            // A new counter is created for each pass, so a rollback removes only the space added
            // in the current attempt and not space from earlier successful passes.
            final AtomicLong rollbackCounter = new AtomicLong(0);

            try {
                while (true) {
                    final DirectoryTableListResult listResult = lister.list(tokenKey);
                    if (listResult.entryList.isEmpty()) {
                        // Nothing to process in this batch, listing goes on with the returned token
                    } else {
                        final long batchSize = processor.process(listResult);
                        // Example: pages that add 60 and then 40 leave the counter at 100; if the
                        // third list call throws, revert(100) removes both pages from the
                        // container.
                        rollbackCounter.addAndGet(batchSize);
                    }
                    // The token is read even for an empty page, because an empty page can still
                    // carry a token to the next one.
                    tokenKey = listResult.token;
                    // A null token is the only way a pass finishes normally, and the return skips
                    // the restart sleep.
                    if (tokenKey == null) {
                        _log.info(logName + " finished listing, SS {}, partition {}", _ssId, _pdId);
                        return;
                    }
                    // Reached only when a page was empty but a next token was returned, so the
                    // listing goes on.
                    if (listResult.entryList.isEmpty()) {
                        _log.info(logName + " got empty list, SS {}, partition {}", _ssId, _pdId);
                    }
                }
            } catch (IOException | ObjectControllerException ex) {
                _log.info(logName + " failed, rolling back all added space {}, SS {}, partition {}",
                        rollbackCounter, _ssId, _pdId, ex);
                processor.revert(rollbackCounter.get());
            }

            try {
                // Checked again so that a thread stopped during a failed pass exits right away
                // instead of sleeping first.
                if (_notStopped) {
                    _log.info(logName + " to be restarted in {} ms, SS {}, partition {}",
                            _restartTimeout, _ssId, _pdId);
                    Thread.sleep(_restartTimeout);
                }
            } catch (InterruptedException ex) {
                _log.warn(logName + " is interrupted, SS {}, partition {}", _ssId, _pdId);
                // An interrupt ends only this lister; run() then moves on to the next listBlocks
                // call.
                break;
            }
        }
        _log.info(logName + " is stopped, SS {}, partition {}", _ssId, _pdId);
    }

    /**
     * Signals the thread to stop. To wait for real stop use ExecutorService.
     */
    public void stop() {
        // Setting the flag does not interrupt a pass that is already running or a sleep that is in
        // progress; both run to their end before the loop sees the flag.
        _notStopped = false;
    }
}
