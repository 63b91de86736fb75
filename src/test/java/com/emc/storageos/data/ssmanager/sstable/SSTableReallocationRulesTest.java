package com.emc.storageos.data.ssmanager.sstable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.impl.file.directoryTable.InMemoryDirectoryTable;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.protocol.client_cm_ssm.ClientCmSsmMessages;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAllocateRequest;
import com.emc.storageos.data.ssmanager.SSManagerUtils;
import com.emc.storageos.data.ssmanager.ipc.InterSSManagerCommunicationClient;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessageHandler;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationRequest;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateChecker;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateMachinesHolder;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecordHandler;
import com.emc.storageos.data.ssmanager.statistics.SSTableStatistics;
import com.emc.storageos.data.ssmanager.stats.BlockInfo;
import com.emc.storageos.data.ssmanager.stats.PartitionBlocksContainer;
import com.emc.storageos.data.ssmanager.stats.PartitionSelector;
import com.emc.storageos.data.ssmanager.stats.StatsProperties;
import com.emc.storageos.data.stat.StatisticClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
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
 * The free-block watermarks of a directory-table level and the large-block counts of reallocation: how many blocks a
 * level hands to another level's request, and when and for how much a level starts asking on its own. The settings
 * come from conf/ssm.properties and conf/object.properties as conf/ssm.xml injects them, with per-level watermark
 * lists; the storage server's selector, the peer levels and the table ownership are small fakes.
 */
public class SSTableReallocationRulesTest {

    private static final URI VARRAY = URI.create("urn:storageos:VirtualArray:va1");

    private GenericApplicationContext ctx;
    /** Size of a large block in bytes. */
    private long large;
    private final List<SSTable> tables = new ArrayList<>();
    private final FakePeerLevels peers = new FakePeerLevels();
    private final FakeOwnership ownership = new FakeOwnership();
    private int servers;

    @Before
    public void setUp() throws Exception {
        Properties ssm = PropertiesLoaderUtils.loadProperties(new FileSystemResource("conf/ssm.properties"));
        // level 1: high 200, low 100; level 2: high 120, low 40; level 3 and up are beyond the lists
        ssm.setProperty("object.freeBlocksHighWatermarkLevels", "200,120");
        ssm.setProperty("object.freeBlocksLowWatermarkLevels", "100,40");
        ctx = new GenericApplicationContext();
        AnnotationConfigUtils.registerAnnotationConfigProcessors(ctx);
        ctx.getBeanFactory().registerSingleton("ssmProperties", ssm);
        ctx.getBeanFactory().registerSingleton("objectProperties",
                PropertiesLoaderUtils.loadProperties(new FileSystemResource("conf/object.properties")));
        ctx.registerBeanDefinition("ssTableProperties", new RootBeanDefinition(SSTableProperties.class));
        ctx.registerBeanDefinition("reallocationProperties", new RootBeanDefinition(ReallocationProperties.class));
        ctx.registerBeanDefinition("statsProperties", new RootBeanDefinition(StatsProperties.class));
        ctx.refresh();
        large = ctx.getBean(StatsProperties.class).getLargeBlockThreshold();
    }

    @After
    public void tearDown() {
        for (SSTable table : tables) {
            table.shutDown();
        }
        ctx.close();
    }

    private SSTable table(int level) throws Exception {
        StatisticClient statistics = new StatisticClient();
        URI directoryId = URI.create("urn:storageos:OwnershipInfo:va1_SS_0_" + level + ":");
        SSTable table = new SSTable(new InMemoryDirectoryTable(VARRAY, directoryId, level), VARRAY, false, null,
                new SSStateMachinesHolder(), new SSManagerUtils(), ctx.getBean(SSTableProperties.class),
                ctx.getBean(StatsProperties.class), ctx.getBean(ReallocationProperties.class), null, peers, null, null,
                ownership, statistics, new SSTableStatistics(statistics, directoryId), null, null);
        tables.add(table);
        return table;
    }

