/*
 * Keeps a per-partition cache of free storage blocks and hands them out to writers. A producer
 * task, submitted on demand, reads free blocks from the SS table into large and small sets ordered
 * by the block's own ordering, and into a third set ordered by location. That third set lets
 * adjacent free blocks be merged into bigger ones, with each merge stored back to the table.
 * Callers allocate a block, then confirm or cancel it; the remainder of a split block stays
 * pending until then. Consumed or merged blocks go to a deleted queue that the producer drains.
 * Threads that find no block wait on this object's monitor until a free, cancelled or produced
 * block wakes them.
 */
package com.emc.storageos.data.ssmanager.stats;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateChecker;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.statistics.PDCapacityStatistics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives producer callbacks (needMore, putFreeBlocks, deleteBlocks, producerComplete) and serves
 * allocation requests from other threads, so all shared state is held in atomics, concurrent sets
 * or volatiles.
 */
public class PartitionBlocksContainer implements ProducerThread.ProducerEventsHandler {
    private static final ViprLogger log = ViprLoggerFactory.getLogger(PartitionBlocksContainer.class);
    private static final ViprLogger blockLog = ViprLoggerFactory.getLogger("blockLifecycleLogger");

    private final ExecutorService _executorService;
    private final StatsProperties _statsProperties;
    private final ProducerThread _producer;
    private final SpaceCalcThread _calc;
    private final StateChecker _stateChecker;

    private final SSTable _ssTable;
    private final String _ssId;
    private final String _pdId;

    private final AtomicLong _partitionFreeSpace = new AtomicLong(0);
    private final AtomicLong _partitionAllocatedSpace = new AtomicLong(0);
    /**
     * Free blocks at or above the large-block threshold, iterated in BlockInfo's natural order by
     * allocation and by the trimming passes.
     */
    private final ConcurrentSkipListSet<BlockInfo> _largeFreeBlocks = new ConcurrentSkipListSet<>();
    private final AtomicLong _largeBlocksCount = new AtomicLong(0);
    /**
     * Number of threshold-sized pieces the cached large blocks could supply: a block of size 250
     * with threshold 100 adds 250 / 100 = 2 when cached, and the same 2 is taken off when it
     * enters the deleted queue.
     */
    private final AtomicLong _largeBlockAllocationsCount = new AtomicLong(0);
    /**
     * Large blocks found with both a free and a busy key in the table; they are subtracted from
     * the large count wherever cache sufficiency is judged.
     */
    private final AtomicLong _largeBlockFailed = new AtomicLong(0);
    private final ConcurrentSkipListSet<BlockInfo> _smallFreeBlocks = new ConcurrentSkipListSet<>();
    private final AtomicLong _smallBlocksCount = new AtomicLong(0);
    /**
     * Holds every cached free block, large or small, ordered by location, so that mergeBlocks can
     * walk neighbours on the same bin in offset order.
     */
    private final ConcurrentSkipListSet<BlockInfo> _allFreeBlocks = new ConcurrentSkipListSet<>(new Comparator<BlockInfo>() {
        @Override
        public int compare(BlockInfo o1, BlockInfo o2) {
            return o1.compareByLocation(o2);
        }
    });
    /**
     * Remainders of allocated blocks whose allocation is not yet confirmed or cancelled;
     * putFreeBlock skips these when the producer reports them again.
     */
    private final Set<BlockInfo> pendingBlocks = Collections.newSetFromMap(new ConcurrentHashMap<BlockInfo, Boolean>());
    /**
     * Blocks consumed by confirmed allocations, merges or trimming, waiting for deleteBlocks to
     * drop them from the cached sets.
     */
    private final Set<BlockInfo> deletedBlocks = Collections.newSetFromMap(new ConcurrentHashMap<BlockInfo, Boolean>());
    /**
     * Allocations handed out but not yet confirmed or cancelled; when it is zero and the producer
     * has done a full cycle, waiters stop waiting because no block can come back.
     */
    private final AtomicLong _allocatedBlocksCount = new AtomicLong(0);

    /**
     * Set while a producer task is submitted and cleared by producerComplete, so at most one
     * producer run is scheduled at a time.
     */
    private final AtomicBoolean _producerIsActive = new AtomicBoolean(false);
    private final AtomicReference<Throwable> _producerException = new AtomicReference<>();
    private volatile boolean _producerFullCycle = false;
    private volatile Future<?> _producerFuture;
    /**
     * Read from the FullMergeController just before each producer run and consulted by the
     * callbacks of that run.
     */
    private volatile boolean _fullMergeRequired;

    private volatile Future<?> _calcFuture;

    private volatile boolean _stopped = false;
    private final FullMergeController _fullMergeController;
    private PDCapacityStatistics _pdCapacityStatistics;

    /**
     * Decides, per partition, whether the next producer run must collect all free blocks and merge
     * them in one pass, and is told when that pass ends.
     */
    public interface FullMergeController {
        boolean isFullMergeRequired(String partitionId);

        void mergeComplete(String partitionId);
    }

    public PartitionBlocksContainer(final SSTable ssTable, final String ssId, final String pdId,
            final ExecutorService executorService, final StatsProperties statsProperties,
            final StateChecker stateChecker, final FullMergeController fullMergeController,
            PDCapacityStatistics pdCapacityStatistics) {
        _executorService = executorService;
        _statsProperties = statsProperties;
        _ssTable = ssTable;
        _ssId = ssId;
        _pdId = pdId;
        _stateChecker = stateChecker;
        _fullMergeController = fullMergeController;
        _pdCapacityStatistics = pdCapacityStatistics;
        _producer = new ProducerThread(this, ssTable, ssId, pdId, _statsProperties.getDTReadBatchSize(),
                _statsProperties.getPeriodAfterFullCycle());
        _calc = new SpaceCalcThread(this, ssTable, ssId, pdId, _statsProperties.getDTReadBatchSize(),
                _statsProperties.getFreeSpaceCalcThreadRestartTimeout());
    }

