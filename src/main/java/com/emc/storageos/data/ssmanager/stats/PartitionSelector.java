package com.emc.storageos.data.ssmanager.stats;

import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateChecker;
import com.emc.storageos.data.ssmanager.statistics.PDStateStatistics;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class provides allocating and freeing blocks
 * across partitions for an SS entity (see BlockInfo)
 * <p/>
 * Starting periodically fetching of blocks is a responsibility of the caller.
 * (see {{start}} method)
 */
public class PartitionSelector {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(PartitionSelector.class);

    /**
     * Factory used to instantiate a {@link PartitionBlocksContainer} for a partition.
     */
    public interface PartitionBlocksContainerFactory {
        PartitionBlocksContainer create(String partitionId, PartitionBlocksContainer.FullMergeController fullMergeController, PDStateStatistics partitionStateStatistics);
    }

    private final String _ssId;
    private final PartitionBlocksContainerFactory _containerFactory;
    private final StateChecker _stateChecker;
    private final StatsProperties _statsProperties;
    private ConcurrentSkipListMap<String, PartitionBlocksContainer> _allPartitionContainers;
    private AtomicReference<String> _marker;
    /**
     * Allocates a block only from devices with at least {@link StatsProperties#getSelectorFreeSpaceWatermark()}
     * of free space.
     */
    private final ContainerAllocator watermarkAllocator;
    /**
     * Allocates a block from all devices that claim to have enough space.
     */
    private final ContainerAllocator sizeAllocator;
    /**
     * Allocate a block and block the thread until there's enough space.
     */
    private final ContainerAllocator waitAllocator;

    private PartitionBlocksContainer.FullMergeController _fullMergeController;

    /**
     * Controls when a partition has to do a full-merge and passes the full-merge turn
     * to the next partition.
     */
    private class FullMergeControllerImpl implements PartitionBlocksContainer.FullMergeController {
        private final AtomicReference<String> _mergeMarker = new AtomicReference<>();
        /**
         * Long.MIN_VALUE makes the first period check pass: MIN_VALUE plus a positive period, e.g.
         * 3600000, is still hugely negative, so the current time is never below it.
         */
        private long _lastMergeTimestamp = Long.MIN_VALUE;

        public boolean isFullMergeRequired(String partitionId) {
            // No partition gets a full-merge turn until the full-merge period has passed since the
            // last completed merge.
            if (System.currentTimeMillis() < _lastMergeTimestamp + _statsProperties.getFullMergePeriod()) {
                return false;
            }
            // The compare-and-set lets only one of several racing partitions claim the first turn;
            // the others then see its id and get false.
            if (_mergeMarker.get() == null) {
                _mergeMarker.compareAndSet(null, partitionId);
            }
            return partitionId.equals(_mergeMarker.get());
        }

        /**
         * A completion from a partition that does not hold the turn is ignored, so neither the
         * timestamp nor the turn changes.
         */
        public void mergeComplete(String partitionId) {
            if (partitionId.equals(_mergeMarker.get())) {
                _lastMergeTimestamp = System.currentTimeMillis();
                // The turn passes to the next partition id in sorted order and wraps from the last
                // id to the first.
                _mergeMarker.set(getNextMarker(_mergeMarker.get()));
            }
        }
    }

