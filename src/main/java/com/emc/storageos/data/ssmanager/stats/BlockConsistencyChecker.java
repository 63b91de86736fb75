/*
 * Checks the block records of a storage device partition for consistency, and re-checks each
 * suspected problem before logging it. processPartition lists the partition's block bins and, for
 * each group of bins, collects busy and free block entries through paged directory-table scans.
 * processBlockEntries sorts each bin's entries by offset and walks them to flag holes, duplicates,
 * overlaps and blocks that run past the bin size. processBlockErrorEntries re-checks duplicates,
 * overlaps and boundary errors by looking up their exact keys again. It re-checks holes by asking
 * this table, and then the other level, for blocks that cover the hole ranges, using
 * BlockConfirmRangeRequest messages that processConfirmBlockRangeRequest answers on the receiving
 * side. All ranges are half-open [offset, offset+size) Guava TreeRangeSets keyed by block bin id,
 * and confirmed problems are reported as error log lines prefixed WSCritical.
 */
package com.emc.storageos.data.ssmanager.stats;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SSTableTaskKey;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableBlockBinEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableBlockLevelTaskKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableBusyBlockEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableDeviceEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableFreeBlockEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTablePartitionEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableRecordKey.Type;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.ipc.InterSSManagerCommunicationClient;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockConfirmRange;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockConfirmRangeRequest;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockConfirmRangeResponse;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockConfirmRangeResponse.Status;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.SendBlockTaskInfoValue;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.TreeRangeSet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.map.MultiValueMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * Class to scan all block bins for a partition to find any possible issues.
 * 
 * Holes in ranges of block bins or overlapping blocks will be found.
 * Duplicates will be discovered. Block bin overruns will be found.
 * See BlockErrorEntry for more information on error types
 * 
 */
public class BlockConsistencyChecker {
    
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(BlockConsistencyChecker.class);
    
    /**
     * Page size passed to every dirTable.list call in findBlocksInRange. A larger value means
     * fewer pauses of scanPauseMillis, but more entries are held per batch.
     */
    @Value("#{objectProperties['object.ssmVerificationBatchSize'] ?: 100}")
    protected int _batchSize=100;
    
    @Autowired
    protected StatsProperties _statsProperties;
    
    /**
     * Builds the DirectoryKey that getDevices uses to work out which directory owns each device's
     * SSTable records.
     */
    @Autowired
    protected DirectoryKeyHandler _directoryKeyHandler;
    
    /**
     * Answers two ownership questions in getDevices: whether this node is the effective owner of
     * the table, and which directory id a given device key maps to.
     */
    @Autowired
    protected DirectoryOwnershipRecordMap _directoryOwnershipRecordMap;

    /**
     * Carries confirm-range requests to the other level in lookupHoleRange. The reply's status
     * decides whether hole verification can continue.
     */
    @Autowired
    protected InterSSManagerCommunicationClient _ssm2ssmClient;
    
    /**
     * Injected pool named blockConsistencyThreadPool. The shown methods only expose it through
     * getThreadPool and setThreadPool.
     */
    @Autowired
    @Qualifier("blockConsistencyThreadPool")
    protected ExecutorService _threadPool;
    
    /**
     * Interval in minutes, default 360. It is read and changed here only through its getter and
     * setter.
     */
    @Value("#{objectProperties['object.ssmVerificationIntervalMinutes'] ?: 360}")
    protected long scheduleIntervalMinutes=360; 
    
    @Value("#{objectProperties['object.ssmVerificationInitialIntervalMinutes'] ?: 60}")
    protected long scheduleInitialIntervalMinutes=60;
    
    /**
     * Seconds to sleep after the level locks are cycled in processPartition, and between remote
     * hole-confirmation rounds in processHoles. A value of zero or less skips both sleeps.
     */
    @Value("#{objectProperties['object.ssmVerificationDelayValidationSeconds'] ?: 5}")
    protected long delayValidationSeconds=5; 
    
    /**
     * Number of block bins whose blocks are scanned and checked together in processPartition. A
     * value of zero or less puts every bin of the partition into one group. For example, 5 bins
     * with the default 2 are handled as the groups [0,2), [2,4) and [4,5).
     */
    @Value("#{objectProperties['object.ssmVerificationMaxBlockBinsPerPartition'] ?: 2}")
    protected int _maxBlockBinsPerPartition=2;
    
    /**
     * Number of rounds in which processHoles asks the other level to confirm the remaining hole
     * ranges. With zero or less the loop never runs, so holes left unconfirmed locally produce
     * only the info log line and no verdict.
     */
    @Value("#{objectProperties['object.ssmVerificationMaxRemoteAttempts'] ?: 2}")
    protected int maxRemoteAttempts=2;
    
    /**
     * Cap on how many block entries one OVERLAP error keeps. Once an error's count exceeds it,
     * further overlapping blocks only increase skippedEntries. Zero or less removes the cap.
     */
    @Value("#{objectProperties['object.ssmVerificationMaxOverlappingKeys'] ?: 50}")
    protected int _maxOverlappingKeys=50;
    
    @Value("#{objectProperties['object.ssmVerificationEnabled'] ?: true}")
    protected boolean verificationEnabled=true;
    
    @Value("#{objectProperties['object.ssmVerificationChaosEnabled'] ?: false}")
    protected boolean chaosEnabled=false;
    
    /**
     * Milliseconds to sleep between listing batches in findBlocksInRange. Zero or less disables
     * the pause.
     */
    @Value("#{objectProperties['object.ssmVerificationScanPauseMillis'] ?: 500}")
    protected int scanPauseMillis=500;
    
    /**
     * VIRTUALBLOCK marks the synthetic entries that processBlockEntries creates to describe a
     * hole. RELINQUISHTASK marks entries built from relinquish task records rather than block
     * records.
     */
    public enum BlockEntryType {FREEBLOCK, BUSYBLOCK, VIRTUALBLOCK, RELINQUISHTASK};
    
    /**
     * HOLE is a gap no block covers, DUPLICATE is two entries with the same offset and size,
     * OVERLAP is an entry starting inside earlier coverage, and BOUNDARY is an entry ending past
     * the block bin size.
     */
    public enum BlockErrorType {HOLE, DUPLICATE, OVERLAP, BOUNDARY};
    
    /**
     * One suspected error together with the block entries involved. The meaning of the offset
     * fields depends on the type. For DUPLICATE, startingOffset is the shared offset and endOffset
     * is set to the shared size. For OVERLAP, the fields span from the first block to the furthest
     * end reached. For BOUNDARY, they are the block's own extent. HOLE leaves both at zero and
     * carries its range in a VIRTUALBLOCK entry.
     */
    static public class BlockErrorEntry {
        /**
         * Wall-clock milliseconds at construction. It is not included in toString.
         */
        public long createTime=System.currentTimeMillis();
        public BlockErrorType errorType;
        public long startingOffset;
        public long endOffset;
        /**
         * Set only for BOUNDARY errors, where processBoundaryError logs it.
         */
        public long blockBinSize;
        public long skippedEntries;  // for overlaps this is the number of keys that were skipped. This does not count the first key as that is an actual block
        /**
         * Kept equal to the number of entries added through addBlockEntry. processBlockEntries
         * compares it with _maxOverlappingKeys to decide whether to keep or skip an overlapping
         * block.
         */
        public long count;
        public ArrayList<BlockEntry> entries=new ArrayList<>();
        
        public BlockErrorEntry(BlockErrorType errorType) {
            this.errorType = errorType;
        }
        
        /**
         * Appends and counts in one step so that count and entries stay in step. Code that adds to
         * entries directly would leave count behind.
         */
        public void addBlockEntry(BlockEntry entry) {
            entries.add(entry);
            count++;
        }
        