    /** Registers a fresh storage server with the table, as its stats would after the server came up. */
    private FakeSelector server(SSTable table, long possibleAllocations, boolean canFindMoreBlocks) {
        FakeSelector selector = new FakeSelector(table, "urn:storageos:StorageServer:ss" + ++servers,
                possibleAllocations, canFindMoreBlocks);
        table.getStorageStats().getAllSelectors().put(selector.ssId, selector);
        return selector;
    }

    /**
     * Serves another level's request for the given bytes and returns how many large blocks the table let the
     * selector hand out. The requester is blocksToCritical large blocks above its own low watermark.
     */
    private long given(SSTable table, long possibleAllocations, long requestedBytes, boolean critical,
            long blocksToCritical) throws Exception {
        FakeSelector selector = server(table, possibleAllocations, true);
        int level = table.getDirectoryTable().getLevel();
        BlockReallocationRequest request = BlockReallocationMessageHandler.constructBlockReallocationRequest(
                level == 1 ? 2 : 1, level, selector.ssId, requestedBytes, critical, blocksToCritical * large);
        assertEquals(0, table.reallocateBlock(request, "realloc-" + servers).getBlockInfoCount());
        assertEquals(1, selector.largeBlockLimits.size());
        return selector.largeBlockLimits.get(0);
    }

    @Test
    public void aLevelThatStaysAtItsHighWatermarkGivesTheWholeRequestInLargeBlocks() throws Exception {
        SSTable level1 = table(1);
        // 250 - 30 keeps level 1 above its high watermark of 200 (the balancing share would be 38)
        assertEquals(30, given(level1, 250, 30 * large, false, 50));
        // a partial block counts as a whole one
        assertEquals(30, given(level1, 250, 29 * large + 1, false, 50));
    }

    @Test
    public void betweenTheWatermarksANonCriticalRequestGetsTheShareThatLeavesBothLevelsEquallyFull() throws Exception {
        SSTable level1 = table(1);
        // requesters of level 2 (band of 80 blocks between its watermarks)
        // 180 here, 50 there: 30 blocks leave both halfway between their watermarks
        assertEquals(30, given(level1, 180, 70 * large, false, 10));
        // the requester is fuller in its band (60 of 80) than this level (50 of 100): nothing
        assertEquals(0, given(level1, 150, 20 * large, false, 60));
        // a requester below its low watermark: the share (15) is cut to what lies above this level's low watermark
        assertEquals(10, given(level1, 110, 100 * large, false, -20));
    }

    @Test
    public void aCriticalRequestTakesUpToEverythingAboveTheLowWatermark() throws Exception {
        SSTable level1 = table(1);
        // asked without the critical flag by a requester 50 blocks above its critical point, this would get nothing
        assertEquals(30, given(level1, 150, 30 * large, true, 0));
        assertEquals(20, given(level1, 120, 30 * large, true, 0));
        // this level below its own low watermark
        assertEquals(0, given(level1, 90, 30 * large, true, 0));
    }

    @Test
    public void levelsBeyondTheConfiguredListsUseTheirLastWatermarks() throws Exception {
        // level 3 has level 2's watermarks, high 120 and low 40: 150 - 30 stays at the high one, where level 1
        // would give nothing
        SSTable level3 = table(3);
        assertEquals(30, given(level3, 150, 30 * large, false, 50));
        // 20 blocks above the low watermark
        assertEquals(20, given(level3, 60, 30 * large, true, 0));
    }

