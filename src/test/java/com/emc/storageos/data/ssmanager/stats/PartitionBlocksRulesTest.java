package com.emc.storageos.data.ssmanager.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.data.object.impl.file.directoryTable.InMemoryDirectoryTable;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.protocol.client_cm_ssm.ClientCmSsmMessages;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateChecker;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecordHandler;
import com.emc.storageos.data.ssmanager.statistics.PDStateStatistics;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;
import com.emc.storageos.data.stat.StatisticClient;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * How a storage server's partitions hand out, cut, free and merge blocks. The containers are built as
 * StorageServerStats builds them, over a real SSTable on an in-memory directory table whose free and busy block
 * records they read; the settings come from conf/ssm.properties and conf/object.properties as conf/ssm.xml injects
 * them. The executor is a fake that runs the queued space-calculation and producer runs when the test says so, and
 * the state checker is a fake with settable down partitions and block bins.
 */
public class PartitionBlocksRulesTest {

    private static final URI VARRAY = URI.create("urn:storageos:VirtualArray:va1");
    private static final String SS = "urn:storageos:StorageServer:ss1";
    private static final long OLD = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3);

    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final ExecutorService executor = new AbstractExecutorService() {
        @Override
        public void execute(Runnable command) {
            tasks.add(command);
        }

        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return new ArrayList<>();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return true;
        }
    };
    private final Set<String> down = new HashSet<>();
    /** A partition that the selector loses when its state is asked. */
    private String removedWhenAsked;
    private final StateChecker state = new StateChecker() {
        public boolean isInitialized() {
            return true;
        }

        public boolean isServerUp() {
            return true;
        }

        public boolean isPartitionUp(String partitionId) {
            if (partitionId.equals(removedWhenAsked)) {
                selector.removePartition(partitionId);
            }
            return !down.contains(partitionId);
        }

        public boolean isBlockBinUp(String partitionId, String blockBinId) {
            return !down.contains(blockBinId);
        }

        public ClientCmSsmMessages.BlockStatus getBlockBinState(String partitionId, String blockBinId) {
            return null;
        }
    };
    private final SSStatistics ssStatistics = new SSStatistics(new StatisticClient(), SS);

    private StatsProperties props;
    private InMemoryDirectoryTable dt;
    private SSTable ssTable;
    private PartitionSelector selector;
    private PartitionBlocksContainer.FullMergeController mergeController;
    /** Large and small block thresholds. */
    private long L;
    private long S;

    @Before
    public void setUp() throws Exception {
        start();
    }

    @After
    public void tearDown() {
        selector.stop();
    }

    /** Builds the settings, the table and a started selector whose factory does what StorageServerStats' does. */
    private void start(String... overrides) throws Exception {
        Properties ssm = PropertiesLoaderUtils.loadProperties(new FileSystemResource("conf/ssm.properties"));
        for (int i = 0; i < overrides.length; i += 2) {
            ssm.setProperty(overrides[i], overrides[i + 1]);
        }
        GenericApplicationContext ctx = new GenericApplicationContext();
        AnnotationConfigUtils.registerAnnotationConfigProcessors(ctx);
        ctx.getBeanFactory().registerSingleton("ssmProperties", ssm);
        ctx.getBeanFactory().registerSingleton("objectProperties",
                PropertiesLoaderUtils.loadProperties(new FileSystemResource("conf/object.properties")));
        ctx.registerBeanDefinition("statsProperties", new RootBeanDefinition(StatsProperties.class));
        ctx.refresh();
        props = ctx.getBean(StatsProperties.class);
        ctx.close();
        L = props.getLargeBlockThreshold();
        S = props.getSmallBlockThreshold();
        dt = new InMemoryDirectoryTable(VARRAY, URI.create("urn:storageos:OwnershipInfo:va1_SS_0_1:"), 1);
        ssTable = new SSTable(dt, VARRAY, false, null, null, null, null, props, null, null, null, null, null, null,
                null, null, null, null);
        selector = new PartitionSelector(SS, new PartitionSelector.PartitionBlocksContainerFactory() {
            @Override
            public PartitionBlocksContainer create(String partitionId,
                    PartitionBlocksContainer.FullMergeController fullMergeController, PDStateStatistics stats) {
                mergeController = fullMergeController;
                return new PartitionBlocksContainer(ssTable, SS, partitionId, executor, props, state,
                        fullMergeController, ssStatistics.createPDCapacityStatistics(partitionId, stats));
            }
        }, state, props);
        selector.start();
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    private void free(String pd, String bin, long offset, long size, long freeTime) throws Exception {
        dt.put(SSTableKey.createFreeBlockEntryKey(SS, pd, bin, offset, freeTime), new ByteIndexValue(
                SSTableRecordHandler.constructBlockInfoValue(null, size, null).toByteString()), "");
    }

    private void busy(String pd, String bin, long offset, long size) throws Exception {
        dt.put(SSTableKey.createBusyBlockEntryKey(SS, pd, bin, offset), new ByteIndexValue(
                SSTableRecordHandler.constructBlockInfoValue("chunk", size, null).toByteString()), "");
    }

    /** Size of the free record, or null when there is none. */
    private Long freeRecord(String pd, String bin, long offset, long freeTime) throws Exception {
        IndexValue value = dt.get(SSTableKey.createFreeBlockEntryKey(SS, pd, bin, offset, freeTime));
        return value == null ? null
                : SSTableRecord.BlockInfoValue.parseFrom(value.serializeToByteString()).getSize();
    }

    /** Adds the partition, as its state machine does once it is up, and lets it count and cache its blocks. */
    private PartitionBlocksContainer partition(String pd) {
        selector.addPartition(pd, null);
        runTasks();
        return selector.getAllPartitions().get(pd);
    }

    /** The partition the selector allocates from; the allocation is then cancelled. */
    private String take(long size, String preferred, String... ignored) throws Exception {
        Pair<PartitionBlocksContainer, BlockInfo> taken = selector.allocateBlock(size, preferred, Arrays.asList(ignored));
        if (taken == null) {
            return null;
        }
        taken.getLeft().cancelAllocation(taken.getRight());
        return taken.getLeft().getPartitionId();
    }

    @Test
    public void aBlockIsCutFromAFreeBlockOnAnUpBinAndTheRestStaysFree() throws Exception {
        free("disk1", "bb1", 0, 3 * L, OLD);
        free("disk1", "bb2", 0, 2 * S, OLD);
        // the oldest block, so the first one tried, but its bin is down
        free("disk1", "bb3", 0, 4 * L, OLD - 1000);
        down.add("bb3");
        PartitionBlocksContainer disk = partition("disk1");
        assertEquals(7 * L + 2 * S, disk.getFreeSpace());
        assertEquals(7, disk.getPossibleAllocationsCount());

        BlockInfo block = disk.allocateBlock(L, false);
        assertEquals("bb1", block._bnId);
        assertEquals(0, block._offset);
        assertEquals(L, block.getAllocatedSize());
        // the whole block leaves the free space until the allocation is confirmed
        assertEquals(4 * L + 2 * S, disk.getFreeSpace());
        disk.confirmAllocation(block, false);
        assertEquals(6 * L + 2 * S, disk.getFreeSpace());
        assertEquals(7 * L + 2 * S, disk.getTotalSpace());
        assertEquals(6, disk.getPossibleAllocationsCount());

        // the rest of the block is the next one handed out; a cancelled allocation gives the whole block back
        BlockInfo rest = disk.allocateBlock(L, false);
        assertEquals("bb1", rest._bnId);
        assertEquals(L, rest._offset);
        assertEquals(2 * L, rest._size);
        assertEquals(4 * L + 2 * S, disk.getFreeSpace());
        disk.cancelAllocation(rest);
        assertEquals(6 * L + 2 * S, disk.getFreeSpace());

        // a small request is served from the small blocks
        BlockInfo small = disk.allocateBlock(S, false);
        assertEquals("bb2", small._bnId);
        assertEquals(S, small.getAllocatedSize());
        disk.cancelAllocation(small);

        // no block is cut below its request: only the block on the down bin is large enough
        assertNull(disk.allocateBlock(3 * L, false));
        down.remove("bb3");
        assertEquals("bb3", disk.allocateBlock(3 * L, false)._bnId);
    }

    @Test
    public void contiguousFreeBlocksOfOneBinMergeIntoOneRecord() throws Exception {
        // disk1 is the first partition, so its first producer run is a full merge
        long later = OLD + 1000;
        free("disk1", "bb1", 0, S, OLD);
        free("disk1", "bb1", S, S, later);
        free("disk1", "bb1", 2 * S, S, OLD);
        // a gap before it
        free("disk1", "bb1", 4 * S, S, OLD);
        // touches the block above but lies in another bin
        free("disk1", "bb2", 5 * S, S, OLD);
        // two large blocks are already large: they stay apart
        free("disk1", "bb3", 0, L, OLD);
        free("disk1", "bb3", L, L, OLD);
        // the second block also has a busy record: the run is not merged
        free("disk1", "bb4", 0, S, OLD);
        free("disk1", "bb4", S, S, OLD);
        busy("disk1", "bb4", S, S);
        PartitionBlocksContainer disk1 = partition("disk1");

        // the merged record takes the latest free time of its parts; the parts' records are gone
        assertEquals(Long.valueOf(3 * S), freeRecord("disk1", "bb1", 0, later));
        assertNull(freeRecord("disk1", "bb1", 0, OLD));
        assertNull(freeRecord("disk1", "bb1", S, later));
        assertNull(freeRecord("disk1", "bb1", 2 * S, OLD));
        assertEquals(Long.valueOf(S), freeRecord("disk1", "bb1", 4 * S, OLD));
        assertEquals(Long.valueOf(S), freeRecord("disk1", "bb2", 5 * S, OLD));
        assertEquals(Long.valueOf(L), freeRecord("disk1", "bb3", 0, OLD));
        assertEquals(Long.valueOf(L), freeRecord("disk1", "bb3", L, OLD));
        assertEquals(Long.valueOf(S), freeRecord("disk1", "bb4", 0, OLD));
        assertEquals(Long.valueOf(S), freeRecord("disk1", "bb4", S, OLD));
        // merging moves no space, and the merged block is handed out whole
        assertEquals(7 * S + 2 * L, disk1.getFreeSpace());
        assertEquals(2, disk1.getPossibleAllocationsCount());
        BlockInfo merged = disk1.allocateBlock(3 * S, false);
        assertEquals("bb1", merged._bnId);
        assertEquals(0, merged._offset);
        assertEquals(3 * S, merged._size);

        // another partition merges each batch the producer reads, outside a full merge too
        free("disk2", "bb1", 0, S, OLD);
        free("disk2", "bb1", S, 2 * S, OLD);
        partition("disk2");
        assertEquals(Long.valueOf(3 * S), freeRecord("disk2", "bb1", 0, OLD));
        assertNull(freeRecord("disk2", "bb1", S, OLD));
        // within the full-merge period after disk1's merge no partition gets a turn
        assertFalse(mergeController.isFullMergeRequired("disk1"));
        assertFalse(mergeController.isFullMergeRequired("disk2"));
    }

    @Test
    public void aFullMergeTurnGoesToOnePartitionAtATimeAndMergesBlocksBelowTheSmallThreshold() throws Exception {
        selector.stop();
        start("object.ssStatsFullMergePeriodInSecs", "0", "object.ssStatsPeriodAfterFullCycle", "0");
        long half = S / 2;
        for (String pd : new String[] { "disk1", "disk2", "disk3" }) {
            free(pd, "bb1", 0, half, OLD);
            free(pd, "bb1", half, S - half, OLD);
            selector.addPartition(pd, null);
        }
        runTasks();
        // the first partition to ask got the turn; the others do not cache blocks this small, so do not merge them
        assertEquals(Long.valueOf(S), freeRecord("disk1", "bb1", 0, OLD));
        assertEquals(Long.valueOf(half), freeRecord("disk2", "bb1", 0, OLD));
        assertEquals(Long.valueOf(half), freeRecord("disk3", "bb1", 0, OLD));

        // the turn passed to the next partition; a completion from one without the turn is ignored
        assertFalse(mergeController.isFullMergeRequired("disk1"));
        assertFalse(mergeController.isFullMergeRequired("disk3"));
        mergeController.mergeComplete("disk3");
        assertTrue(mergeController.isFullMergeRequired("disk2"));

        // disk2 finds no block, its next producer run is a full merge
        PartitionBlocksContainer disk2 = selector.getAllPartitions().get("disk2");
        assertNull(disk2.allocateBlock(S, false));
        runTasks();
        assertEquals(Long.valueOf(S), freeRecord("disk2", "bb1", 0, OLD));
        assertNull(freeRecord("disk2", "bb1", half, OLD));
        assertEquals(S, disk2.allocateBlock(S, false)._size);
        assertTrue(mergeController.isFullMergeRequired("disk3"));
        // from the last partition the turn wraps to the first
        mergeController.mergeComplete("disk3");
        assertTrue(mergeController.isFullMergeRequired("disk1"));
    }

    @Test
    public void allocationGoesRoundThePartitionsSkippingDownIgnoredAndFullOnes() throws Exception {
        // the watermark is 10 GiB, just above 80 large blocks
        assertTrue(props.getSelectorFreeSpaceWatermark() > 80 * L);
        for (String pd : new String[] { "disk1", "disk2", "disk3" }) {
            free(pd, "bb1", 0, 100 * L, OLD);
            partition(pd);
        }
        free("disk4", "bb1", 0, 3 * L, OLD);
        partition("disk4");

        assertEquals("disk1", take(L, null));
        assertEquals("disk2", take(L, null));
        assertEquals("disk3", take(L, null));
        // the marker is on disk4, below the watermark
        assertEquals("disk1", take(L, null));
        // the marker is on an ignored partition, then on a down one
        assertEquals("disk2", take(L, null, "disk1"));
        down.add("disk2");
        assertEquals("disk3", take(L, null));
        // every partition above the watermark is down or ignored: an ignored one is still used
        assertEquals("disk3", take(L, null, "disk1", "disk3"));
        // none is above the watermark: one with enough space for the request is used, else none
        down.addAll(Arrays.asList("disk1", "disk3"));
        assertEquals("disk4", take(L, null));
        assertNull(take(4 * L, null));

        // a preferred partition above the watermark is used without moving the marker (now on disk1)
        down.clear();
        assertEquals("disk3", take(L, "disk3"));
        assertEquals("disk2", take(L, null));
        // a preferred partition below the watermark or down is passed over
        assertEquals("disk3", take(L, "disk4"));
        down.add("disk1");
        assertEquals("disk2", take(L, "disk1"));
    }

    @Test(timeout = 60000)
    public void aRoundEndsWhenItsStartingPartitionIsRemovedMeanwhile() throws Exception {
        for (String pd : new String[] { "disk1", "disk2", "disk3" }) {
            free(pd, "bb1", 0, 100 * L, OLD);
            partition(pd);
        }
        assertEquals("disk1", take(L, null));
        assertEquals("disk2", take(L, null));
        // the round starts on disk3, the last partition, which is removed as it is passed over; the others are down
        down.addAll(Arrays.asList("disk1", "disk2", "disk3"));
        removedWhenAsked = "disk3";
        assertNull(take(L, null));
    }

    @Test
    public void capacitySumsOverPartitionsAndReallocationIsLimitedInLargeBlocks() throws Exception {
        free("disk1", "bb1", 0, 3 * L + S, OLD);
        busy("disk1", "bb2", 0, 2 * L);
        free("disk2", "bb1", 0, 2 * L, OLD);
        busy("disk2", "bb1", 2 * L, L);
        PartitionBlocksContainer disk1 = partition("disk1");
        partition("disk2");
        assertEquals(5 * L + S, (long) selector.getTotalFreeAndUsedSpace().getLeft());
        assertEquals(3 * L, (long) selector.getTotalFreeAndUsedSpace().getRight());
        assertEquals(5, selector.getPossibleAllocationsCount());

        // a confirmed block moves from free to used space
        disk1.confirmAllocation(disk1.allocateBlock(L, false), false);
        assertEquals(4 * L + S, (long) selector.getTotalFreeAndUsedSpace().getLeft());
        assertEquals(4 * L, (long) selector.getTotalFreeAndUsedSpace().getRight());
        assertEquals(4, selector.getPossibleAllocationsCount());
        // a freed block moves back
        selector.addFreeBlock("disk1", new BlockInfo("bb2", 0, 2 * L, System.currentTimeMillis()));
        assertEquals(6 * L + S, (long) selector.getTotalFreeAndUsedSpace().getLeft());
        assertEquals(2 * L, (long) selector.getTotalFreeAndUsedSpace().getRight());

        // a removed partition no longer counts
        selector.removePartition("disk2");
        assertEquals(4 * L + S, (long) selector.getTotalFreeAndUsedSpace().getLeft());
        assertEquals(L, (long) selector.getTotalFreeAndUsedSpace().getRight());
        assertEquals(2, selector.getPossibleAllocationsCount());

        // reallocation hands out whole large blocks up to the limit, from a partition below the watermark too
        Pair<PartitionBlocksContainer, BlockInfo> realloc = selector.reallocateBlock(L, 1);
        assertEquals(L, realloc.getRight().getAllocatedSize());
        realloc.getLeft().cancelAllocation(realloc.getRight());
        // past the block's size, as many whole large blocks as it holds: 2L + S gives 2L
        realloc = selector.reallocateBlock(L, 5);
        assertEquals("bb1", realloc.getRight()._bnId);
        assertEquals(2 * L, realloc.getRight().getAllocatedSize());
        realloc.getLeft().cancelAllocation(realloc.getRight());
        assertNull(selector.reallocateBlock(L, 0));
    }
}