    /**
     * Takes ready-made producer and calc tasks instead of building them from the properties, so
     * other code can supply its own instances.
     */
    protected PartitionBlocksContainer(final SSTable ssTable, final String ssId, final String pdId,
            final ExecutorService executorService, final StatsProperties statsProperties,
            final StateChecker stateChecker, final FullMergeController fullMergeController,
            ProducerThread producer, SpaceCalcThread calc,
            PDCapacityStatistics pdCapacityStatistics) {
        _executorService = executorService;
        _statsProperties = statsProperties;
        _ssTable = ssTable;
        _ssId = ssId;
        _pdId = pdId;
        _stateChecker = stateChecker;
        _fullMergeController = fullMergeController;
        _producer = producer;
        _calc = calc;
        _pdCapacityStatistics = pdCapacityStatistics;
    }

    /**
     * Submits the free-space calculation task once and may start the producer right away if the
     * large cache is already below its minimum; a second call throws because _calcFuture is
     * already set.
     */
    public void start() {
        if (_calcFuture != null) {
            throw new IllegalStateException("Tried to start container second time, SS " + _ssId + ", partition " + _pdId);
        }
        log.info("Starting free space calculation thread, SS {}, partition {}", _ssId, _pdId);
        _calcFuture = _executorService.submit(_calc);
        scheduleRefreshIfNeeded();
    }