    /**
     * Creates new partition selector.
     * NOTE: it does not start all the producer threads.
     *
     * @param ssId              storage server for which we deal with
     * @param containerFactory  factory to create partition blocks containers
     * @param stateChecker      checks whether partition is UP
     * @param statsProperties   specifies the properties for partition selector
     */
    public PartitionSelector(String ssId,
                             PartitionBlocksContainerFactory containerFactory,
                             StateChecker stateChecker,
                             StatsProperties statsProperties) {
        _ssId = ssId;
        _containerFactory = containerFactory;
        _stateChecker = stateChecker;
        _statsProperties = statsProperties;
        _allPartitionContainers = new ConcurrentSkipListMap<>();

        // The three allocators get stricter to looser: above the watermark, then enough space for
        // the request, then waiting for space. The watermark check ignores the requested size.
        watermarkAllocator = new ContainerAllocator("Allocator(watermark " + _statsProperties.getSelectorFreeSpaceWatermark() + ')') {
            protected boolean check(PartitionBlocksContainer container, long goalSpace) {
                return container.getFreeSpace() >= _statsProperties.getSelectorFreeSpaceWatermark();
            }

            @Override
            public BlockInfo allocate(PartitionBlocksContainer container, long size) throws InterruptedException {
                return container.allocateBlock(size, false);
            }
        };

        // Accepts a partition only if its free space covers the requested size.
        sizeAllocator = new ContainerAllocator("Allocator(limit by size)") {
            protected boolean check(PartitionBlocksContainer container, long goalSpace) {
                return container.getFreeSpace() >= goalSpace;
            }

            @Override
            public BlockInfo allocate(PartitionBlocksContainer container, long size) throws InterruptedException {
                return container.allocateBlock(size, false);
            }
        };

        waitAllocator = new ContainerAllocator("Allocator(wait)") {
            @Override
            boolean check(PartitionBlocksContainer container, long goalSpace) {
                return true;
            }

            @Override
            public BlockInfo allocate(PartitionBlocksContainer container, long size) throws InterruptedException {
                // Passing true makes the container block until space exists. No other allocator
                // here waits.
                return container.allocateBlock(size, true);
            }
        };
    }

    /**
     * Starts the selector - clears all the partitions and resets the full-merge controller and the marker.
     */
    public void start() {
        _log.info("Starting partitions selector for SS {}", _ssId);
        _allPartitionContainers.clear();
        _fullMergeController = new FullMergeControllerImpl();
        _marker = new AtomicReference<>();
    }

    /**
     * Stops the producer threads for all partitions. This method should be called when the system is shutting down.
     */
    public void stop() {
        _log.info("Stopping partitions selector for SS {}", _ssId);
        for (PartitionBlocksContainer container : _allPartitionContainers.values()) {
            container.stop();
        }
    }