    /**
     * Allocates a block of the server as the chunk manager asks for one; the allocation is what checks whether the
     * level runs short.
     */
    private void allocate(SSTable table, FakeSelector selector) throws Exception {
        DirectoryTableInterface dirTable = table.getDirectoryTable();
        dirTable.put(SSTableKey.createFreeBlockEntryKey(selector.ssId, "disk1", "disk1-bb0", 0L, 1000L),
                new ByteIndexValue(SSTableRecordHandler.constructBlockInfoValue(null, large, null).toByteString()), "");
        BlockAllocateRequest request = BlockAllocateRequest.newBuilder().setSsId(selector.ssId)
                .setChunkId("chunk-" + selector.ssId).setSize(large).build();
        assertEquals("disk1-bb0", table.allocateBlock(request, "alloc-" + selector.ssId).getBlockBinId());
    }

    /** The next request that a proactive task sent to the other levels: server, bytes, bytes above critical. */
    private Object[] nextRequest() throws InterruptedException {
        Object[] request = peers.requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reallocation request", request);
        return request;
    }

    @Test(timeout = 60000)
    public void aLevelStartsAskingBelowMidwayBetweenItsWatermarksForWhatLacksToTheHighOne() throws Exception {
        SSTable level1 = table(1);
        // midway on level 1 is 150
        allocate(level1, server(level1, 150, false));
        // the selector may still find blocks of its own
        allocate(level1, server(level1, 0, true));
        // another node owns the table
        ownership.owner = false;
        allocate(level1, server(level1, 0, false));
        ownership.owner = true;
        // reallocation switched off
        ctx.getBean(SSTableProperties.class).setBlockReallocationEnabled(false);
        allocate(level1, server(level1, 0, false));
        ctx.getBean(SSTableProperties.class).setBlockReallocationEnabled(true);
        // none of these started a task, which would have asked at once
        Thread.sleep(300);
        assertNull(peers.requests.poll());

        FakeSelector justBelow = server(level1, 149, false);
        allocate(level1, justBelow);
        assertArrayEquals(new Object[] { justBelow.ssId, 51 * large, 49 * large }, nextRequest());
        // below the low watermark the distance to critical is negative
        FakeSelector belowLow = server(level1, 80, false);
        allocate(level1, belowLow);
        assertArrayEquals(new Object[] { belowLow.ssId, 120 * large, -20 * large }, nextRequest());
        // level 3 uses level 2's watermarks, 120 and 40, so midway is 80
        SSTable level3 = table(3);
        FakeSelector level3Short = server(level3, 79, false);
        allocate(level3, level3Short);
        assertArrayEquals(new Object[] { level3Short.ssId, 41 * large, 39 * large }, nextRequest());
    }

    @Test
    public void ofTheBlocksGottenFromOtherLevelsTheSelectorGetsTheUnusedOnesAndTheRestOfTheUsedOne() throws Exception {
        SSTable level1 = table(1);
        final List<BlockInfo> added = new ArrayList<>();
        FakeSelector selector = new FakeSelector(level1, "urn:storageos:StorageServer:ss0", 150, false) {
            @Override
            public Pair<PartitionBlocksContainer, BlockInfo> allocateBlock(long size, String preferredPartition,
                    List<String> partitionsToIgnore) {
                return null;
            }

            @Override
            public void addNewBlock(String partitionId, BlockInfo block) {
                if (block != null) {
                    added.add(block);
                }
            }
        };
        level1.getStorageStats().getAllSelectors().put(selector.ssId, selector);
        for (String bin : new String[] { "disk1-bb1", "disk1-bb2" }) {
            peers.given.add(BlockReallocationMessages.BlockInfo.newBuilder().setSsId(selector.ssId)
                    .setPartitionId("disk1").setBlockBinId(bin).setOffset(0).setSize(3 * large).setFreeTime(1000L)
                    .setFromLevel(2).setReallocRequestId("realloc-" + bin).build());
        }
        BlockAllocateRequest request = BlockAllocateRequest.newBuilder().setSsId(selector.ssId)
                .setChunkId("chunk-realloc").setSize(large).build();
        assertEquals("disk1-bb1", level1.allocateBlock(request, "alloc-realloc").getBlockBinId());
        // not the block given to the chunk, which would be handed out again
        assertEquals(2, added.size());
        assertEquals(large, added.get(0)._offset);
        assertEquals(2 * large, added.get(0)._size);
        assertEquals("disk1-bb2", added.get(1)._bnId);
        assertEquals(3 * large, added.get(1)._size);
    }