    /**
     * Sets _stopped first so needMore, shouldStartProducer and waitForFreeBlock refuse further
     * work, cancels both tasks, then wakes every waiting allocator so it sees the flag and
     * returns.
     */
    public void stop() {
        _stopped = true;
        _calc.stop();
        _calcFuture.cancel(true);
        _producerFuture.cancel(true);
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Returns true until the calc task has finished and the producer has also reported a full
     * cycle; after that the cache holds everything the table can offer.
     */
    public boolean canFindMoreBlocks() {
        if (_calcFuture == null || !_calcFuture.isDone()) {
            return true;
        }
        return !_producerFullCycle;
    }

    /**
     * Finds a block for moving data: tries small blocks freed before the age limit, then large
     * blocks, then both again with no age limit, and never waits. The large request covers
     * largeBlocksToRealloc whole thresholds, e.g. 3 × 100 = 300, and is only tried when that
     * product is positive.
     */
    public BlockInfo reallocateBlock(long requiredSize, long largeBlocksToRealloc) {
        BlockInfo block = null;
        // Blocks freed later than now minus the minimum free age are passed over on the first
        // attempts, so recently freed space is reused only as a last resort.
        long freeTimeLimit = System.currentTimeMillis() - _statsProperties.getFreeBlockMinAge();
        if (requiredSize < _statsProperties.getLargeBlockThreshold()) {
            log.info("Allocating small block for reallocation, free time limit {}, required size {}, available blocks {}, SS {}, partition {}",
                    requiredSize, freeTimeLimit, _smallBlocksCount, _ssId, _pdId);
            block = allocateBlock(_smallFreeBlocks, _smallBlocksCount, requiredSize, true, freeTimeLimit);
        }

        long sizeToRealloc = largeBlocksToRealloc * _statsProperties.getLargeBlockThreshold();
        if (block == null && sizeToRealloc > 0) {
            log.info("Allocating large block for reallocation, free time limit {}, required size {}, available blocks {}, possible large blocks allocations {}, SS {}, partition {}",
                    sizeToRealloc, freeTimeLimit, _largeBlocksCount, _largeBlockAllocationsCount, _ssId, _pdId);
            block = allocateBlock(_largeFreeBlocks, _largeBlocksCount, sizeToRealloc, false, freeTimeLimit);
        }

        if (block == null && requiredSize < _statsProperties.getLargeBlockThreshold()) {
            log.info("Allocating small block for reallocation, no free time limit, required size {}, available blocks {}, SS {}, partition {}",
                    requiredSize, _smallBlocksCount, _ssId, _pdId);
            // Using the current time as the limit accepts any block freed up to now.
            block = allocateBlock(_smallFreeBlocks, _smallBlocksCount, requiredSize, true, System.currentTimeMillis());
        }

        if (block == null && sizeToRealloc > 0) {
            log.info("Allocating large block for reallocation, no free time limit, required size {}, available blocks {}, possible large blocks allocations {}, SS {}, partition {}",
                    sizeToRealloc, _largeBlocksCount, _largeBlockAllocationsCount, _ssId, _pdId);
            // noLess is false only here, so BlockInfo.allocate receives the large-block threshold
            // as its second argument instead of 0.
            block = allocateBlock(_largeFreeBlocks, _largeBlocksCount, sizeToRealloc, false, System.currentTimeMillis());
        }

        if (block != null) {
            log.info("Allocated block for reallocation {}, required size {}, free space left {}, SS {}, partition {}",
                    block, requiredSize, getFreeSpace(), _ssId, _pdId);
            blockLog.info("Allocated block for reallocation {}, required size {}, free space left {}, SS {}, partition {}",
                    block, requiredSize, getFreeSpace(), _ssId, _pdId);
        } else {
            log.warn("No block found for reallocation, required size {}, large block to realloc {}, {}",
                    requiredSize, largeBlocksToRealloc, this);
            return null;
        }

        scheduleRefreshIfNeeded();
        return block;
    }

    /**
     * Same four-step search as reallocateBlock, but a large block may also serve a large request
     * and, when shouldWait is set, the loop sleeps on the monitor and retries until a block
     * appears or waiting is pointless. The returned block stays allocated until confirmAllocation
     * or cancelAllocation is called.
     */
    public BlockInfo allocateBlock(long size, boolean shouldWait) throws InterruptedException {
        if (shouldWait) {
            _pdCapacityStatistics.waitForBlockDuration.start();
        }

        BlockInfo block = null;
        long freeTimeLimit = System.currentTimeMillis() - _statsProperties.getFreeBlockMinAge();
        // Records whether the loop ever had to wait; it decides whether the wait timer is stopped
        // after a successful allocation.
        boolean ifWait = false;
        while (true) {
            if (size < _statsProperties.getLargeBlockThreshold()) {
                log.info("Allocating small block for size {}, free time limit {}, available blocks {}, SS {}, partition {}",
                        size, freeTimeLimit, _smallBlocksCount, _ssId, _pdId);
                block = allocateBlock(_smallFreeBlocks, _smallBlocksCount, size, true, freeTimeLimit);
            }

            if (block == null) {
                log.info("Allocating large block for size {}, free time limit {}, available blocks {}, possible large blocks allocations {}, SS {}, partition {}",
                        size, freeTimeLimit, _largeBlocksCount, _largeBlockAllocationsCount, _ssId, _pdId);
                block = allocateBlock(_largeFreeBlocks, _largeBlocksCount, size, true, freeTimeLimit);
            }

            if (block == null && size < _statsProperties.getLargeBlockThreshold()) {
                log.info("Allocating small block for size {}, no free time limit, available blocks {}, SS {}, partition {}",
                        size, freeTimeLimit, _smallBlocksCount, _ssId, _pdId);
                block = allocateBlock(_smallFreeBlocks, _smallBlocksCount, size, true, System.currentTimeMillis());
            }

            if (block == null) {
                log.info("Allocating large block for size {}, no free time limit, available blocks {}, possible large blocks allocations {}, SS {}, partition {}",
                        size, _largeBlocksCount, _largeBlockAllocationsCount, _ssId, _pdId);
                block = allocateBlock(_largeFreeBlocks, _largeBlocksCount, size, true, System.currentTimeMillis());
            }

            if (block != null) {
                break;
            }
            ifWait = true;
            // waitForFreeBlock returns true after a timed wait even if nothing arrived, so the
            // loop retries the whole search; it returns false when stopped or when no block can be
            // expected.
            if (!shouldWait || !waitForFreeBlock()) {
                log.warn("No block found for size {}, {}", size, this);
                scheduleRefreshIfNeeded();
                if (shouldWait) {
                    _pdCapacityStatistics.waitForBlockDuration.stop();
                }
                return null;
            }
        }

        // The part of the block left over after the allocation is marked pending so a producer
        // batch that sees it still free in the table does not cache it twice before the allocation
        // is confirmed.
        BlockInfo reminder = block.getReminder();
        if (reminder != null) {
            pendingBlocks.add(reminder);
        }
        log.info("Allocated block {} for size {}, free space left {}, SS {}, partition {}",
                block, size, getFreeSpace(), _ssId, _pdId);
        blockLog.info("Allocated block {} for size {}, free space left {}, SS {}, partition {}",
                block, size, getFreeSpace(), _ssId, _pdId);
        scheduleRefreshIfNeeded();
        if (ifWait) {
            _pdCapacityStatistics.waitForBlockDuration.stop();
        }
        return block;
    }

    /**
     * Finishes an allocation: records per-size statistics, counts the allocated size unless this
     * is a reallocation, caches the remainder as free, and sends the original block to the deleted
     * queue. Throws if the block is not marked allocated.
     */
    public void confirmAllocation(BlockInfo block, boolean reallocation) {
        if (!block.isAllocated()) {
            throw new IllegalArgumentException("Block was not allocated");
        }

        long size = block.getAllocatedSize();
        if (size < _statsProperties.getLargeBlockThreshold()) {
            _pdCapacityStatistics.smallBlocksAllocated.increment();
            _pdCapacityStatistics.ssStatistics.smallBlocksAllocated.increment();
            _pdCapacityStatistics.smallBlocksAllocatedSize.add(size);
            _pdCapacityStatistics.ssStatistics.smallBlocksAllocatedSize.add(size);
        } else {
            _pdCapacityStatistics.largeBlocksAllocated.increment();
            _pdCapacityStatistics.ssStatistics.largeBlocksAllocated.increment();
            _pdCapacityStatistics.largeBlocksAllocatedSize.add(size);
            _pdCapacityStatistics.ssStatistics.largeBlocksAllocatedSize.add(size);
        }


        // A reallocation moves data that is already counted as allocated, so only fresh
        // allocations add to the allocated space.
        if (!reallocation) {
            addAllocatedSpace(size);
        }
        BlockInfo reminder = block.getReminder();
        if (reminder != null) {
            // fromProducer is false, so the remainder is cached without the pending check, its
            // size is added to free space and waiting allocators are woken; only then is it taken
            // out of pendingBlocks.
            putFreeBlock(reminder, false);
            pendingBlocks.remove(reminder);
            log.info("Confirmed block allocation {}, added reminder {}, SS {}, partition {}",
                    block, reminder, _ssId, _pdId);
            blockLog.info("Confirmed block allocation {}, added reminder {}, SS {}, partition {}",
                    block, reminder, _ssId, _pdId);
        } else {
            log.info("Confirmed block allocation {}, no reminder to add, SS {}, partition {}",
                    block, _ssId, _pdId);
            blockLog.info("Confirmed block allocation {}, no reminder to add, SS {}, partition {}",
                    block, _ssId, _pdId);
        }

        // This allocation is no longer outstanding, which lets waitForFreeBlock give up once all
        // allocations are settled and the producer has finished a full cycle.
        _allocatedBlocksCount.decrementAndGet();

        removeBlock(block);

        scheduleRefreshIfNeeded();
    }

    /**
     * Undoes allocateBlock: releases the pending remainder, then deallocateBlock returns the whole
     * block to the free counts and wakes waiters.
     */
    public void cancelAllocation(BlockInfo block) {
        if (!block.isAllocated()) {
            throw new IllegalArgumentException("Block was not allocated");
        }
        BlockInfo reminder = block.getReminder();
        if (reminder != null) {
            pendingBlocks.remove(reminder);
        }
        deallocateBlock(block);
        log.info("Cancelled block allocation {}, free space {}, SS {}, partition {}",
                block, getFreeSpace(), _ssId, _pdId);
        blockLog.info("Cancelled block allocation {}, free space {}, SS {}, partition {}",
                block, getFreeSpace(), _ssId, _pdId);
        scheduleRefreshIfNeeded();
    }

    /**
     * An allocated block counts its allocated size as allocated space and only its remainder as
     * free; addFreeBlock ignores a null remainder.
     */
    public void addNewBlock(BlockInfo block) {
        if (block.isAllocated()) {
            addAllocatedSpace(block.getAllocatedSize());
            addFreeBlock(block.getReminder());
        } else {
            addFreeBlock(block);
        }
    }

    /**
     * Add new free block.
     */
    public void addFreeBlock(BlockInfo block) {
        // Only free space and statistics are updated here; the block enters the cached sets only
        // when the producer later reads it from the table.
        if (block == null) {
            return;
        }
        if (block.isAllocated()) {
            throw new IllegalArgumentException("Tried to add allocated block");
        }
        // Blocks below the small threshold are left out of the freed statistics but still add to
        // the free space.
        if (block._size >= _statsProperties.getLargeBlockThreshold()) {
            _pdCapacityStatistics.largeBlocksFreed.increment();
            _pdCapacityStatistics.ssStatistics.largeBlocksFreed.increment();
            _pdCapacityStatistics.largeBlocksFreedSize.add(block._size);
            _pdCapacityStatistics.ssStatistics.largeBlocksFreedSize.add(block._size);
        } else if (block._size >= _statsProperties.getSmallBlockThreshold()) {
            _pdCapacityStatistics.smallBlocksFreed.increment();
            _pdCapacityStatistics.ssStatistics.smallBlocksFreed.increment();
            _pdCapacityStatistics.smallBlocksFreedSize.add(block._size);
            _pdCapacityStatistics.ssStatistics.smallBlocksFreedSize.add(block._size);
        }
        addFreeSpace(block._size);
        log.info("Acknowledged about new free block {}, just updated free space {}, SS {}, partition {}",
                block, getFreeSpace(), _ssId, _pdId);
        blockLog.info("Acknowledged about new free block {}, just updated free space {}, SS {}, partition {}",
                block, getFreeSpace(), _ssId, _pdId);
        scheduleRefreshIfNeeded();
    }

    /**
     * Each change to free or allocated space is mirrored into the capacity statistics so both
     * totals move together.
     */
    long addFreeSpace(long size) {
        _pdCapacityStatistics.addFreeSpace(size);
        return _partitionFreeSpace.addAndGet(size);
    }

    long subtractFreeSpace(long size) {
        _pdCapacityStatistics.addFreeSpace(-size);
        return _partitionFreeSpace.addAndGet(-size);
    }

    public long getPossibleAllocationsCount() {
        return _largeBlockAllocationsCount.get();
    }

    long addAllocatedSpace(long size) {
        _pdCapacityStatistics.addAllocatedSpace(size);
        return _partitionAllocatedSpace.addAndGet(size);
    }

    long subtractAllocatedSpace(long size) {
        _pdCapacityStatistics.addAllocatedSpace(-size);
        return _partitionAllocatedSpace.addAndGet(-size);
    }

    public long getFreeSpace() {
        return _partitionFreeSpace.get();
    }

    public long getTotalSpace() {
        return _partitionFreeSpace.get() + _partitionAllocatedSpace.get();
    }

    public long getLargeBlocksCount() {
        return _largeBlocksCount.get();
    }

    public long getSmallBlocksCount() {
        return _smallBlocksCount.get();
    }

    /**
     * Walks the set in its iteration order and takes the first block on an up bin that
     * BlockInfo.allocate accepts. It stops with null as soon as it meets a block on an up bin
     * freed after freeTimeLimit instead of checking later ones, and skips blocks on bins that are
     * down. The count check avoids iterating when no block is available.
     */
    private BlockInfo allocateBlock(Set<BlockInfo> blocks, AtomicLong count, long size, boolean noLess,
            long freeTimeLimit) {
        if (count.get() <= 0) {
            return null;
        }
        for (BlockInfo block : blocks) {
            if (_stateChecker.isBlockBinUp(_pdId, block._bnId)) {
                if (block._freeTime > freeTimeLimit) {
                    return null;
                }
                if (block.allocate(size, noLess ? 0 : _statsProperties.getLargeBlockThreshold())) {
                    count.decrementAndGet();
                    _allocatedBlocksCount.incrementAndGet();
                    // The block's _size is taken off free space here and added back by
                    // deallocateBlock on cancel.
                    subtractFreeSpace(block._size);
                    return block;
                }
            } else {
                log.info("BlockBin {} is down, skipping block {}, SS {}, partition {}", block._bnId, block, _ssId,
                        _pdId);
                blockLog.info("BlockBin {} is down, skipping block {}, SS {}, partition {}", block._bnId, block, _ssId,
                        _pdId);
            }
        }
        log.warn("Could not find unallocated block with size {}, available blocks {}, SS {}, partition {}", size,
                count, _ssId, _pdId);
        return null;
    }

    @Override
    public boolean needMore() {
        // Once stopped, the producer is told to stop reading blocks.
        if (_stopped) {
            log.warn("Don't need more blocks, the container is stopped, SS {}, partition {}", _ssId, _pdId);
            return false;
        }
        // Blocks with conflicting keys do not count toward the desired cache size; during a full
        // merge the producer keeps reading regardless, so every free block can take part in the
        // merge.
        if (_largeBlocksCount.get() - _largeBlockFailed.get() >= _statsProperties.getDesiredCachedLargeBlocksCount()
                && !_fullMergeRequired) {
            log.warn("Don't need more blocks, large blocks count {}, SS {}, partition {}", _largeBlocksCount.get(),
                    _ssId,
                    _pdId);
            return false;
        }
        return true;
    }

    @Override
    public void putFreeBlocks(Collection<BlockInfo> blocks) {
        for (BlockInfo block : blocks) {
            putFreeBlock(block, true);
        }
        if (!_fullMergeRequired) {
            mergeBlocks();
        }
    }

    @Override
    public long deleteBlocks() {
        log.warn("Starting blocks deletion, SS {}, partition {}", _ssId, _pdId);
        long deletedCount = 0;
        while (!deletedBlocks.isEmpty()) {
            Iterator<BlockInfo> iter = deletedBlocks.iterator();
            while (iter.hasNext()) {
                BlockInfo block = iter.next();
                if (deleteBlock(block)) {
                    deletedCount++;
                }
                iter.remove();
            }
        }
        log.warn("Blocks deletion complete, deleted blocks: {}, SS {}, partition {}",
                deletedCount, _ssId, _pdId);
        return deletedCount;
    }

    @Override
    public void producerComplete(boolean fullCycle, Throwable ex) {
        _producerFullCycle = fullCycle;
        _pdCapacityStatistics.producerThreadFullCycle.set(String.valueOf(fullCycle));
        if (ex != null) {
            _producerException.compareAndSet(null, ex);
            log.warn("Producer failed for SS {}, partition {}", new Object[] { _ssId, _pdId, ex });
        } else {
            log.info("Producer finished {}for SS {}, partition {}", fullCycle ? "with full cycle " : "", _ssId, _pdId);
        }
        if (_fullMergeRequired) {
            log.info("Producer initiates full merge. All found blocks count {}, SS {}, partition {}",
                    _allFreeBlocks.size(), _ssId, _pdId);
            mergeBlocks();
            dropRedundantBlocks();
            _fullMergeController.mergeComplete(_pdId);
        }
        if (!_producerIsActive.compareAndSet(true, false)) {
            log.error("Invalid state of producer thread");
        }
        synchronized (this) {
            notifyAll();
        }
    }

    private void putToDeletedQueue(BlockInfo blockInfo) {
        // Reverses the possible-allocations credit given in putFreeBlock, e.g. 250 / 100 = 2 for
        // threshold 100.
        if (blockInfo._size >= _statsProperties.getLargeBlockThreshold()) {
            _largeBlockAllocationsCount.addAndGet(-blockInfo._size / _statsProperties.getLargeBlockThreshold());
        }
        deletedBlocks.add(blockInfo);
    }

    public void removeBlock(BlockInfo blockInfo) {
        putToDeletedQueue(blockInfo);
        scheduleRefreshIfNeeded();
    }

    /**
     * Three passes after a full merge: drop the largest large blocks, from the end of the set's
     * order, until the usable large count is at most the desired count; drop all small blocks
     * below the small threshold; then drop from the end of the small set until its count is at
     * most the desired cached large blocks count. lockBlock first marks each block allocated and
     * lowers its count, so an allocator cannot take a block that is being dropped.
     */
    private void dropRedundantBlocks() {
        for (BlockInfo blockInfo : _largeFreeBlocks.descendingSet()) {
            if (_largeBlocksCount.get() - _largeBlockFailed.get() <= _statsProperties.getDesiredCachedLargeBlocksCount()) {
                break;
            }
            if (lockBlock(blockInfo)) {
                putToDeletedQueue(blockInfo);
            }
        }

        for (BlockInfo blockInfo : _smallFreeBlocks) {
            if (blockInfo._size < _statsProperties.getSmallBlockThreshold() && lockBlock(blockInfo)) {
                putToDeletedQueue(blockInfo);
            }
        }

        for (BlockInfo blockInfo : _smallFreeBlocks.descendingSet()) {
            if (_smallBlocksCount.get() <= _statsProperties.getDesiredCachedLargeBlocksCount()) {
                break;
            }
            if (lockBlock(blockInfo)) {
                putToDeletedQueue(blockInfo);
            }
        }
    }

    /**
     * Locks a block by allocating one unit with a zero second argument, which keeps allocators
     * from taking it and lowers the matching size count; false means someone else already holds
     * it.
     */
    private boolean lockBlock(BlockInfo block) {
        if (block.allocate(1, 0)) {
            if (block._size >= _statsProperties.getLargeBlockThreshold()) {
                _largeBlocksCount.decrementAndGet();
            } else {
                _smallBlocksCount.decrementAndGet();
            }
            return true;
        }
        return false;
    }

    /**
     * Reverses lockBlock: clears the allocation and restores the size count.
     */
    private void unlockBlock(BlockInfo block) {
        block.deallocate();
        if (block._size >= _statsProperties.getLargeBlockThreshold()) {
            _largeBlocksCount.incrementAndGet();
        } else {
            _smallBlocksCount.incrementAndGet();
        }
    }

    /**
     * Walks the location-ordered set and builds runs of locked blocks that sit back to back on the
     * same bin. A neighbour joins the run while its offset lies less than one large threshold past
     * the run start, or if it is itself small; a large neighbour beyond that span starts a new
     * run. With threshold 100, blocks at 0, 40 and 80 of size 40 each merge into one block of size
     * 120 at offset 0. A block that cannot be locked ends the current run.
     */
    private void mergeBlocks() {
        if (_allFreeBlocks.size() < 2) {
            return;
        }

        Iterator<BlockInfo> iter = _allFreeBlocks.iterator();
        List<BlockInfo> blocksForMerge = new ArrayList<>();
        List<BlockInfo> mergeResults = new ArrayList<>();
        long largeThreshold = _statsProperties.getLargeBlockThreshold();

        while (iter.hasNext()) {
            BlockInfo block = iter.next();
            if (!lockBlock(block)) {
                merge(blocksForMerge, mergeResults);
                continue;
            }
            // Only the last block of the run is compared, since runs are built in location order.
            BlockInfo lastBlock = blocksForMerge.isEmpty() ? null : blocksForMerge.get(blocksForMerge.size() - 1);
            if (lastBlock != null) {
                log.debug("Checking if next block {} is a neighbor of block {}, SS {}, partition {}",
                        block, lastBlock, _ssId, _pdId);
                blockLog.debug("Checking if next block {} is a neighbor of block {}, SS {}, partition {}",
                        block, lastBlock, _ssId, _pdId);
                if (lastBlock._bnId.equals(block._bnId) && (lastBlock._offset + lastBlock._size) == block._offset) {
                    if (block._offset - blocksForMerge.get(0)._offset < largeThreshold) {
                        if (log.isDebugEnabled()) {
                            log.debug(
                                    "mergeBlocks: adding block with size:{} to merge list. current merge blocks size:{} < threshold:{}, items:{}",
                                    new Object[] { block._size, block._offset - blocksForMerge.get(0)._offset, largeThreshold,
                                            blocksForMerge.size() });
                            blockLog.debug(
                                    "mergeBlocks: adding block with size:{} to merge list. current merge blocks size:{} < threshold:{}, items:{}",
                                    new Object[] { block._size, block._offset - blocksForMerge.get(0)._offset, largeThreshold,
                                            blocksForMerge.size() });
                        }
                        blocksForMerge.add(block);
                    } else if (block._size < largeThreshold) {
                        if (log.isDebugEnabled()) {
                            log.info("mergeBlocks: adding block with size:{} to merge list. current merge blocks size:{} > threshold:{}, items:{}",
                                    new Object[] { block._size, block._offset - blocksForMerge.get(0)._offset, largeThreshold,
                                            blocksForMerge.size() });
                            blockLog.info(
                                    "mergeBlocks: adding block with size:{} to merge list. current merge blocks size:{} > threshold:{}, items:{}",
                                    new Object[] { block._size, block._offset - blocksForMerge.get(0)._offset, largeThreshold,
                                            blocksForMerge.size() });
                        }
                        blocksForMerge.add(block);
                    } else {

                        if (log.isDebugEnabled()) {
                            log.info("mergeBlocks: block with size:{} > large block threashold. not added to current merge blocks size:{} > threshold:{}, items:{}",
                                    new Object[] { block._size, block._offset - blocksForMerge.get(0)._offset, largeThreshold,
                                            blocksForMerge.size() });
                            blockLog.info(
                                    "mergeBlocks: block with size:{} > large block threashold. not added to current merge blocks size:{} > threshold:{}, items:{}",
                                    new Object[] { block._size, block._offset - blocksForMerge.get(0)._offset, largeThreshold,
                                            blocksForMerge.size() });
                        }
                        // The current run is flushed first and the large neighbour starts the next
                        // one.
                        merge(blocksForMerge, mergeResults);
                        blocksForMerge.add(block);

                    }
                    continue;
                }
            }
            // A block on another bin or with a gap before it closes the current run and starts a
            // new one.
            merge(blocksForMerge, mergeResults);
            blocksForMerge.add(block);
        }
        // Flushes the last run left when the iteration ends.
        merge(blocksForMerge, mergeResults);

        for (BlockInfo mergeResult : mergeResults) {
            // Merged blocks are cached with fromProducer true, so free space is not added again;
            // the merged area was already counted through its parts.
            putFreeBlock(mergeResult, true);
            if (mergeResult._size >= largeThreshold) {
                _pdCapacityStatistics.mergedResultLargeBlocksCount.increment();
            }
            _pdCapacityStatistics.mergeBlockResultSize.add(mergeResult._size);
        }

    }

    /**
     * Turns one run into a merged block: a run of one is simply unlocked, while longer runs are
     * checked against the table, written as a single block and their parts queued for deletion. On
     * any failure the parts are unlocked. The finally block empties the list so the caller can
     * start the next run in it.
     */
    private void merge(List<BlockInfo> blocks, List<BlockInfo> mergeResults) {
        if (blocks.isEmpty()) {
            return;
        }
        try {
            if (blocks.size() == 1) {
                unlockBlock(blocks.get(0));
                return;
            }

            BlockInfo first = blocks.get(0);
            BlockInfo last = blocks.get(blocks.size() - 1);
            // The merged block takes the latest free time of its parts, so it is not treated as
            // older than its most recently freed piece.
            long nearestFreeTime = first._freeTime;
            Iterator<BlockInfo> iter = blocks.iterator();
            try {
                while (iter.hasNext()) {
                    BlockInfo block = iter.next();
                    checkBlock(block, iter);
                    nearestFreeTime = Math.max(block._freeTime, nearestFreeTime);
                }
            } catch (ObjectControllerException | IOException e) {
                // A block failing the key check was already removed from the run by checkBlock, so
                // it stays locked and is never unlocked or handed out.
                for (BlockInfo block : blocks) {
                    unlockBlock(block);
                }
                return;
            }
            List<BlockInfo.ChunkHistory> chunkHistory = getChunkHistory(blocks);

            BlockInfo mergeResult;
            // Size spans from the first block's offset to the end of the last one, e.g. offset 0
            // to 80 + 40 gives 120.
            mergeResult = new BlockInfo(first._bnId, first._offset, last._offset + last._size - first._offset,
                    nearestFreeTime, chunkHistory);
            try {
                // The table returns the stored merge result, which replaces the locally built one.
                mergeResult = _ssTable.mergeFreeBlocks(blocks, mergeResult, _ssId, _pdId);
                log.info("Stored merge result {} to SS Table, number of blocks merged {}, SS {}, partition {}",
                        mergeResult, blocks.size(), _ssId, _pdId);
                mergeResults.add(mergeResult);
                for (BlockInfo block : blocks) {
                    // The parts stay locked until deleteBlocks drops them, so no allocator can
                    // take space now covered by the merged block.
                    putToDeletedQueue(block);
                }
                _pdCapacityStatistics.mergedBlocksCount.add(blocks.size());
            } catch (ObjectControllerException ex) {
                log.warn("Could not store merge result {} to SS Table, reverting back, SS {}, partition {}",
                        mergeResult, _ssId, _pdId, ex);
                for (BlockInfo block : blocks) {
                    unlockBlock(block);
                }
            }
        } finally {
            blocks.clear();
        }
    }

    /**
     * Checks one block against the table and removes it from the run through the iterator before
     * throwing. A block with no free key is queued for deletion and its size taken off free space.
     * A block that also has a busy key leaves the location set and, if large, is counted as
     * failed, but stays in its size set.
     */
    private void checkBlock(BlockInfo block, Iterator<BlockInfo> iter) throws IOException, ObjectControllerException {
        boolean hasFreeBlock = _ssTable.isFreeBlockUnsafe(_ssId, _pdId, block);
        boolean hasBusyBlock = _ssTable.isBusyBlockUnsafe(_ssId, _pdId, block);
        if (!hasFreeBlock) {
            removeBlock(block);
            iter.remove();
            subtractFreeSpace(block._size);
            log.error("WS-Critical: DT does not have free block key for block ({}), SS {}, partition {}",
                    block, _ssId, _pdId);
            blockLog.error("WS-Critical: DT does not have free block key for block ({}), SS {}, partition {}",
                    block, _ssId, _pdId);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "DT does not have free block key for " + block.toString() +
                            ", SS " + _ssId + ", partition " + _pdId);
        } else if (hasBusyBlock) {
            _allFreeBlocks.remove(block);
            if (block._size >= _statsProperties.getLargeBlockThreshold()) {
                _largeBlockFailed.incrementAndGet();
            }
            iter.remove();
            log.error(
                    "WS-Critical: DT has conflicting free and busy block keys for block({}). Total conflicting blocks found: {}, SS {}, partition {}",
                    block, _largeBlockFailed, _ssId, _pdId);
            blockLog.error(
                    "WS-Critical: DT has conflicting free and busy block keys for block({}). Total conflicting blocks found: {}, SS {}, partition {}",
                    block, _largeBlockFailed, _ssId, _pdId);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "DT has conflicting free and busy block key for " + block.toString() +
                            ", SS " + _ssId + ", partition " + _pdId);
        }
    }

    /**
     * Adds a free block to the matching cache set and to the location set. Large blocks are always
     * cached. Small blocks are cached during a full merge, or otherwise only when at least the
     * small threshold and while the small count is below the desired cached large blocks count. A
     * set's add returning false means the block was already cached, so counts are not raised
     * twice. Blocks from outside the producer also add free space and wake waiting allocators.
     */
    protected void putFreeBlock(BlockInfo block, boolean fromProducer) {
        // Remainders of unconfirmed allocations are still free in the table, so a producer batch
        // would otherwise cache them while they are in use.
        if (fromProducer && pendingBlocks.contains(block)) {
            log.info("Skipping pending free block {}, SS {}, partition {}", block, _ssId, _pdId);
            blockLog.info("Skipping pending free block {}, SS {}, partition {}", block, _ssId, _pdId);
            return;
        }

        if (block._size >= _statsProperties.getLargeBlockThreshold()) {
            if (_largeFreeBlocks.add(block)) {
                _allFreeBlocks.add(block);
                _largeBlocksCount.incrementAndGet();
                _largeBlockAllocationsCount.addAndGet(block._size / _statsProperties.getLargeBlockThreshold());
                log.info("Added large free block {}, available blocks {},  possible large blocks allocations {}, SS {}, partition {}",
                        block, _largeBlocksCount, _largeBlockAllocationsCount, _ssId, _pdId);
                blockLog.info("Added large free block {}, available blocks {},  possible large blocks allocations {}, SS {}, partition {}",
                        block, _largeBlocksCount, _largeBlockAllocationsCount, _ssId, _pdId);
            }
        } else if ((_fullMergeRequired || (block._size >= _statsProperties.getSmallBlockThreshold()
                && _smallBlocksCount.get() < _statsProperties.getDesiredCachedLargeBlocksCount()))) {
            if (_smallFreeBlocks.add(block)) {
                _allFreeBlocks.add(block);
                _smallBlocksCount.incrementAndGet();
                log.info("Added small free block {}, threshold {}, full merge {}, available blocks {}, SS {}, partition {}",
                        block, _statsProperties.getSmallBlockThreshold(), _fullMergeRequired, _smallBlocksCount, _ssId,
                        _pdId);
                blockLog.info("Added small free block {}, threshold {}, full merge {}, available blocks {}, SS {}, partition {}",
                        block, _statsProperties.getSmallBlockThreshold(), _fullMergeRequired, _smallBlocksCount, _ssId,
                        _pdId);
            }
        }

        if (!fromProducer) {
            addFreeSpace(block._size);
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Removes the block from the set its size selects and from the location set; the result
     * reflects only the size set.
     */
    public boolean deleteBlock(BlockInfo block) {
        boolean result;
        if (block._size >= _statsProperties.getLargeBlockThreshold()) {
            result = _largeFreeBlocks.remove(block);
            if (result) {
                log.info("Deleted large block {}, SS {}, partition {}", block, _ssId, _pdId);
                blockLog.info("Deleted large block {}, SS {}, partition {}", block, _ssId, _pdId);
            }
        } else {
            result = _smallFreeBlocks.remove(block);
            if (result) {
                log.info("Deleted small block {}, SS {}, partition {}", block, _ssId, _pdId);
                blockLog.info("Deleted small block {}, SS {}, partition {}", block, _ssId, _pdId);
            }
        }
        _allFreeBlocks.remove(block);
        return result;
    }

    /**
     * Returns a cancelled allocation to the cache: the block was never removed from its set, so
     * clearing the allocation, adding its size back to free space and restoring its size count
     * make it available again.
     */
    private void deallocateBlock(BlockInfo block) {
        block.deallocate();
        long space = addFreeSpace(block._size);
        _allocatedBlocksCount.decrementAndGet();

        if (block._size >= _statsProperties.getLargeBlockThreshold()) {
            _largeBlocksCount.incrementAndGet();
            log.info("Cancelled large block allocation {}, possible large blocks allocations {}, available large blocks {}, free space {}, SS {}, partition {}",
                    block, _largeBlockAllocationsCount.get(), _largeBlocksCount, space, _ssId, _pdId);
            blockLog.info("Cancelled large block allocation {}, possible large blocks allocations {}, available large blocks {}, free space {}, SS {}, partition {}",
                    block, _largeBlockAllocationsCount.get(), _largeBlocksCount, space, _ssId, _pdId);
        } else {
            _smallBlocksCount.incrementAndGet();
            log.info("Cancelled small block allocation {}, available small blocks {}, free space {}, SS {}, partition {}",
                    block, _smallBlocksCount, space, _ssId, _pdId);
            blockLog.info("Cancelled small block allocation {}, available small blocks {}, free space {}, SS {}, partition {}",
                    block, _smallBlocksCount, space, _ssId, _pdId);
        }

        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * A producer run is needed when usable large blocks fall below the minimum cache size, or when
     * the deleted queue has blocks for deleteBlocks to drain.
     */
    boolean shouldStartProducer() {
        if (_stopped) {
            return false;
        }
        if (_largeBlocksCount.get() - _largeBlockFailed.get() >= _statsProperties.getMinCachedLargeBlocksCount()) {
            log.info("Still have enough large blocks count {}, SS {}, partition {}", _largeBlocksCount.get(), _ssId, _pdId);
            if (deletedBlocks.isEmpty()) {
                log.info("No blocks to delete, SS {}, partition {}", _ssId, _pdId);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when a producer is running or was just submitted, false when none is needed;
     * the compare-and-set guarantees only one caller submits a run until producerComplete clears
     * the flag.
     */
    private boolean scheduleRefreshIfNeeded() {
        if (!shouldStartProducer()) {
            return false;
        }
        if (!_producerIsActive.compareAndSet(false, true)) {
            log.info("Producer thread is already active, SS {}, partition {}", _ssId, _pdId);
            return true;
        }
        // The flag is read before submission so all callbacks of this run see the same setting.
        _fullMergeRequired = _fullMergeController.isFullMergeRequired(_pdId);
        log.info("Scheduling producer for SS {}, partition {}, full merge {}", _ssId, _pdId, _fullMergeRequired);
        _producerFuture = _executorService.submit(_producer);
        return true;
    }

    /**
     * Waits at most the configured timeout on this object's monitor, which putFreeBlock,
     * deallocateBlock, producerComplete and stop notify. It refuses to wait when stopped, when no
     * allocation is outstanding and the producer has covered all blocks, or when no producer run
     * is needed.
     */
    private boolean waitForFreeBlock() throws InterruptedException {
        if (_stopped || (_allocatedBlocksCount.get() == 0 && _producerFullCycle)) {
            return false;
        }
        synchronized (this) {
            if (!scheduleRefreshIfNeeded()) {
                return false;
            }
            log.info("Waiting for free block, SS {}, partition {}", _ssId, _pdId);
            wait(_statsProperties.getBlockWaitTimeout());
            return true;
        }
    }

    /**
     * Clears the stored exception as it reads it, so each producer failure is rethrown once;
     * checked types keep their type and any other throwable is wrapped in an
     * IllegalStateException.
     */
    protected void checkProducerException() throws IOException, ObjectControllerException {
        Throwable ex = _producerException.getAndSet(null);
        if (ex != null) {
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            if (ex instanceof ObjectControllerException) {
                throw (ObjectControllerException) ex;
            }
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            throw new IllegalStateException(ex);
        }
    }

    public String getPartitionId() {
        return _pdId;
    }

    @Override
    public boolean isProducerFullCycle() {
        return _producerFullCycle;
    }

    @Override
    public String toString() {
        // Used in warnings when no block is found, so it shows the counters that explain why.
        return new StringBuilder()
                .append("PartitionBlocksContainer(ssId: ").append(_ssId)
                .append(", pdId: ").append(_pdId).append(")")
                .append(" free space: ").append(_partitionFreeSpace)
                .append(", large blocks ").append(_largeBlocksCount).append("(").append(_largeBlockFailed.get())
                .append(" failed), ")
                .append(", small blocks ").append(_smallBlocksCount)
                .toString();
    }

    /**
     * Collects the chunk histories of all given blocks. A block without chunk histories contributes a single entry
     * holding its own offset.
     *
     * @param blocks
     * a list of contiguous block entries that need to be merged
     * @return the combined list of chunk histories
     */
    private List<BlockInfo.ChunkHistory> getChunkHistory(List<BlockInfo> blocks) {
        List<BlockInfo.ChunkHistory> chunkOffsets = new ArrayList<BlockInfo.ChunkHistory>();
        for (BlockInfo blockInfo : blocks) {
            // if this block is not pointing to chunk start offset, then it just has an absolute offset
            if (blockInfo.getChunkHistories() != null) {
                chunkOffsets.addAll(blockInfo.getChunkHistories());
            } else {
                chunkOffsets.add(new BlockInfo.ChunkHistory(null, blockInfo._offset));
            }
        }

        return chunkOffsets;
    }

}