        /**
         * The ranges part merges connected extents. For example, entries [0,10) and [5,20) print
         * as one range [0..20), while the blockEntries part still lists each block.
         */
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("Error type:").append(errorType).append(" blocks affected:").append(entries.size()).append(" ranges:");
            b.append(BlockConsistencyChecker.convertBlockEntriesToTreeRangeSet(entries));
            b.append(" blockEntries:").append(entries);
            return b.toString();
        }
    }
    
    /**
     * One record placed in a block bin, with offset and size in the same units as the bin size.
     * freedTime is filled only for free blocks and relinquish tasks, and chunkId only for busy
     * blocks whose value carries one.
     */
    static public class BlockEntry {
        BlockEntryType blockType;
        long offset;
        long size;
        long freedTime;
        String chunkId;
        
        public BlockEntry(BlockEntryType blockType, long offset, long size) {
            this.blockType = blockType;
            this.offset = offset;
            this.size = size;
        }
        
        /**
         * Used for FREEBLOCK entries, whose free-block key includes the freed time, and for
         * RELINQUISHTASK entries, which pass the task's free time.
         */
        public BlockEntry(BlockEntryType blockType, long offset, long size, long freedTime) {
            this.blockType = blockType;
            this.offset = offset;
            this.size = size;
            this.freedTime = freedTime;
        }
        
        /**
         * chunkId may be null when the busy block value has no chunk id.
         */
        public BlockEntry(BlockEntryType blockType, long offset, long size, String chunkId) {
            this.blockType = blockType;
            this.offset = offset;
            this.size = size;
            this.chunkId=chunkId;
        }
        
        /**
         * Identifies an entry by offset alone, so two entries at the same offset give the same
         * string.
         */
        public String keyString() {
            StringBuilder b = new StringBuilder();
            b.append("blockentry:").append(" offset:").append(offset);
            return b.toString();
        }
        
        /**
         * freedTime is printed only for FREEBLOCK, so a relinquish task's free time does not
         * appear even though it is stored.
         */
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("blockentry:").append(" type:").append(blockType).append(" offset:").append(offset).append(" size:").append(size);
            if (chunkId != null) {
                b.append(" chunk id:").append(chunkId);
            }
            if (blockType == BlockEntryType.FREEBLOCK) {
                b.append(" freedTime:").append(freedTime);
            }
            return b.toString();
        }
    }

    /**
     * The accessors below let the pool and the scheduling and feature flags be read or replaced
     * after Spring injection.
     */
    public ExecutorService getThreadPool() {
        return _threadPool;
    }

    public void setThreadPool(ExecutorService threadPool) {
        this._threadPool = threadPool;
    }

    public boolean getChaosEnabled() {
        return chaosEnabled;
    }

    public void setChaosEnabled(boolean chaosEnabled) {
        this.chaosEnabled = chaosEnabled;
    }

    public long getScheduleInitialIntervalMinutes() {
        return scheduleInitialIntervalMinutes;
    }

    public void setScheduleInitialIntervalMinutes(long scheduleInitialIntervalMinutes) {
        this.scheduleInitialIntervalMinutes = scheduleInitialIntervalMinutes;
    }

    public boolean getVerificationEnabled() {
        return this.verificationEnabled;
    }

    public void setVerificationEnabled(boolean verificationEnabled) {
        this.verificationEnabled = verificationEnabled;
    }

    public long getScheduleIntervalMinutes() {
        return scheduleIntervalMinutes;
    }

    public void setScheduleIntervalMinutes(long _scheduleIntervalMinutes) {
        this.scheduleIntervalMinutes = _scheduleIntervalMinutes;
    }
    
    /**
     * Get Device UUIDs from directory table records
     * 
     * @param ssTable
     * @return
     */
    public List<SSTableDeviceEntryKey> getDevices(SSTable ssTable) throws ObjectControllerException, IOException {
        // Returns an empty list when this node is not the effective owner of the directory table,
        // or when the table has stopped serving or failed to initialise. Otherwise it pages
        // through all SS records, keeps DEVICE records whose device state is SS_UP, and then keeps
        // only the devices whose computed directory key maps back to this same directory table.
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        List<SSTableDeviceEntryKey> deviceList = new ArrayList<SSTableDeviceEntryKey>();
        
        DirectoryTableInterface directoryTable = ssTable.getDirectoryTable();
        // The ownership check runs before any listing, so a node that is not the owner does no
        // scan at all.
        if (_directoryOwnershipRecordMap.isEffectiveOwnerForDirectory(directoryTable.getDirectoryId()) == false) {
            // if we are not the owner for this directory table, then exit
            _log.debug("getDevices - taking no action, not effectiveOwner for:{}", directoryTable.getDirectoryId());
            return deviceList;
        }
        
        if ((directoryTable.isStopServing() == true) || (directoryTable.isInitializationFailed() == true)) {
            // if this directory table is stopServing or initializationFailed, then exit
            _log.debug("getDevices - taking no action, dt stopServing or initialization failed for:{}", directoryTable.getDirectoryId());
            return deviceList;
        }

        IndexKey token = null;
        DirectoryTableListResult listResult;
        // Each listSSRecords call returns one page plus a continuation token. Passing the token
        // back fetches the next page, and a null token ends the loop.
        do {
            listResult = ssTable.listSSRecords(token);
            for (Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {
                final SSTableKey key = (SSTableKey)entry.getKey();
                // The SS listing mixes record types, and only DEVICE sub-keys can be parsed as
                // device entries.
                if (key.getSSTableRecordKey().getType() != Type.DEVICE) {
                    continue;
                }
                SSTableDeviceEntryKey deviceEntryKey= SSTableDeviceEntryKey.parseFrom(key.getSSTableRecordKey().getSubKey());
                // Devices in any state other than SS_UP are left out, so their partitions are
                // never scanned by callers driving off this list.
                if (ssTable.getDeviceState(deviceEntryKey.getDeviceId()) == SSTableRecord.SsState.SS_UP){
                    deviceList.add(deviceEntryKey);
                }
            }
            token = listResult.token;
        } while (token != null);
        
        // get list of devices that we are the owner for
        List<SSTableDeviceEntryKey> ownedDeviceList = new ArrayList<SSTableDeviceEntryKey>();
        // A device's SSTable records can belong to another directory. The directory id derived
        // from the table's cos, SSTABLE_KEY, the device id and the level must equal this table's
        // id for the device to be kept.
        for (SSTableDeviceEntryKey deviceEntryKey : deviceList) {
            DirectoryKey directoryKey = _directoryKeyHandler.buildDirectoryKey(directoryTable.getCos(), SchemaKeyType.SSTABLE_KEY, deviceEntryKey.getDeviceId(), directoryTable.getLevel());
            if (directoryTable.getDirectoryId().equals(_directoryOwnershipRecordMap.getDirectoryId(directoryKey))) {
                ownedDeviceList.add(deviceEntryKey);
            }
        }

        return ownedDeviceList;
    }
    
    /**
     * Get partition UUIDs from directory table records
     * 
     * @param ssTable
     * @return
     */
    public List<SSTablePartitionEntryKey> getPartitions(SSTable ssTable, String deviceId) throws IOException, ObjectControllerException {
        // Pages through the PD records of one device, using the same token loop as getDevices, and
        // parses every returned key's sub-key as a partition entry.
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        List<SSTablePartitionEntryKey> partitionList = new ArrayList<SSTablePartitionEntryKey>();
        
        IndexKey token = null;
        DirectoryTableListResult listResult;
        do {
            // deviceId is dereferenced here, so a null device id throws NullPointerException
            // before any listing.
            listResult = ssTable.listPDRecords(deviceId.toString(), token);
            for (Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {                    
                final SSTableKey key = (SSTableKey)entry.getKey();
                // not checking type
                SSTablePartitionEntryKey partitionEntryKey= SSTablePartitionEntryKey.parseFrom(key.getSSTableRecordKey().getSubKey());
                partitionList.add(partitionEntryKey);
            }
            token = listResult.token;
        } while (token != null);
        
        return partitionList;
    }

    /**
     * Get blockbin UUIDs from directory table records
     * 
     * @param ssTable
     * @return
     */
    public List<SSTableBlockBinEntryKey> getBlockBinsForPartition(SSTable ssTable, String deviceId, String partitionId) throws IOException, ObjectControllerException {        
        // Pages through every BN record of the given device and partition and returns only the
        // BLOCK_BIN entries, in listing order.
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        ssTable.getDirectoryTable();
        List<SSTableBlockBinEntryKey> blockBinList = new ArrayList<SSTableBlockBinEntryKey>();
        
        IndexKey token = null;
        do {
            DirectoryTableListResult listResult = ssTable.listAllBNRecords(deviceId.toString(), partitionId, token);
            for (Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {
                final SSTableKey key = (SSTableKey)entry.getKey();
                if (key.getSSTableRecordKey().getType() != Type.BLOCK_BIN) {
                    continue;
                }

                SSTableBlockBinEntryKey blockBinEntryKey= SSTableBlockBinEntryKey.parseFrom(key.getSSTableRecordKey().getSubKey());
                blockBinList.add(blockBinEntryKey);
            }
            token = listResult.token;
        } while (token != null);
        
        return blockBinList;
    }
    
    /**
     * Turns each entry into [offset, offset+size) and lets TreeRangeSet merge connected ranges, so
     * the result is covered space rather than one range per block. For example, (0,10), (10,5) and
     * (30,4) give {[0..15), [30..34)}. A zero-size entry adds nothing, and a negative size makes
     * Range.closedOpen throw IllegalArgumentException.
     */
    static public TreeRangeSet<Long> convertBlockEntriesToTreeRangeSet(List<BlockEntry> blockEntries) {
        Preconditions.checkArgument(blockEntries != null, "blockEntries is null");
        TreeRangeSet<Long> rangeSet = TreeRangeSet.create();
        for (BlockEntry entry : blockEntries) {
            rangeSet.add(Range.closedOpen(entry.offset, entry.offset + entry.size));            
        }
        return rangeSet;
    }
    
    /**
     * Groups the message ranges by block bin id. A bin id that appears more than once has its
     * ranges unioned into the first set rather than replacing it.
     */
    public HashMap<String, TreeRangeSet<Long>> convertBlockConfirmRangesToRangeMap(List<BlockConfirmRange> confirmRanges) {
        Preconditions.checkArgument(confirmRanges != null, "confirmRanges is null");
        HashMap<String, TreeRangeSet<Long>> rangeMap = new HashMap<String, TreeRangeSet<Long>>();
        
        for (BlockConfirmRange blockBinRange : confirmRanges) {
            String blockBinId = blockBinRange.getBlockBinId();
            TreeRangeSet<Long> rangeSet = convertMessageRangesToTreeRangeSet(blockBinRange.getRangesList());
            if (rangeMap.containsKey(blockBinId)) {
                rangeMap.get(blockBinId).addAll(rangeSet);
            } else {
                rangeMap.put(blockBinId, rangeSet);
            }
            
        }
        return rangeMap;
    }
    
    /**
     * Each message range becomes [start, end). A start greater than end throws
     * IllegalArgumentException, and start equal to end adds nothing.
     */
    public TreeRangeSet<Long> convertMessageRangesToTreeRangeSet(List<BlockReallocationMessages.Range> ranges) {
        Preconditions.checkArgument(ranges != null, "ranges is null");
        TreeRangeSet<Long> rangeSet = TreeRangeSet.create();
        
        for (BlockReallocationMessages.Range range : ranges) {
            rangeSet.add(Range.closedOpen(range.getStart(), range.getEnd()));
        }
        return rangeSet;
        
    }
    
    /**
     * Inverse of convertMessageRangesToTreeRangeSet. It relies on the set holding bounded,
     * half-open ranges, since lowerEndpoint and upperEndpoint throw on an unbounded side.
     */
    public List<BlockReallocationMessages.Range> convertTreeRangeSetToMessageRanges(TreeRangeSet<Long> rangeSet) {
        Preconditions.checkArgument(rangeSet != null, "rangeSet is null");
        List<BlockReallocationMessages.Range> ranges=new ArrayList<BlockReallocationMessages.Range>();
        BlockReallocationMessages.Range.Builder rangeBuilder;
        
        for (Range<Long> range : rangeSet.asRanges()) {
            if (range.isEmpty() == false) {
                rangeBuilder = BlockReallocationMessages.Range.newBuilder();
                rangeBuilder.setStart(range.lowerEndpoint())
                    .setEnd(range.upperEndpoint());
                ranges.add(rangeBuilder.build());
            }
        }
        return ranges;
    }
    
    /**
     * Answers a confirm-range request on this table. For each requested block bin it finds busy
     * and free blocks, plus relinquish tasks for local calls, whose extent intersects any
     * requested range. It replies with the merged extents of those blocks, which can reach past
     * the requested ranges. Every requested bin gets a reply entry, empty when nothing matched.
     * Table-availability errors yield LOOKUP_FAILED and other failures yield FAILURE.
     */
    public BlockConfirmRangeResponse processConfirmBlockRangeRequest(SSTable ssTable, 
            BlockConfirmRangeRequest request, boolean isRemoteRequest) throws ObjectControllerException {
        Preconditions.checkArgument(ssTable != null, "ssTable is null");
        Preconditions.checkArgument(request != null, "request is null");
        _log.trace("processConfirmBlockRangeRequest - processing incoming request:{}",request);
        
        BlockConfirmRangeResponse.Builder responseBuilder = BlockConfirmRangeResponse.newBuilder();
        
        try {
            String ssId = request.getSsId();
            String partitionId = request.getPartitionId();
            // The level is used only in the info log below.
            int level = ssTable.getDirectoryTable().getLevel();
            responseBuilder.setSsId(ssId);
            responseBuilder.setPartitionId(partitionId);
            // SUCCESS is preset and is replaced only in the catch blocks, so a normal pass through
            // the scans keeps it.
            responseBuilder.setStatus(BlockConfirmRangeResponse.Status.SUCCESS);

            List<BlockConfirmRange> blockConfirmRanges = request.getBlockConfirmRangesList();
            // Requested ranges for the same bin are merged here, so the scan compares each block
            // against one coalesced set per bin.
            HashMap<String, TreeRangeSet<Long>> rangeMap = convertBlockConfirmRangesToRangeMap(blockConfirmRanges);
            MultiValueMap blockMap = new MultiValueMap();
            
            if (isRemoteRequest == true) {
                // for a request from another level, lock and release the level lock of each requested blockbin first
                for (String blockBinId : rangeMap.keySet()) {
                    ssTable.lockAndReleaseBlockBinLevelLock(ssId, partitionId, blockBinId);
                }
            }
            
            // find blocks of the requested blockbins within the requested ranges
            findBlocksInRange(ssTable, ssId, partitionId, rangeMap.keySet(), rangeMap, BlockEntryType.BUSYBLOCK, blockMap);
            // Free blocks go into the same blockMap as busy ones, so a bin's confirmed coverage
            // counts space held by either kind of block.
            findBlocksInRange(ssTable, ssId, partitionId, rangeMap.keySet(), rangeMap, BlockEntryType.FREEBLOCK, blockMap);
            if (isRemoteRequest == false) {
                // for a remote request, don't check relinquish tasks
                findBlocksInRange(ssTable, ssId, partitionId, rangeMap.keySet(), rangeMap, BlockEntryType.RELINQUISHTASK, blockMap);
            }
            
            BlockConfirmRange.Builder blockConfirmRangeBuilder;
            // Iterates the requested bins rather than the found ones, so the response lists each
            // requested bin once, whether or not blocks were found.
            for (String blockBinId : rangeMap.keySet()) {
                blockConfirmRangeBuilder = BlockConfirmRange.newBuilder();
                blockConfirmRangeBuilder.setBlockBinId(blockBinId);
                // MultiValueMap returns null for a bin with no collected blocks. Its default
                // collections are ArrayLists, which makes this cast hold.
                ArrayList<BlockEntry> blockList = (ArrayList<BlockEntry>) blockMap.getCollection(blockBinId);
                if (blockList != null) {
                    TreeRangeSet<Long> rangesForBlockBin = convertBlockEntriesToTreeRangeSet(blockList);
                    blockConfirmRangeBuilder.addAllRanges(convertTreeRangeSetToMessageRanges(rangesForBlockBin));
                    _log.info("processConfirmBlockRangeRequest - request:{} level:{} device:{} partition:{} blockbin:{} found matching blocks for requested ranges:{} found ranges:{}", 
                            request.getRequestId(), level, ssId, partitionId, blockBinId, rangeMap.get(blockBinId), rangesForBlockBin);
                }
                responseBuilder.addBlockConfirmRanges(blockConfirmRangeBuilder);
            }  
        } catch (ObjectControllerException ex) {
            // The four directory-table state errors mean the table could not be read and are
            // reported as LOOKUP_FAILED. processHoles stops verification on any status other than
            // SUCCESS, whichever failure it is.
            switch (ex.getError()) {
            case ERROR_DIRECTORYTABLE_INITIALIZE_FAILED:
            case ERROR_DIRECTORYTABLE_STOP_SERVING_FOR_FAILOVER:
            case ERROR_DIRECTORYTABLE_NOT_INITIALIZED:
            case ERROR_DIRECTORYTABLE_PAUSE_SERVING:
                // errors related to reading from the SSTable
                _log.error("processConfirmBlockRequest caught exception processing request:" + 
                        request.getRequestId() + " Cannot read from SSTable. setting response to LOOKUP_FAILED. error:{}", ex.getError());
                responseBuilder.setStatus(BlockConfirmRangeResponse.Status.LOOKUP_FAILED);
                break;
            default:
                _log.error("processConfirmBlockRequest caught exception processing request:" + request.getRequestId() + 
                        " setting response to FAILURE", ex);
                responseBuilder.setStatus(BlockConfirmRangeResponse.Status.FAILURE);
                break;
            }
        } catch (IOException ex) {
            // An IOException, including the InterruptedIOException from an interrupted scan, is
            // reported as FAILURE instead of propagating to the caller.
            _log.error("processConfirmBlockRequest caught exception processing request:" + request.getRequestId() + 
                    " setting response to FAILURE", ex);
            responseBuilder.setStatus(BlockConfirmRangeResponse.Status.FAILURE);
        } 

        // Reached on success and after either catch, so the caller always gets a response with
        // ssId and partitionId echoed back.
        BlockConfirmRangeResponse responseMessage = responseBuilder.build();
        _log.trace("processConfirmBlockRangeRequest - sending response:{}",responseMessage);
        return responseMessage;
    }
    
    // value is either a ByteIndexValue read from the directory table or an already parsed BlockInfoValue
    protected <T> Entry<String, BlockEntry> convertToBlockEntry(SSTableKey key, T value, Set<String> blockBinFilter) throws IOException, ObjectControllerException {
        // Returns a pair of (block bin id, entry), or null when the key's bin is not in a non-null
        // blockBinFilter, or when the key is neither FREE_BLOCK nor BUSY_BLOCK. A null filter
        // accepts every bin. Listings pass raw bytes, while processOverlap passes values already
        // parsed by lookupKeys.
        Preconditions.checkArgument(key != null, "sstablekey is null");
        Preconditions.checkArgument(value != null, "sstablekey value is null");
        Preconditions.checkArgument(value instanceof ByteIndexValue || value instanceof BlockInfoValue, 
                "value not instance of ByteIndexValue or BlockInfoValue");
        BlockEntry blockEntry=null;
        BlockInfoValue blockInfoValue = null;
        
        switch (key.getSSTableRecordKey().getType()) {
        case FREE_BLOCK:
            SSTableFreeBlockEntryKey freeBlockEntryKey = SSTableFreeBlockEntryKey.parseFrom(key.getSSTableRecordKey().getSubKey());
            // The bin filter is applied before the value is parsed, so blocks of bins outside the
            // current group cost only a key parse.
            if ((blockBinFilter != null) && (blockBinFilter.contains(freeBlockEntryKey.getBlockBinId()) == false)) {
                return null;
            }
            
            // Raw index bytes are re-serialized and parsed as a BlockInfoValue to read the block
            // size.
            if (value instanceof ByteIndexValue) {
                blockInfoValue = BlockInfoValue.parseFrom(((ByteIndexValue)value).serializeToByteString());
            } else {
                blockInfoValue = (BlockInfoValue)value;
            }
            blockEntry = new BlockEntry(BlockEntryType.FREEBLOCK, freeBlockEntryKey.getOffset(), blockInfoValue.getSize(), freeBlockEntryKey.getFreedTime());
            return new AbstractMap.SimpleEntry<String, BlockEntry>(freeBlockEntryKey.getBlockBinId(), blockEntry);
        case BUSY_BLOCK:            
            SSTableBusyBlockEntryKey busyBlockEntryKey = SSTableBusyBlockEntryKey.parseFrom(key.getSSTableRecordKey().getSubKey());
            if ((blockBinFilter != null) && (blockBinFilter.contains(busyBlockEntryKey.getBlockBinId()) == false)) {
                return null;
            }
            
            if (value instanceof ByteIndexValue) {
                blockInfoValue = BlockInfoValue.parseFrom(((ByteIndexValue)value).serializeToByteString());
            } else {
                blockInfoValue = (BlockInfoValue)value;
            }
            // A busy block keeps its chunk id only when the value has one, and otherwise stores
            // null.
            blockEntry = new BlockEntry(BlockEntryType.BUSYBLOCK, busyBlockEntryKey.getOffset(), blockInfoValue.getSize(), blockInfoValue.hasChunkId() ? blockInfoValue.getChunkId() : null);
            return new AbstractMap.SimpleEntry<String, BlockEntry>(busyBlockEntryKey.getBlockBinId(), blockEntry);
        // Any other record type is logged and mapped to null, which callers treat the same as a
        // filtered-out entry.
        default:
            _log.error("convertToBlockEntry - SSTableKey is of type:{}, exepecting BUSY_BLOCK or FREE_BLOCK", 
                    key.getSSTableRecordKey().getType());
            break;
        }
        return null;
    }
    
    /**
     * Builds a RELINQUISHTASK entry from a relinquish task record. The offset and bin come from
     * the task key, and the size and free time come from the parsed SendBlockTaskInfoValue. Like
     * the other overload, it returns null when the bin is not in a non-null filter.
     */
    protected Entry<String, BlockEntry> convertToBlockEntry(SSTableTaskKey key, ByteIndexValue value, Set<String> blockBinFilter) throws IOException, ObjectControllerException {
        Preconditions.checkArgument(key != null, "sstablekey is null");
        Preconditions.checkArgument(value != null, "sstablekey value is null");

        BlockEntry blockEntry=null;
        SSTableBlockLevelTaskKey taskKey = key.getSSTableBlockLevelTaskKey();
        if ((blockBinFilter != null) && (blockBinFilter.contains(taskKey.getBlockBinId()) == false)) {
            return null;
        }            
        
        SendBlockTaskInfoValue taskValue = SendBlockTaskInfoValue.parseFrom(value.serializeToByteString());
        blockEntry = new BlockEntry(BlockEntryType.RELINQUISHTASK, taskKey.getOffset(), taskValue.getSize(), taskValue.getFreeTime());     
        // Logged at info for every task entry, so a partition with many relinquish tasks produces
        // one line per task on each local confirm.
        _log.info("ConvertToBlockEntry for RELINQUISHTASK created blockEntry:{}", blockEntry);
        return new AbstractMap.SimpleEntry<String, BlockEntry>(taskKey.getBlockBinId(), blockEntry);
    }
    
    /**
     * A null rangeMap makes findBlocksInRange keep every entry of the allowed bins, which is how
     * processPartition gathers whole bins.
     */
    protected void findBlocks(SSTable ssTable, String ssId, String partitionId, HashSet<String> allowedBlockBinIds, BlockEntryType blockType, MultiValueMap blockMap) throws IOException, ObjectControllerException {
        findBlocksInRange(ssTable, ssId, partitionId, allowedBlockBinIds, null, blockType, blockMap);
    }
    
    /**
     * Lists every record of one kind for the device and partition by prefix, in batches of
     * _batchSize, and appends each converted entry to blockMap under its bin id. A bin present in
     * rangeMap keeps only blocks that intersect one of its ranges. A bin absent from rangeMap but
     * allowed by the filter keeps all its blocks.
     */
    protected void findBlocksInRange(SSTable ssTable, String ssId, String partitionId, 
            Set<String> allowedBlockBinIds, HashMap<String, TreeRangeSet<Long>> rangeMap, BlockEntryType blockType, MultiValueMap blockMap) throws IOException, ObjectControllerException {
        if (_log.isDebugEnabled()) {
            _log.debug("findBlocksInRange for device:{} partition:{} type:{}", ssId, partitionId, blockType);
        }
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        Preconditions.checkArgument(blockMap != null, "blockMap is null");
        DirectoryTableInterface dirTable = ssTable.getDirectoryTable();
        int level = ssTable.getDirectoryTable().getLevel();
        int count=0;
        IndexKey token = null;
        IndexKey key=null;
        Preconditions.checkArgument(blockType != null, "blockType is null");
        // VIRTUALBLOCK is rejected because there are no stored records of that kind to list.
        Preconditions.checkArgument((blockType == BlockEntryType.BUSYBLOCK) || (blockType == BlockEntryType.FREEBLOCK) ||
                (blockType == BlockEntryType.RELINQUISHTASK), "blockType is invalid: " + blockType);
        
        switch (blockType) {
        case BUSYBLOCK:
            key = SSTableKey.createBusyBlockEntryListingPrefixKey(ssId, partitionId);
            break;
        case FREEBLOCK:
            key = SSTableKey.createFreeBlockEntryListingPrefixKey(ssId, partitionId);
            break;
        case RELINQUISHTASK:
            key = SSTableTaskKey.createRelinquishBlockTaskPrefixKey(ssId, partitionId);
            break;
        default:
            // do nothing, already checked
            break;
        }
        do {
            // Each call returns at most _batchSize entries under the prefix key, plus a token for
            // the next batch.
            DirectoryTableListResult listResult = dirTable.list(key, token, _batchSize, null);
            BlockEntry blockEntry=null;
            BlockInfoValue blockInfoValue = null;
            
            if (_log.isDebugEnabled()) {
                _log.debug("findBlocksInRange: dirTable.list returned {} values for listinKey:|{}| token==null:{}", listResult.entryList.size(), key, (token == null));
            }
            for (Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {
                SchemaKeyBase schemaKey = (SchemaKeyBase)entry.getKey();
                Entry<String, BlockEntry> convertedEntry = null;

                // Relinquish task listings yield SSTableTaskKey keys and block listings yield
                // SSTableKey keys. Pairing a type with the wrong listing would throw
                // ClassCastException.
                if (blockType == BlockEntryType.RELINQUISHTASK) {
                    convertedEntry = convertToBlockEntry((SSTableTaskKey)schemaKey, (ByteIndexValue)entry.getValue(), allowedBlockBinIds);
                }else {
                    convertedEntry = convertToBlockEntry((SSTableKey)schemaKey, (ByteIndexValue)entry.getValue(), allowedBlockBinIds);
                }
                
                if (convertedEntry != null) {
                    blockEntry = convertedEntry.getValue();
                    String blockBinId = convertedEntry.getKey();
                    if ((rangeMap != null) && (rangeMap.containsKey(blockBinId) == true)) {
                        // Example: a block at offset 100 of size 50 is [100,150). Against a
                        // requested [140,200) it is connected and the intersection [140,150) is
                        // non-empty, so it is kept. Against [150,200) it is connected only by
                        // adjacency and the intersection is empty, so it is not kept. isConnected
                        // must be checked first because intersection throws on disconnected
                        // ranges.
                        Range<Long> currentRange = Range.closedOpen(blockEntry.offset, blockEntry.offset + blockEntry.size);
                        Set<Range<Long>> rangesToCompare = rangeMap.get(blockBinId).asRanges();
                        for (Range<Long> testRange :rangesToCompare) {
                            if (currentRange.isConnected(testRange) && (currentRange.intersection(testRange).isEmpty() == false)) {
                                blockMap.put(blockBinId, blockEntry);
                                count++;
                                if (_log.isDebugEnabled()) {
                                    _log.debug("findBlocksInRange: found block in range level:{} device:{} partition:{} blockbin:{} type:{} offset:{} size:{} range:{} count:{}", 
                                            level, ssId, partitionId, blockBinId, blockEntry.blockType, blockEntry.offset, blockEntry.size, testRange, count);                   
                                }                            
                                // Stops at the first matching range, so a block is added at most
                                // once however many requested ranges it touches.
                                break;
                            } else {
                                if (_log.isDebugEnabled()) {
                                    _log.debug("findBlocksInRange: block not in range level:{} device:{} partition:{} blockbin:{} type:{} offset:{} size:{} range:{}", 
                                        level, ssId, partitionId, blockBinId, blockEntry.blockType, blockEntry.offset, blockEntry.size, testRange);                                
                                }
                            }                           
                            // The 1 ms sleep follows each comparison that did not match. For
                            // example, 1000 blocks checked against 3 ranges that none of them
                            // touch add about 3 seconds to the scan.
                            try {
                                // rest after doing a test, let other process get access to the cpu. This can be a very long process
                                Thread.sleep(1);
                            } catch (InterruptedException iex) {
                                // keep the interrupt status and stop the scan
                                Thread.currentThread().interrupt();
                                // InterruptedIOException is an IOException, so callers'
                                // IOException handling applies. processConfirmBlockRangeRequest,
                                // for example, turns it into a FAILURE response.
                                throw new InterruptedIOException("findBlocksInRange interrupted for device:" + ssId + " partition:" + partitionId);
                            }
                        }
                    } else {
                        // add all blocks for this device and partition
                        blockMap.put(blockBinId, blockEntry);
                        count++;
                        if (_log.isDebugEnabled()) {
                            _log.debug("findBlocksInRange: found block level:{} device:{} partition:{} blockbin:{} type:{} offset:{} size:{} count:{}", 
                                    level, ssId, partitionId, blockBinId, blockEntry.blockType, blockEntry.offset, blockEntry.size, count);                   
                        }
                    }
                }
            }
            // The loop exits before sleeping when there is no next batch, so the final batch is
            // not followed by a pause.
            token = listResult.token;
            if (token == null) {
                break;
            }
            try {
                // rest after every batch, let other process get access to the cpu
                if (scanPauseMillis > 0) {
                    Thread.sleep(scanPauseMillis);
                }
            } catch (InterruptedException iex) {
                // keep the interrupt status and stop the scan
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("findBlocksInRange interrupted for device:" + ssId + " partition:" + partitionId);
            }
        } while (token != null);
    }
        
    /**
     * Re-reads the exact current record for each BUSYBLOCK or FREEBLOCK entry and returns the ones
     * that still exist, with their parsed values. A free block key includes freedTime, so a free
     * entry matches only a record freed at that same time. Entries of other types are skipped, so
     * holes, virtual blocks and relinquish tasks never appear in the result.
     */
    public Map<SSTableKey, BlockInfoValue> lookupKeys(SSTable ssTable, String ssId, String partitionId, 
            String blockBinId, List<BlockEntry> entries) throws IOException, ObjectControllerException {
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        Preconditions.checkArgument(entries != null, "entries is null");
        Map<SSTableKey, BlockInfoValue> foundKeys = new HashMap<>();
        int level = ssTable.getDirectoryTable().getLevel();
        
        for (BlockEntry entry : entries) {
            SSTableKey key = null;
            ByteIndexValue valueBytes = null;
            switch (entry.blockType) {
            case BUSYBLOCK:
                key = SSTableKey.createBusyBlockEntryKey(ssId, partitionId, blockBinId, entry.offset);
                // A null result means the record has been removed or changed since the scan, and
                // such records drop out of the verification.
                valueBytes = (ByteIndexValue)ssTable.getDirectoryTable().get(key);
                if (valueBytes != null) {
                    _log.debug("lookupKeys found busyblock for level:{} device:{} partition:{} blockbin:{} key:{}", level, ssId, partitionId, blockBinId, key);
                    BlockInfoValue value = BlockInfoValue.parseFrom(valueBytes.serializeToByteString());
                    foundKeys.put(key,  value);
                } else {
                    _log.debug("lookupKeys did not find busyblock for level:{} device:{} partition:{} blockbin:{} key:{}", level, ssId, partitionId, blockBinId, key);
                }
                break;
            case FREEBLOCK:
                key = SSTableKey.createFreeBlockEntryKey(ssId, partitionId, blockBinId, entry.offset, entry.freedTime);
                valueBytes = (ByteIndexValue)ssTable.getDirectoryTable().get(key);
                if (valueBytes != null) {
                    _log.debug("lookupKeys found freeblock for level:{} device:{} partition:{} blockbin:{} key:{}", level, ssId, partitionId, blockBinId, key);
                    BlockInfoValue value = BlockInfoValue.parseFrom(valueBytes.serializeToByteString());
                    foundKeys.put(key,  value);
                } else {
                    _log.debug("lookupKeys did not find freeblock for level:{} device:{} partition:{} blockbin:{} key:{}", level, ssId, partitionId, blockBinId, key);
                }
                break;
            default:
                // ignore, can't handle these
                break;
            }
        }
        return foundKeys;
    }
    
    /**
     * Confirms a DUPLICATE by looking its entries up again. It reports only if more than one of
     * them still exists; if the records changed since the scan and one or none remain, nothing is
     * logged. A lookup failure is logged with the context and rethrown.
     */
    public void processDuplicate(SSTable ssTable, String ssId, String partitionId, String blockBinId, BlockErrorEntry errorEntry) throws IOException, ObjectControllerException {
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        Preconditions.checkArgument(errorEntry != null, "errorEntry is null");
        Preconditions.checkArgument(errorEntry.errorType == BlockErrorType.DUPLICATE, "errorEntry.errorType = " + errorEntry.errorType);
        int level = ssTable.getDirectoryTable().getLevel();
        
        try {
            Map<SSTableKey, BlockInfoValue> existingKeys = lookupKeys(ssTable, ssId, partitionId, blockBinId, errorEntry.entries);
            if (existingKeys.size() > 1) {
                // this is an error condition. This is where we expect a unique key, but find multiple keys
                _log.error("WSCritical: {} duplicate keys detected for level:{} device:{} partition:{} blockbin:{} offset:{} keys:{}", existingKeys.size(), level, 
                        ssId, partitionId, blockBinId, errorEntry.startingOffset, existingKeys);
            }
        } catch (IOException | ObjectControllerException ex) {
            _log.error("Error processing duplicate block error entry for level:{} device:{} partition:{} blockbin:{}", 
                    new Object[]{level, ssId, partitionId, blockBinId, errorEntry}, ex);
            throw ex;
        }        
    }
    
    /**
     * Confirms a BOUNDARY error. A single still-existing key is enough to report, because one
     * block past the bin end is already an error.
     */
    public void processBoundaryError(SSTable ssTable, String ssId, String partitionId, String blockBinId, BlockErrorEntry errorEntry) throws IOException, ObjectControllerException {
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        Preconditions.checkArgument(errorEntry != null, "errorEntry is null");
        Preconditions.checkArgument(errorEntry.errorType == BlockErrorType.BOUNDARY, "errorEntry.errorType = " + errorEntry.errorType);
        int level = ssTable.getDirectoryTable().getLevel();
        
        try {
            Map<SSTableKey, BlockInfoValue> existingKeys = lookupKeys(ssTable, ssId, partitionId, blockBinId, errorEntry.entries);
            if (existingKeys.size() > 0) {
                // this is an error condition. This is where we expect a block within the blockbin, but find a block that goes beyond the blockbin size
                _log.error("WSCritical: boundary error, block(s) detected exceeding blockbin size for level:{} device:{} partition:{} blockbin:{} blockbin size:{} keys:{}",
                        level, ssId, partitionId, blockBinId, errorEntry.blockBinSize, existingKeys);
            }
        } catch (IOException | ObjectControllerException ex) {
            _log.error("Error processing boundary block error entry for level:{} device:{} partition:{} blockbin:{} entry:{}", new Object[]{level, ssId, partitionId, blockBinId, errorEntry}, ex);
            throw ex;
        }        
    }
    
    /**
     * Confirms an OVERLAP by looking its entries up again; fewer than two surviving keys means
     * nothing is reported. If some but not all entries survive and reprocess is true, the
     * survivors are rebuilt as block entries and checked again without hole or boundary detection.
     * Otherwise every survivor is reported, with skippedEntries added to the count. Example: 3
     * scanned entries with 2 surviving and reprocess true are re-walked, and produce no error if
     * the 2 no longer overlap.
     */
    public void processOverlap(SSTable ssTable, String ssId, String partitionId, String blockBinId, BlockErrorEntry errorEntry, 
            boolean reprocess, long startTime) throws IOException, ObjectControllerException, InterruptedException {
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        Preconditions.checkArgument(errorEntry != null, "errorEntry is null");
        Preconditions.checkArgument(errorEntry.errorType == BlockErrorType.OVERLAP, "errorEntry.errorType = " + errorEntry.errorType);
        int level = ssTable.getDirectoryTable().getLevel();
        
        try {
            Map<SSTableKey, BlockInfoValue> existingKeys = lookupKeys(ssTable, ssId, partitionId, blockBinId, errorEntry.entries);
            if (existingKeys.size() > 1) {    
                // Entries skipped by the _maxOverlappingKeys cap were never stored in entries, so
                // they are neither looked up nor counted in this comparison.
                if ((existingKeys.size() != errorEntry.entries.size()) && (reprocess == true)) {
                    // if we found less keys than were discovered in the first pass,
                    // then try reprocessing before reporting the error
                    ArrayList<BlockEntry>newBlockList = new ArrayList<>();
                    Entry<String, BlockEntry> convertedEntry;
                    for (Entry<SSTableKey, BlockInfoValue> entry : existingKeys.entrySet()) {
                        // With a null filter and a parsed BlockInfoValue, this takes the
                        // already-parsed branch of the generic converter.
                        convertedEntry = convertToBlockEntry(entry.getKey(), entry.getValue(), null);
                        if (convertedEntry != null) {
                            newBlockList.add(convertedEntry.getValue());
                        }
                    }
                    
                    // A bin size of -1 turns off the boundary and trailing-hole checks, and
                    // findHoles false turns off gap holes, so only duplicates and overlaps can
                    // come back.
                    List<BlockErrorEntry> blockBinErrorEntries = processBlockEntries(ssId, partitionId, blockBinId, newBlockList, -1, false);
                    if (blockBinErrorEntries.size() > 0) {
                        // allowRecheck is false here, so an overlap found in this second pass is
                        // reported directly instead of recursing again.
                        processBlockErrorEntries(ssTable, ssId, partitionId, blockBinId, blockBinErrorEntries, false, startTime);
                    }
                } else {
                    // this is an error condition. This is where we expect a unique key, but find multiple keys
                    _log.error("WSCritical: {} overlapping keys ({} skipped) detected for level:{} device:{} partition:{} blockbin:{} offset:{} keys:{}",
                            existingKeys.size() + errorEntry.skippedEntries, errorEntry.skippedEntries, level, 
                            ssId, partitionId, blockBinId, errorEntry.startingOffset, existingKeys);                    
                }
            }
        } catch (IOException | ObjectControllerException | InterruptedException ex) {
            _log.error("Error processing overlap block error entry for level:{} device:{} partition:{} blockbin:{}", 
                    new Object[]{level, ssId, partitionId, blockBinId, errorEntry}, ex);
            throw ex;
        }      
    }
    
    /**
     * Verifies all hole ranges of a partition at once. It first asks this table which ranges are
     * covered by busy, free or relinquish entries, and returns quietly if every range is covered.
     * Otherwise it asks the other level up to maxRemoteAttempts times, unioning what each
     * successful reply confirms. After a round that covers everything, or after the last round, it
     * logs each bin as a benign hole or as a WSCritical hole. A non-SUCCESS reply ends
     * verification with an error log and no verdict.
     */
    public void processHoles(SSTable ssTable, String ssId, String partitionId, HashMap<String, TreeRangeSet<Long>> holeRangeMap, long startTime) throws IOException, ObjectControllerException, InterruptedException {
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        Preconditions.checkArgument(holeRangeMap != null, "holeMap is null");
        int level = ssTable.getDirectoryTable().getLevel();

        // The adjacent-level list is built only for log messages. The requests themselves pick
        // their levels in lookupHoleRange.
        String toLevel = getAdjacentLevelsString(ssTable);
        
        // handle local verification
        HashMap<String, TreeRangeSet<Long>> localResponseRangeMap = null;
        // The local lookup runs processConfirmBlockRangeRequest in-process with isRemoteRequest
        // false, so relinquish tasks count as covering a hole here but not in the remote rounds.
        Entry<Status, HashMap<String, TreeRangeSet<Long>>> response = lookupHoleRange(ssTable, ssId, partitionId, holeRangeMap, startTime, true);
        if (response.getKey() == Status.SUCCESS) {
            // local response to the request was successful, check to see if ranges are empty. This would indicate that all holes were accounted for
            localResponseRangeMap = response.getValue();
            // Keys of the hole map are kept even when a bin's set becomes empty, so later loops
            // still visit fully confirmed bins.
            HashMap<String, TreeRangeSet<Long>> localCompareRangeMap = subtractHoleRangeSets(holeRangeMap, localResponseRangeMap);
            if (allRangesEmpty(localCompareRangeMap) == true) {
                // all ranges confirmed locally. no need to check adjacent levels
                for (String blockBinId : localCompareRangeMap.keySet()) {
                    TreeRangeSet<Long> compareRangeSet = localCompareRangeMap.get(blockBinId);
                    _log.info("processHoles - benign hole verified for level:{} device:{} partition:{} blockbin:{} locally confirmed ranges:{}", level, ssId, partitionId, blockBinId, localResponseRangeMap.get(blockBinId));
                }
                return;
            }
            
            _log.info("processHoles - checking adjacent level. local verification did not account for all hole for level:{} device:{} partition:{} remaining ranges:{}", level, ssId, partitionId, localCompareRangeMap);
            
            // local response shows holes, but holes may not have been confirmed locally. Check adjacent levels
            HashMap<String, TreeRangeSet<Long>> baselineRangeMap = localCompareRangeMap;
            HashMap<String, TreeRangeSet<Long>> remoteSumRangeMap = null;
            for (int i=1;i <=maxRemoteAttempts; i++) {
                // do lookup for remote levels, continue with additional attempts depending upon configured value for ssm verification max remote attempts
                response = lookupHoleRange(ssTable, ssId, partitionId, baselineRangeMap, startTime, false);
                if (response.getKey() == Status.SUCCESS) {
                    // remote response to the request was successful, check to see if ranges are empty. This would indicate that all holes were accounted for
                    if (remoteSumRangeMap != null) {
                        // we've had successful attempts prior to this. add the most recent response to the compare. This map is for later logging and info retrieval
                        remoteSumRangeMap = addHoleRangeSets(remoteSumRangeMap, response.getValue());
                    } else {
                        remoteSumRangeMap = response.getValue();
                    }
                    
                    HashMap<String, TreeRangeSet<Long>> remoteCompareRangeMap = subtractHoleRangeSets(baselineRangeMap, remoteSumRangeMap);
                    boolean rangesEmpty = allRangesEmpty(remoteCompareRangeMap);
                    // The last attempt produces a verdict even when ranges remain, and any
                    // remaining range is reported as a hole.
                    if ((rangesEmpty == true) || (i == maxRemoteAttempts)) {
                        _log.debug("processHoles - processing results for blockbins:{} rangesEmpty:{} remote range requests:{} out of {}",
                                remoteCompareRangeMap.keySet(), rangesEmpty, i, maxRemoteAttempts);
                        for (String blockBinId : remoteCompareRangeMap.keySet()) {
                            TreeRangeSet<Long> compareRangeSet = remoteCompareRangeMap.get(blockBinId);
                            if (compareRangeSet.isEmpty() == true) {
                                _log.info("processHoles - benign hole verified for level:{} device:{} partition:{} blockbin:{} local ranges:{} attempts:{} adjacent levels:{} returned confirmed ranges:{}", level, ssId, partitionId, blockBinId, localResponseRangeMap.get(blockBinId), i, toLevel, remoteSumRangeMap.get(blockBinId));
                            } else {
                                // this is a problem, the adjacent levels did not contain the same as the local level
                                _log.error("WSCritical: hole discovered for level:{} device:{} partition:{} blockbin:{} attempts:{} ranges:{} derived from local discovered hole ranges:{} minus confirmed ranges from adjacent levels:{} ranges:{}", level, ssId, partitionId, 
                                        blockBinId, i, compareRangeSet, localResponseRangeMap.get(blockBinId), toLevel, remoteSumRangeMap.get(blockBinId)==null ? "[]" : remoteSumRangeMap.get(blockBinId));
                            }
                        }
                        break;
                    } else {
                        _log.info("processHoles - response from blockConfirmRequest to levels:{} did not find all hole ranges, retrying with remaining ranges after delay", toLevel);
                        // The sleep happens only between rounds that still have uncovered ranges,
                        // never after the final round.
                        if (delayValidationSeconds > 0) {
                            TimeUnit.SECONDS.sleep(delayValidationSeconds);
                        }
                    }
                } else {
                    // response code is not SUCCESS
                    // nothing to do, don't know where else to look. Log an error and exit
                    _log.error("processHoles - remote verification failed. unable to verify hole at this time found in level:{} device:{} partition:{} unverified holes:{}. adjacent level:{} remote response:{}", 
                            level, ssId, partitionId, baselineRangeMap, toLevel, response.getKey());
                    break;
                }
            }
        } else {
            // local response code is not SUCCESS
            // nothing to do, don't know where to look
            _log.error("processHoles - local verification failed. unable to verify hole at this time found in level:{} device:{} partition:{} detected holes:{}. response:{}",
                    level, ssId, partitionId, holeRangeMap, response.getKey());
        }
    }
    
    /**
     * The local path builds one request and answers it in-process. The remote path sends a
     * separate request to each of levels 1 and 2 other than this table's level, and unions the
     * ranges of successful replies. The first non-SUCCESS reply stops the loop, and its status is
     * returned. When no reply succeeded the returned map is null, and callers read the map only
     * when the status is SUCCESS.
     */
    public Entry<Status, HashMap<String, TreeRangeSet<Long>>> lookupHoleRange(SSTable ssTable, String ssId, 
            String partitionId, HashMap<String, TreeRangeSet<Long>> holeRangeMap, long startTime, boolean isLocal) throws IOException, ObjectControllerException, InterruptedException {
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        Preconditions.checkArgument(holeRangeMap != null, "holeMap is null");
        HashMap<String, TreeRangeSet<Long>> baselineRangeMap = holeRangeMap;
        BlockConfirmRangeRequest request= null;
        HashMap<String, TreeRangeSet<Long>> responseRangeMap = null;
        BlockConfirmRangeResponse confirmRangeResponse = null;
        Status status = null;

        if (isLocal == true) {
            _log.debug("processHoles - calling processConfirmBlockRange locally request:{}",request);  
            request = createBlockConfirmRangeRequest(ssTable, ssId, partitionId, baselineRangeMap);
            confirmRangeResponse = processConfirmBlockRangeRequest(ssTable, request, false);
            status = confirmRangeResponse.getStatus();
            if (status == Status.SUCCESS) {
                responseRangeMap = convertBlockConfirmRangesToRangeMap(confirmRangeResponse.getBlockConfirmRangesList());
            }           
        } else {
            int level = ssTable.getDirectoryTable().getLevel();
            // Levels are fixed to 1 and 2, so a level-1 table asks only level 2, a level-2 table
            // asks only level 1, and any other level asks both.
            for (int toLevel=1;toLevel<=2;toLevel++) {
                // for all adjacent levels, create request and call
                if (toLevel != level) {
                    // A fresh request with a new random id is built for each level, so each
                    // level's reply and log lines can be told apart.
                    request = createBlockConfirmRangeRequest(ssTable, ssId, partitionId, baselineRangeMap);
                    String requestId = request.getRequestId();
                    _log.debug("processHoles - calling processConfirmBlockRange to adjacent level:{} request id:{} request:{}", toLevel, requestId, request);  
                    confirmRangeResponse = _ssm2ssmClient.sendBlockConfirmRangeRequest(ssTable.getDirectoryTable(), toLevel, request);
                    status = confirmRangeResponse.getStatus();
                    if (status == Status.SUCCESS) {
                        if (responseRangeMap == null) {
                            responseRangeMap = convertBlockConfirmRangesToRangeMap(confirmRangeResponse.getBlockConfirmRangesList());
                        } else {
                            responseRangeMap = addHoleRangeSets(responseRangeMap, convertBlockConfirmRangesToRangeMap(confirmRangeResponse.getBlockConfirmRangesList()));
                        }
                    } else {
                        // stop all processing if we receive back anything other than success
                        _log.error("processHoles - calling processConfirmBlockRange to adjacent level:{} requeset id:{} returned error:{}", toLevel, requestId, status);
                        break;
                    }
                    confirmRangeResponse = null;
                }
            }            
        }
        Entry<Status, HashMap<String, TreeRangeSet<Long>>> responseEntry = Maps.immutableEntry(status, responseRangeMap);
        return responseEntry;
    }
    
    /**
     * Gives "2" for a level-1 table, "1" for level 2, and "1,2" for any other level, matching the
     * levels lookupHoleRange contacts.
     */
    public String getAdjacentLevelsString(SSTable ssTable) {
        int level = ssTable.getDirectoryTable().getLevel();
        List<Integer> levels = new ArrayList<Integer>();
        for (int toLevel=1;toLevel<=2;toLevel++) {
            // collect all adjacent levels
            if (toLevel != level) {
                levels.add(Integer.valueOf(toLevel));
            }
        }
        return Joiner.on(",").join(levels);
    }
    
    /**
     * An empty map counts as all empty, which is also the result when every bin's set has been
     * fully subtracted.
     */
    protected boolean allRangesEmpty(HashMap<String, TreeRangeSet<Long>> rangeMap) {
        boolean allEmpty = true;
        for (TreeRangeSet<Long> rangeSet : rangeMap.values()) {
            if (rangeSet.isEmpty() == false) {
                allEmpty = false;
                break;
            }
        }
        return allEmpty;
    }
    
    /**
     * Unions the virtual hole entries of every HOLE error per bin, so adjacent holes collapse into
     * one range. For example, holes [30,40) and [40,60) become [30..60).
     */
    protected HashMap<String, TreeRangeSet<Long>> convertBlockEntryHoleMaptoTreeRangeMap(MultiValueMap holeMap) {
        Preconditions.checkArgument(holeMap != null, "holeMap is null");
        HashMap<String, TreeRangeSet<Long>> rangeMap = new HashMap<>();
        for (String blockBinId : (Set<String>)holeMap.keySet()) {
            ArrayList<BlockErrorEntry> errorEntries = (ArrayList<BlockErrorEntry>)holeMap.getCollection(blockBinId);
            TreeRangeSet<Long> holeRanges = TreeRangeSet.create();
            for (BlockErrorEntry errorEntry : errorEntries) {
                TreeRangeSet<Long> currentRanges = convertBlockEntriesToTreeRangeSet(errorEntry.entries);
                holeRanges.addAll(currentRanges);
            }
            rangeMap.put(blockBinId, holeRanges);
        }
        return rangeMap;
    }
    
    /**
     * The request carries this table's level as fromLevel and a random UUID as request id. Only
     * bins with non-empty ranges are included.
     */
    protected BlockConfirmRangeRequest createBlockConfirmRangeRequest(SSTable ssTable, 
            String ssId, String partitionId, HashMap<String, TreeRangeSet<Long>> holeRangeMap) {
        BlockConfirmRangeRequest.Builder requestBuilder = BlockConfirmRangeRequest.newBuilder();
        requestBuilder.setSsId(ssId);
        requestBuilder.setPartitionId(partitionId);
        requestBuilder.setRequestId(UUID.randomUUID().toString());
        requestBuilder.setFromLevel(ssTable.getDirectoryTable().getLevel());
        addConfirmRangesToRequest(requestBuilder, holeRangeMap);
        BlockConfirmRangeRequest request = requestBuilder.build();
        return request;
    }
    
    /**
     * Bins with empty range sets are omitted, so a request never asks about space that is already
     * confirmed.
     */
    protected BlockConfirmRangeRequest.Builder addConfirmRangesToRequest(BlockConfirmRangeRequest.Builder requestBuilder, HashMap<String, TreeRangeSet<Long>> holeRangeMap) {
        for (String blockBinId : holeRangeMap.keySet()) {
            TreeRangeSet<Long> holeRange = holeRangeMap.get(blockBinId);                
            
            // only add ranges that we can use
            if (holeRange.isEmpty() == false) {
                BlockConfirmRange.Builder confirmRangeBuilder = BlockConfirmRange.newBuilder();
                confirmRangeBuilder.setBlockBinId(blockBinId);
                List<BlockReallocationMessages.Range> messageRanges = convertTreeRangeSetToMessageRanges(holeRange);
                confirmRangeBuilder.addAllRanges(messageRanges);
                requestBuilder.addBlockConfirmRanges(confirmRangeBuilder.build());
            }
        }
        return requestBuilder;
    }
    
    /**
     * Subtract all ranges found from the response map from the initial hole range map. 
     * 
     * @param holeRangeMap
     * @param responseRangeMap
     * @return
     */
    protected HashMap<String, TreeRangeSet<Long>> subtractHoleRangeSets(HashMap<String, TreeRangeSet<Long>> holeRangeMap,  HashMap<String, TreeRangeSet<Long>> responseRangeMap){
        // Copies each hole set before removing, so neither input map is changed. Bins present only
        // in the response are ignored. Example: {[0,100)} minus {[20,30), [90,120)} leaves
        // {[0,20), [30,90)}.
        HashMap<String, TreeRangeSet<Long>> compareHoleRangeMap = new HashMap<String, TreeRangeSet<Long>>();
        
        // find all holemap ranges that were not accounted for in the response
        for (Entry<String, TreeRangeSet<Long>> entry : holeRangeMap.entrySet()) {
            String blockBinId = entry.getKey();
            TreeRangeSet<Long> compareRangeSet = TreeRangeSet.create(entry.getValue());
            compareHoleRangeMap.put(blockBinId, compareRangeSet);
            TreeRangeSet<Long> responseRangeSet = responseRangeMap.get(blockBinId);
            if (responseRangeSet != null) {
                // if there is a response range for this blockbin, subtract it from the request range. If they're emtpy at some time, that's good.
                compareRangeSet.removeAll(responseRangeSet);                    
            }
        }
        return compareHoleRangeMap;
    }
    
    /**
     * Builds a new map of fresh sets holding the per-bin union of both inputs. Neither input's
     * sets are modified, so the earlier response maps in processHoles stay intact. Example:
     * {a:[0,10)} plus {a:[10,20), b:[5,6)} gives {a:[0,20), b:[5,6)}.
     */
    public HashMap<String, TreeRangeSet<Long>> addHoleRangeSets(HashMap<String, TreeRangeSet<Long>> rangeMapA, HashMap<String, TreeRangeSet<Long>> rangeMapB) {
        HashMap<String, TreeRangeSet<Long>> resultRangeMap = new HashMap<>();
        
        for (Entry<String, TreeRangeSet<Long>> entry : rangeMapA.entrySet()) {
           String blockBinId = entry.getKey();
           TreeRangeSet<Long> resultRangeSet = TreeRangeSet.create();
           resultRangeSet.addAll(entry.getValue());
           resultRangeMap.put(blockBinId, resultRangeSet);
        }
        for (Entry<String, TreeRangeSet<Long>> entry : rangeMapB.entrySet()) {
            String blockBinId = entry.getKey();
            TreeRangeSet<Long> resultRangeSet = resultRangeMap.get(blockBinId);
            if (resultRangeSet == null) {
                resultRangeSet = TreeRangeSet.create();
            }
            resultRangeSet.addAll(entry.getValue());
            resultRangeMap.put(blockBinId, resultRangeSet);
         }
        _log.debug("addHoleRangeSets - rangeMapA:{} rangeMapB:{} added resultRangeMap:{}", rangeMapA, rangeMapB, resultRangeMap);
        return resultRangeMap;
    }
    
    protected HashMap<String, TreeRangeSet<Long>> convertBlockConfirmRangeResponse(BlockConfirmRangeResponse rangeResponse) {
        List<BlockConfirmRange> responseRanges = rangeResponse.getBlockConfirmRangesList();
        HashMap<String, TreeRangeSet<Long>> responseRangeMap = convertBlockConfirmRangesToRangeMap(responseRanges);
        
        return responseRangeMap;
    }
    
    /**
     * Puts every entry under the single given bin id and hands off to the map-based overload.
     */
    public void processBlockErrorEntries(SSTable ssTable, String ssId, String partitionId, String blockBinId, List<BlockErrorEntry> errorEntries, boolean allowRecheck, long startTime) throws IOException, ObjectControllerException, InterruptedException {
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        Preconditions.checkArgument(errorEntries != null, "errorEntries is null");
        MultiValueMap errorMap = new MultiValueMap();
        for (BlockErrorEntry entry : errorEntries) {
            errorMap.put(blockBinId, entry);
        }
        processBlockErrorEntries(ssTable, ssId, partitionId, errorMap, allowRecheck, startTime);
    }
    
    /**
     * Handles duplicates, overlaps and boundary errors immediately, one at a time. It defers all
     * holes so they are verified together in one processHoles call covering every bin in the map.
     * An exception from any check stops the loop, so the remaining entries and all deferred holes
     * are not verified.
     */
    @SuppressWarnings("unchecked")
    public void processBlockErrorEntries(SSTable ssTable, String ssId, String partitionId, MultiValueMap errorMap, boolean allowRecheck, long startTime) throws IOException, ObjectControllerException, InterruptedException {
        Preconditions.checkArgument(ssTable != null, "sstable is null");
        Preconditions.checkArgument(errorMap != null, "errorMap is null");
        MultiValueMap holeEntries = new MultiValueMap();
        ArrayList<BlockErrorEntry> errorEntries;
        
        for (String blockBinId : (Set<String>)errorMap.keySet()) {
            errorEntries = (ArrayList<BlockErrorEntry>)errorMap.getCollection(blockBinId);
            if (errorEntries != null) {
                for (BlockErrorEntry errorEntry : errorEntries) {
                    switch (errorEntry.errorType) {
                    case DUPLICATE:
                        processDuplicate(ssTable, ssId, partitionId, blockBinId, errorEntry);
                        break;
                    case HOLE:
                        // add all holes to the same map and process them all together
                        holeEntries.put(blockBinId, errorEntry);
                        break;
                    case OVERLAP:
                        processOverlap(ssTable, ssId, partitionId, blockBinId, errorEntry, allowRecheck, startTime);
                        break;
                    case BOUNDARY:
                        processBoundaryError(ssTable, ssId, partitionId, blockBinId, errorEntry);
                        break;
                    default:
                        _log.error("processBlockErrorEntries unknown errorType:{}",errorEntry.errorType);
                        break;
                    }
                }
            }
        }
        
        // For a commons-collections MultiValueMap, size counts keys, so this holds whenever any
        // bin has at least one hole.
        if (holeEntries.size() > 0) {
            processHoles(ssTable, ssId, partitionId, convertBlockEntryHoleMaptoTreeRangeMap(holeEntries), startTime);
        }
    }
    
    /**
     * Walks one bin's entries in offset order, tracking the end of covered space. An entry
     * starting exactly there extends coverage, a later start marks a hole, and an earlier start is
     * a duplicate when it matches the previous entry's offset and size, or an overlap otherwise.
     * Example with bin size 100 and entries (0,10), (10,20), (40,10), (40,10), (45,20): hole
     * [30,40), DUPLICATE at 40, OVERLAP from 40 to 65, and trailing hole [65,100).
     */
    public List<BlockErrorEntry> processBlockEntries(String ssId, String partitionId, String blockBinId, ArrayList<BlockEntry> blockList, long blockBinSize, boolean findHoles) {
        ArrayList<BlockErrorEntry> blockErrors = new ArrayList<BlockErrorEntry>();

        // Sorts the caller's list in place. Collections.sort is stable and the comparator ties on
        // equal offsets, so entries at one offset keep their input order, which puts busy blocks
        // before free ones when the list comes from processPartition.
        Collections.sort(blockList, blockEntryOffsetComparator);

        if (_log.isTraceEnabled()) {
            StringBuilder b = new StringBuilder();
            b.append("partition:").append(partitionId).append(" blockbin:").append(blockBinId).append("\n");
            for (BlockEntry blockEntry : blockList) {
                b.append(blockEntry).append(System.lineSeparator());
            }
            _log.info("processBlockEntries: processing blocks for device:{} partition:{} blockbin:{} blocks:{}",ssId,partitionId,blockBinId,b.toString());
        }
        
        // Starts at zero, so any space before the first block's offset is reported as a hole.
        long currentOffset = 0;
        // A bin size of zero or less, such as the -1 returned for an unknown size, disables the
        // trailing-hole check.
        long maxOffset = blockBinSize;              
        long startHole = 0;
        BlockEntry lastEntry=null;
        BlockErrorEntry lastDuplicateEntry = null;
        BlockErrorEntry lastOverlapEntry = null;
        for (BlockEntry blockEntry : blockList) {            
            if (_log.isDebugEnabled()) {
                _log.debug("processBlockEntries: device:{} partition:{} blockbin:{} currentOffset:{} block offset:{} block size:{} block offset+size:{} type:{}",ssId,partitionId,blockBinId, currentOffset, blockEntry.offset, blockEntry.size, (blockEntry.offset + blockEntry.size), blockEntry.blockType);
            }
            if (blockEntry.offset == currentOffset) {
                // don't report any errors, so skip the block entry checking
                currentOffset = currentOffset + blockEntry.size;
            } else if (blockEntry.offset > currentOffset) {
                // Coverage jumps past the gap even when holes are not being recorded, so the
                // entries that follow are still classified correctly.
                if (findHoles == true) {
                    BlockErrorEntry errorEntry = new BlockErrorEntry(BlockErrorType.HOLE);
                    BlockEntry holeEntry = new BlockEntry(BlockEntryType.VIRTUALBLOCK, currentOffset, blockEntry.offset - currentOffset);
                    errorEntry.addBlockEntry(holeEntry);
                    _log.warn("processBlockEntries: possible hole detected for device:{} partition:{} blockbin:{} at offset:{} size:{}",ssId,partitionId,blockBinId,holeEntry.offset,holeEntry.size);
                    blockErrors.add(errorEntry);
                }
                currentOffset = blockEntry.offset + blockEntry.size;
            } else {
                // textbook error cases, duplicate or overlap
                if (lastEntry  != null) {
                    // Only the immediately previous sorted entry is compared, so equal blocks
                    // separated by another entry at the same offset are classified as an overlap
                    // instead.
                    if ((blockEntry.offset == lastEntry.offset) && (blockEntry.size == lastEntry.size)) {
                        // possible duplicates, same offset and size as the previous block in the sorted list
                        _log.warn("processBlockEntries: possible duplicate blocks detected for device:{} partition:{} blockbin:{} offset:{} size:{}",ssId,partitionId,blockBinId,blockEntry.offset,blockEntry.size);
                        // A third identical entry joins the existing duplicate error. For example,
                        // three (40,10) entries produce one DUPLICATE with count 3, because
                        // startingOffset 40 and endOffset, which holds size 10, both match.
                        if ((lastDuplicateEntry != null) && 
                                (lastDuplicateEntry.startingOffset == blockEntry.offset) 
                                && (lastDuplicateEntry.endOffset == blockEntry.size )) {
                            // only add to an existing entry if the offset and size match. Rare circumstances where we find more than one duplicate
                            lastDuplicateEntry.addBlockEntry(blockEntry);
                        } else {
                            // new duplicate, or new duplicate list
                            BlockErrorEntry errorEntry =  new BlockErrorEntry(BlockErrorType.DUPLICATE);
                            errorEntry.addBlockEntry(lastEntry);
                            errorEntry.addBlockEntry(blockEntry);
                            errorEntry.startingOffset = blockEntry.offset;
                            errorEntry.endOffset = blockEntry.size;
                            blockErrors.add(errorEntry);  
                            lastDuplicateEntry = errorEntry;
                        }
                    } else {
                        _log.warn("processBlockEntries: possible overlapping blocks detected for device:{} partition:{} blockbin:{} expected offset:{} found offset:{}",
                                ssId,partitionId,blockBinId,currentOffset, blockEntry.offset);
                        // extend currentOffset to the furthest block end seen so far
                        if ((blockEntry.offset + blockEntry.size) > currentOffset) {
                            currentOffset = blockEntry.offset + blockEntry.size;
                        }                     
                        // Example: after (40,10) and (45,20) the open overlap spans 40 to 65.
                        // Next, (60,10) starts inside that span, so it is appended and the span's
                        // end moves to 70.
                        if ((lastOverlapEntry != null) &&  // we've found an overlap in prior iterations
                                (blockEntry.offset >= lastOverlapEntry.startingOffset) && // this entry starting offset is greater than or equal
                                    (blockEntry.offset <= lastOverlapEntry.endOffset)) { // this entry starting offset is within the last entry errors bounds
                            // reported errors should be less than or equal to max overlapping keys. 
                            if ((_maxOverlappingKeys > 0) && (lastOverlapEntry.count > _maxOverlappingKeys)) {
                                lastOverlapEntry.skippedEntries++;
                                lastOverlapEntry.endOffset = currentOffset;
                            } else {
                                lastOverlapEntry.addBlockEntry(blockEntry);  // this should add a new entry to the list
                                lastOverlapEntry.endOffset = currentOffset;
                            }
                        } else {
                            // a totally new overlap error
                            BlockErrorEntry errorEntry = new BlockErrorEntry(BlockErrorType.OVERLAP);
                            errorEntry.addBlockEntry(lastEntry);
                            errorEntry.addBlockEntry(blockEntry);
                            errorEntry.startingOffset = lastEntry.offset;
                            errorEntry.endOffset = currentOffset;

                            lastOverlapEntry = errorEntry;
                            blockErrors.add(errorEntry);
                        }
                    } 
                } else {
                    // lastEntry is null only for the first entry, and the first entry reaches this
                    // branch only if its offset is negative.
                    _log.error("processBlockEntries: lastEntry == null for currentOffset:{} entry offset:{}, this should not happen",currentOffset, blockEntry.offset);
                }
            }
            
            // The boundary check runs for every entry regardless of its other classification, so
            // one block can appear in both an overlap and a boundary error.
            if (blockBinSize > 0) {
                _log.debug("Testing boundary offset+size:{} blockBinSize:{}", blockEntry.offset + blockEntry.size, blockBinSize);
                // Example: in a bin of size 100, a block (95,10) ends at 105 and yields a BOUNDARY
                // error spanning 95 to 105.
                if ((blockEntry.offset + blockEntry.size) > blockBinSize) {
                    BlockErrorEntry errorEntry = new BlockErrorEntry(BlockErrorType.BOUNDARY);
                    errorEntry.addBlockEntry(blockEntry);
                    errorEntry.startingOffset = blockEntry.offset;
                    errorEntry.endOffset = blockEntry.offset + blockEntry.size;
                    errorEntry.blockBinSize = blockBinSize;
                    blockErrors.add(errorEntry);
                    
                    _log.debug("processBlockEntries: blockbin boundary error detected for device:{} partition:{} blockbin:{} blockbin size:{} at offset:{} size:{}",ssId,partitionId,blockBinId,blockBinSize,blockEntry.offset,blockEntry.size);
                }
            } else {
                // This logs once per entry at info level whenever the size is unknown, including
                // every entry of the -1 re-walk in processOverlap.
                _log.info("boundary not checked, blockBinSize not set :{}", blockBinSize);
            }
            
            // lastEntry advances on every entry, including duplicates and overlaps, so each
            // comparison is always with the immediately preceding entry in offset order.
            lastEntry = blockEntry;
        }
        
        if (findHoles == true) {
            // test to see if there's a hole at the end of the blockbin
            if ((maxOffset > 0) && (currentOffset < maxOffset)) {
                BlockErrorEntry errorEntry = new BlockErrorEntry(BlockErrorType.HOLE);
                // hole is from the currentOffset to the end of the blockbin
                BlockEntry holeEntry = new BlockEntry(BlockEntryType.VIRTUALBLOCK, currentOffset, maxOffset - currentOffset);
                errorEntry.addBlockEntry(holeEntry);
                blockErrors.add(errorEntry);
                
                _log.warn("processBlockEntries: possible hole detected at end of blockbin for device:{} partition:{} blockbin:{} at offset:{} size:{}",ssId,partitionId,blockBinId,holeEntry.offset,holeEntry.size);
            }
        }
        return blockErrors;
    }
    
    /**
     * Returns -1 when the device's SS record has no block bin size. Downstream, -1 turns off the
     * boundary and trailing-hole checks.
     */
    public long getBlockBinSizeForDevice(SSTable ssTable, String ssId) throws IOException, ObjectControllerException {
        long blockBinSize=-1;
 
        SSTableRecord.SSInfoValue ssInfoValue= ssTable.getSSRecord(ssId);
        if (ssInfoValue.hasBlockBinSize()) {
            blockBinSize = ssInfoValue.getBlockBinSize();
        }
        
        return blockBinSize;
    }
    
    /**
     * Verifies one partition of one device, group by group. Each group lists the busy and free
     * blocks of its bins, detects suspected errors per bin, cycles the level lock of every
     * affected bin, waits delayValidationSeconds, and verifies the errors, allowing one overlap
     * recheck. Any exception is logged with device, partition and level and rethrown, which ends
     * the remaining groups.
     */
    public void processPartition(SSTable ssTable, String ssId, String partitionId) throws IOException, ObjectControllerException, InterruptedException {

        try {
            _log.debug("processPartition: start processing device:{} partition:{}", ssId, partitionId);
            long startTime = System.currentTimeMillis();
            MultiValueMap errorMap = new MultiValueMap();
            List<SSTableBlockBinEntryKey>blockBins = getBlockBinsForPartition(ssTable, ssId, partitionId);
            long blockBinSize= getBlockBinSizeForDevice(ssTable, ssId);
            _log.debug("processPartition: device:{} has blockbins of size :{} bytes", ssId, blockBinSize);
            
            int start = 0;
            // Example: with 5 bins and a group size of 2 this starts at 2, and each later group's
            // end is capped at the bin count.
            int end = (_maxBlockBinsPerPartition > 0) ? Math.min(_maxBlockBinsPerPartition, blockBins.size()) : blockBins.size();              
            int level = ssTable.getDirectoryTable().getLevel();
            _log.debug("processPartition found {} blockbins for level:{} device:{} partition:{}", blockBins.size(), level, ssId, partitionId); 
            // A partition with no block bins skips the loop and logs only the finishing line.
            while (start < blockBins.size()) {
                // lookup the blocks, in blockbin groups
                HashSet<String>blockBinIds = new HashSet<String>();
                for (int i=start; i < end; i++) {
                    blockBinIds.add(blockBins.get(i).getBlockBinId());
                }
                _log.debug("processPartition: start verification processing for level:{} device:{} partition:{} blockbins:{}", level, ssId, partitionId, blockBinIds);

                // A fresh blockMap per group keeps each group's block lists separate from the
                // previous group's.
                MultiValueMap blockMap = new MultiValueMap();
                // Busy blocks are collected before free blocks into the same per-bin lists. That
                // order carries through the stable sort and sets the entry order at equal offsets.
                findBlocks(ssTable, ssId, partitionId, blockBinIds, BlockEntryType.BUSYBLOCK, blockMap);
                findBlocks(ssTable, ssId, partitionId, blockBinIds, BlockEntryType.FREEBLOCK, blockMap);
                
                // for this blockbin(s) process the list of blocks and find all possible errors
                for (String blockBinId : (Set<String>)blockMap.keySet()) {
                    ArrayList<BlockEntry> blockList = (ArrayList<BlockEntry>)blockMap.getCollection(blockBinId);
                    _log.debug("processPartition: level:{} device:{} partition:{} blockbin:{} found {} blocks to process", level, ssId, partitionId, blockBinId, blockList.size());
                    List<BlockErrorEntry> blockBinErrorEntries = processBlockEntries(ssId, partitionId, blockBinId, blockList, blockBinSize, true);
                    if (blockBinErrorEntries.size() > 0) {
                        _log.info("processPartition: level:{} device:{} partition:{} blockbin:{} found {} potential issues to verify"
                                , level, ssId, partitionId, blockBinId, blockBinErrorEntries.size());
                        errorMap.putAll(blockBinId, blockBinErrorEntries);
                    }
                }
                blockMap.clear();
                // totalSize counts error entries across all bins, so verification runs whenever at
                // least one suspect was found in this group.
                if (errorMap.totalSize() > 0) {
                    // we have a list of possible errors that can be verified.
                    // lock and release the level lock of each affected blockbin before verifying
                    for (String blockBinId : (Set<String>)errorMap.keySet()) {
                        // Every affected bin's level lock is taken and released before the delay
                        // and the re-checks.
                        ssTable.lockAndReleaseBlockBinLevelLock(ssId, partitionId, blockBinId);
                    }
                    if (delayValidationSeconds > 0) {
                        TimeUnit.SECONDS.sleep(delayValidationSeconds);  
                    } 
                    // allowRecheck is true, so an overlap whose records partly changed gets one
                    // re-walk before it is reported.
                    processBlockErrorEntries(ssTable, ssId, partitionId, errorMap, true, startTime);                        
                }
                // Cleared so that errors already verified in this group are not verified again in
                // the next.
                errorMap.clear();
                
                _log.debug("processPartition: finished processing blockbins:{} for level:{} device:{} partition:{}", 
                        blockBinIds, level, ssId, partitionId);  
                // A group size of zero or less has already covered every bin in one pass, so start
                // jumps to the end.
                if (_maxBlockBinsPerPartition > 0) {
                    start += _maxBlockBinsPerPartition;
                    end = Math.min(start + _maxBlockBinsPerPartition, blockBins.size());
                } else {
                    start = blockBins.size();
                }
            }
            long endTime = System.currentTimeMillis();
            _log.info("processPartition: verification processing finished for level:{} device:{} partition:{} in {} seconds", level, ssId, partitionId, TimeUnit.MILLISECONDS.toSeconds(endTime - startTime));
        }
        catch (Exception ex) {
            // Java's precise rethrow lets this catch of Exception rethrow while the method
            // declares only IOException, ObjectControllerException and InterruptedException.
            _log.error("processPartition: caught exception for device:" + ssId + " partition:" + partitionId + " level:" + ssTable.getDirectoryTable().getLevel(), ex);
            throw ex;
        }
    }
    
    /**
     * Orders entries by offset alone and returns 0 on equal offsets. Sorting with it therefore
     * never reorders entries that share an offset, whatever their size or type.
     */
    protected static Comparator<BlockEntry> blockEntryOffsetComparator = new Comparator<BlockEntry>() {
        public int compare(BlockEntry a, BlockEntry b) {
            if (a.offset == b.offset) {
                return 0;
            } else  if (a.offset < b.offset) {
                return -1;
            } 
            return 1;
        }
    };
}