    /**
     * Checks if we can find more blocks on all partitions.
     *
     * @return true iff we can find more blocks for every partition
     */
    public boolean canFindMoreBlocks() {
        for (PartitionBlocksContainer container : _allPartitionContainers.values()) {
            if (!container.canFindMoreBlocks()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a new partition for further blocks store in this partition.
     *
     * @param partitionId          partition for further blocks storage
     * @param stateStatistics      the statistics for which partitions are stored
     */
    public void addPartition(String partitionId, PDStateStatistics stateStatistics) {
        if (_allPartitionContainers.containsKey(partitionId)) {
            _log.info("Partition {} already exists in selector for SS {}", partitionId, _ssId);
            return;
        }
        _log.info("Added new partition {} into selector for SS {}", partitionId, _ssId);
        PartitionBlocksContainer container = _containerFactory.create(partitionId,
                _fullMergeController,
                stateStatistics);
        _allPartitionContainers.put(partitionId, container);
        container.start();
    }

    /**
     * Removes partition from this selector.
     * Client has to ensure, that there are no pending writes to this partition.
     *
     * @param partitionId partition for removing
     */
    public void removePartition(String partitionId) {
        PartitionBlocksContainer container = _allPartitionContainers.get(partitionId);
        if (container == null) {
            _log.info("Partition {} is not present in selector for SS {}", partitionId, _ssId);
            return;
        }
        container.stop();
        _allPartitionContainers.remove(partitionId);
        _log.info("Removed partition {} from selector for SS {}", partitionId, _ssId);
    }

    /**
     * Allocates a block with specific size. If cannot allocate block in preferred partition (if set to
     * non-null value) in {@link StatsProperties#getSelectorFreeSpaceWatermark()}, we iterate through
     * all existing partitions and try to allocate a block.
     * <p/>
     * The iteration starts from the partition selected by moving the marker.
     *
     * @param size               size in bytes of the block
     * @param preferredPartition this parameter allows to specify the preferred partition
     *                           (for example a partition where the objects that relate to the current one resides)
     * @param partitionsToIgnore name of partitions
     * @return allocated block info
     * @throws InterruptedException propagates interrupt exception
     */
    public Pair<PartitionBlocksContainer, BlockInfo> allocateBlock(long size,
                                                                   String preferredPartition,
                                                                   List<String> partitionsToIgnore) throws InterruptedException {
        if (_allPartitionContainers.isEmpty()) {
            _log.info("No partitions were added, SS {}", _ssId);
            return null;
        }
        // We give preference to the partition on which other related object resides
        if (preferredPartition != null) {
            Pair<PartitionBlocksContainer, BlockInfo> blockForRequestedPartition = allocateBlockBySpace(
                    _statsProperties.getSelectorFreeSpaceWatermark(), preferredPartition, size, false);
            if (blockForRequestedPartition != null) {
                return blockForRequestedPartition;
            }
        }
        // Each call advances the shared marker, so successive allocations start their round on
        // different partitions.
        final String initialMarker = moveMarker();
        _log.info("Trying to allocate block on partition {} on Ss {} as selected by the marker",
                initialMarker, _ssId);

        //First try to allocate from partition that has capacity above the watermark
        Pair<PartitionBlocksContainer, BlockInfo> allocatedBlockPair = allocateBlockBySpace(
                initialMarker, watermarkAllocator,
                partitionsToIgnore, size);
        if (allocatedBlockPair != null) {
            return allocatedBlockPair;
        }

        // Try all partitions
        allocatedBlockPair = allocateBlockBySpace(
                initialMarker, watermarkAllocator,
                Collections.<String>emptyList(), size);
        if (allocatedBlockPair != null) {
            return allocatedBlockPair;
        }

        // Could not find a partition, try #2 strategy: just find any partition with large enough space

        // Try the original partitions set
        allocatedBlockPair = allocateBlockBySpace(
                initialMarker, sizeAllocator,
                partitionsToIgnore, size);
        if (allocatedBlockPair != null) {
            return allocatedBlockPair;
        }

        // Try all partitions
        allocatedBlockPair = allocateBlockBySpace(
                initialMarker, sizeAllocator,
                Collections.<String>emptyList(), size);
        if (allocatedBlockPair != null) {
            return allocatedBlockPair;
        }

        _log.warn("No partition found for allocating {}, number of partitions {}, SS {}",
                size, _allPartitionContainers.size(), _ssId);
        for (PartitionBlocksContainer c : _allPartitionContainers.values()) {
            _log.warn("{}", c);
        }

        return null;
    }

    /**
     * Uses reallocateBlock on the container rather than allocateBlock. A spaceLimit of zero or
     * less turns off the free-space check.
     */
    private class Reallocator extends ContainerAllocator {
        private final long spaceLimit;
        private final long largeBlocksReallocLimit;

        Reallocator(long spaceLimit, long largeBlocksReallocLimit, String description) {
            super("Reallocator(" + description + ')');
            this.spaceLimit = spaceLimit;
            this.largeBlocksReallocLimit = largeBlocksReallocLimit;
        }

        @Override
        boolean check(PartitionBlocksContainer container, long goalSpace) {
            return (spaceLimit <= 0) || container.getFreeSpace() >= spaceLimit;
        }

        @Override
        public BlockInfo allocate(PartitionBlocksContainer container, long size) throws InterruptedException {
            return container.reallocateBlock(size, largeBlocksReallocLimit);
        }
    }

    /**
     * Reallocates a block with bigger or equal than requiredSize and smaller than largeBlocksReallocLimit
     * from one of the devices having at least StatsProperties#getSelectorFreeSpaceWatermark free space.
     * <p/>
     * <b>This method DOES NOT wait - it is up to the caller to retry allocations.</b>
     *
     * @param requiredSize          required size of the block in bytes
     * @param largeBlocksReallocLimit specifies the maximum size in bytes for which the block to allocate
     * @return allocated block info
     */
    public Pair<PartitionBlocksContainer, BlockInfo> reallocateBlock(long requiredSize, long largeBlocksReallocLimit) {
        if (_allPartitionContainers.isEmpty()) {
            _log.info("No partitions were added, SS {}", _ssId);
            return null;
        }
        String initialMarker = moveMarker();

        try {
            // First, try to allocate above a watermark
            Pair<PartitionBlocksContainer, BlockInfo> blockForRequestedPartition = allocateBlockBySpace(
                    initialMarker, new Reallocator(_statsProperties.getSelectorFreeSpaceWatermark(),
                    largeBlocksReallocLimit, "threshold " + _statsProperties.getSelectorFreeSpaceWatermark()),
                    Collections.<String>emptyList(), requiredSize);
            if (blockForRequestedPartition != null) {
                return blockForRequestedPartition;
            }

            // Second, try to reclaim blocks from any partition
            blockForRequestedPartition = allocateBlockBySpace(
                    initialMarker, new Reallocator(0, largeBlocksReallocLimit, "no limit"),
                    Collections.<String>emptyList(), requiredSize);
            if (blockForRequestedPartition != null) {
                return blockForRequestedPartition;
            }
        } catch (InterruptedException ex) {
            // Interruption is rethrown unchecked, so callers of this method never see
            // InterruptedException.
            throw new IllegalStateException("Reallocation could not be interrupted", ex);
        }

        _log.warn("No partition found for reallocating {}, number of partitions {}, SS {}",
                requiredSize, _allPartitionContainers.size(), _ssId);
        return null;
    }

    /**
     * Adds a block to the proper partition. This method does not update the space counters -
     * the block is considered allocated.
     *
     * @param partitionId partition id on which the block was allocated
     * @param block       blockInfo added to partition
     */
    public void addNewBlock(String partitionId, BlockInfo block) {
        if (block == null) {
            return;
        }
        PartitionBlocksContainer container = _allPartitionContainers.get(partitionId);
        if (container == null) {
            return;
        }
        container.addNewBlock(block);
    }

    /**
     * Adds a block to the proper partition's free list. It also subtracts
     * the partition allocated space by the size of the block.
     *
     * @param partitionId partition for which a block has to be added to free list
     * @param block       block to add to free list
     */
    public void addFreeBlock(String partitionId, BlockInfo block) {
        PartitionBlocksContainer container = _allPartitionContainers.get(partitionId);
        if (container == null) {
            return;
        }
        container.addFreeBlock(block);
        container.subtractAllocatedSpace(block._size);
    }

    public StateChecker getStateChecker() {
        return _stateChecker;
    }

    /**
     * Returns the live map, not a copy. Changes made by callers change which partitions are
     * selected.
     */
    public ConcurrentSkipListMap<String, PartitionBlocksContainer> getAllPartitions() {
        return _allPartitionContainers;
    }

    /**
     * Returns (free, used). For example, partitions with 100 total and 40 free plus 200 total and
     * 50 free give free 90 and used 300 - 90 = 210.
     */
    public Pair<Long, Long> getTotalFreeAndUsedSpace() {
        long freeSpace = 0;
        long totalSpace = 0;
        for (PartitionBlocksContainer container : _allPartitionContainers.values()) {
            long freeSizeForPartition = container.getFreeSpace();
            long totalSizeForPartition = container.getTotalSpace();
            _log.debug("Partition {} has {} bytes of free space, {} bytes of total space",
                    container.getPartitionId(), freeSizeForPartition, totalSizeForPartition);
            freeSpace += freeSizeForPartition;
            totalSpace += totalSizeForPartition;
        }
        return new Pair<>(freeSpace, totalSpace - freeSpace);
    }

    public long getPossibleAllocationsCount() {
        long totalAllocationsCount = 0;
        for (PartitionBlocksContainer container: _allPartitionContainers.values()) {
            long count = container.getPossibleAllocationsCount();
            _log.debug("Partition {} can accept {} large block allocations", container.getPartitionId(),
                    count);
            totalAllocationsCount += count;
        }
        return totalAllocationsCount;
    }

    /**
     * Tries only the given partition. An unknown id or a partition that is not up gives null. The
     * free-space limit is checked before allocating.
     */
    private Pair<PartitionBlocksContainer, BlockInfo> allocateBlockBySpace(long freeSpaceLimit,
                                                                           String preferredPartition,
                                                                           long goalSpace, boolean shouldWait) throws InterruptedException {
        _log.info("freeSpaceLimit={} and size={} preferred partition={}", freeSpaceLimit, goalSpace, preferredPartition);

        if (shouldWait) _log.info("Selecting partitions with wait, SS {}, partitionId {}", _ssId, preferredPartition);
        if (_stateChecker.isPartitionUp(preferredPartition)) {
            PartitionBlocksContainer container = _allPartitionContainers.get(preferredPartition);
            if (container != null && container.getFreeSpace() >= freeSpaceLimit) {
                BlockInfo blockInfo = container.allocateBlock(goalSpace, shouldWait);
                if (blockInfo != null) {
                    _log.info("Selected partition with size {}, SS {}, partitionId {}",
                            container.getFreeSpace(), _ssId, preferredPartition);
                    return new Pair<>(container, blockInfo);
                }
            }
        } else {
            _log.info("This partition isn't up. SS {}, partitionId {}", _ssId, preferredPartition);
        }
        return null;
    }

    private abstract class ContainerAllocator {
        protected final String description;

        ContainerAllocator(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }

        abstract boolean check(PartitionBlocksContainer container, long goalSpace);

        abstract BlockInfo allocate(PartitionBlocksContainer container, long size) throws InterruptedException;
    }

    /**
     * Visits every partition once, starting at initialMarker and going in key order with
     * wraparound. It stops when the walk returns to the start, or passes where it was when that
     * partition is removed meanwhile. The first block the allocator
     * returns is used.
     */
    private Pair<PartitionBlocksContainer, BlockInfo> allocateBlockBySpace(
            String initialMarker, ContainerAllocator allocator,
            List<String> partitionsToIgnore, long goalSpace) throws InterruptedException {
        _log.info("allocateBlockBySpace {} size={} initialMarker={}", allocator, goalSpace, initialMarker);
        String marker = initialMarker;
        boolean wrapped = false;
        do {
            if (partitionsToIgnore.contains(marker) || !_stateChecker.isPartitionUp(marker)) {
                _log.warn("Ignoring partition {}. isPartitionIgnored {} isPartitionUp {}", marker,
                        partitionsToIgnore.contains(marker),
                        _stateChecker.isPartitionUp(marker));
            } else {
                PartitionBlocksContainer container = _allPartitionContainers.get(marker);
                // Allocate only from the partition accepted by the allocator
                if (!allocator.check(container, goalSpace)) {
                    _log.warn("Ignoring partition {} since the free space on this partition {} is too small for {}",
                            container.getPartitionId(),
                            container.getFreeSpace(),
                            allocator);
                } else {
                    BlockInfo blockInfo = allocator.allocate(container, goalSpace);
                    if (blockInfo != null) {
                        _log.info("Selected partition with size {}, SS {}, partitionId {}. GlobalMarker {}",
                                container.getFreeSpace(), _ssId, marker, _marker);
                        return new Pair<>(container, blockInfo);
                    } else {
                        _log.warn("Cannot allocate block from partition {} for size {} SS {}",
                                marker, goalSpace, _ssId);
                    }
                }
            }
            String nextMarker = getNextMarker(marker);
            if (nextMarker.compareTo(marker) <= 0) {
                if (wrapped) {
                    break;
                }
                wrapped = true;
            }
            marker = nextMarker;
        } while (!(wrapped && marker.compareTo(initialMarker) >= 0));

        return null;
    }

    /**
     * The compare-and-set loop retries when another thread moved the marker, so every caller gets
     * its own step. With keys A, B and C and a null marker, callers get A, then B, C, A.
     */
    private String moveMarker() {
        while (true) {
            String marker = _marker.get();
            String newMarker = getNextMarker(marker);
            if (_marker.compareAndSet(marker, newMarker)) {
                return newMarker;
            }
        }
    }

    /**
     * A null marker or the last key maps to the first key. firstKey throws NoSuchElementException
     * when the map is empty.
     */
    private String getNextMarker(String marker) {
        if (marker != null) {
            marker = _allPartitionContainers.higherKey(marker);
        }
        if (marker == null) {
            marker = _allPartitionContainers.firstKey();
        }
        return marker;
    }
}