    /** Other levels' managers: they record the proactive requests and have no blocks to give but the given ones. */
    private static class FakePeerLevels extends InterSSManagerCommunicationClient {
        final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<>();
        final List<BlockReallocationMessages.BlockInfo> given = new ArrayList<>();

        @Override
        public List<BlockReallocationMessages.BlockInfo> reallocateBlocks(DirectoryTableInterface dt,
                long requiredSpaceInBytes, String ssId) {
            return given;
        }

        @Override
        public boolean sendOneWayConfirmationMessage(DirectoryTableInterface dt,
                List<BlockReallocationMessages.BlockInfo> blockInfos) {
            return true;
        }

        @Override
        public List<BlockReallocationMessages.BlockInfo> reallocateBlocks(DirectoryTableInterface dt,
                long requiredSpaceInBytes, String ssId, long criticalSpaceLimit) {
            requests.add(new Object[] { ssId, requiredSpaceInBytes, criticalSpaceLimit });
            return Collections.emptyList();
        }
    }

    private static class FakeOwnership extends DirectoryOwnershipRecordMap {
        volatile boolean owner = true;

        @Override
        public boolean isEffectiveOwnerForDirectory(URI directoryId) {
            return owner;
        }
    }

    private static class UpChecker implements StateChecker {
        public boolean isInitialized() {
            return true;
        }

        public boolean isServerUp() {
            return true;
        }

        public boolean isPartitionUp(String orgId) {
            return true;
        }

        public boolean isBlockBinUp(String orgId, String blockBinId) {
            return true;
        }

        public ClientCmSsmMessages.BlockStatus getBlockBinState(String orgId, String blockBinId) {
            return null;
        }
    }

    /**
     * A storage server's selector with a fixed count of possible large-block allocations. It hands out one free large
     * block of disk1 for allocation and, for reallocation, records the large-block limit and finds nothing.
     */
    private class FakeSelector extends PartitionSelector {
        final String ssId;
        final long possibleAllocations;
        final boolean canFindMoreBlocks;
        final List<Long> largeBlockLimits = new ArrayList<>();
        private final PartitionBlocksContainer disk;

        FakeSelector(SSTable table, String ssId, long possibleAllocations, boolean canFindMoreBlocks) {
            super(ssId, null, new UpChecker(), ctx.getBean(StatsProperties.class));
            this.ssId = ssId;
            this.possibleAllocations = possibleAllocations;
            this.canFindMoreBlocks = canFindMoreBlocks;
            disk = new PartitionBlocksContainer(table, ssId, "disk1", null, ctx.getBean(StatsProperties.class),
                    getStateChecker(), null, null, null, null) {
                @Override
                public void confirmAllocation(BlockInfo block, boolean reallocation) {
                }
            };
        }

        @Override
        public long getPossibleAllocationsCount() {
            return possibleAllocations;
        }

        @Override
        public boolean canFindMoreBlocks() {
            return canFindMoreBlocks;
        }

        @Override
        public Pair<PartitionBlocksContainer, BlockInfo> allocateBlock(long size, String preferredPartition,
                List<String> partitionsToIgnore) {
            BlockInfo block = new BlockInfo("disk1-bb0", 0L, large, 1000L);
            assertTrue(block.allocate(size, 0));
            return new Pair<>(disk, block);
        }

        @Override
        public Pair<PartitionBlocksContainer, BlockInfo> reallocateBlock(long requiredSize, long largeBlocksReallocLimit) {
            largeBlockLimits.add(largeBlocksReallocLimit);
            return null;
        }
    }
}
