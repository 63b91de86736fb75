/*
 * Keeps one directory-table level's records for storage servers: devices, partitions, block bins,
 * free and busy blocks and their task records. It serves block allocation, confirmation, freeing,
 * merging and cross-level reallocation against those records. Allocation takes a candidate from
 * the in-memory PartitionSelector held by StorageServerStats and checks it against the directory
 * table under a block-level lock. In one batch it then replaces the free-block key with a busy
 * ALLOCATING key plus an allocation task; confirmAllocation later flips the block to ALLOCATED,
 * and freeBlock turns it back into a free key. When a level runs short, blocks move between levels
 * through the inter-manager client: the giving side writes relinquish (send-block) tasks, the
 * receiving side writes free blocks and receive-block tasks, and blockReallocationComplete clears
 * the sender's task. Changes are serialized by named locks at device, block-bin or block
 * granularity and written with the tags read just before.
 */
package com.emc.storageos.data.ssmanager.sstable;

import com.emc.storageos.api.service.impl.resource.ArgValidator;
import com.emc.storageos.data.object.DTServiceContext;
import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.DtBgOperatorInterface;
import com.emc.storageos.data.object.controller.impl.FileSystemDeviceController;
import com.emc.storageos.data.object.controller.impl.file.utils.FileKeyUtils;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ScannerProperties;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.file.directoryTable.DirTableOperation;
import com.emc.storageos.data.object.impl.file.directoryTable.DirectoryActions;
import com.emc.storageos.data.object.impl.file.directoryTable.DirectoryTable;
import com.emc.storageos.data.object.ipc.objectvarray.client.ObjectVarrayClient;
import com.emc.storageos.data.object.nfsclient.util.NfsFile;
import com.emc.storageos.data.object.objectvarray.ObjectVarray.ObjectVirtualArray;
import com.emc.storageos.data.object.objectvarray.ObjectVarray.VArrayStatus;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.DirectoryTableLoadTracker;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SSTableTaskKey;
import com.emc.storageos.data.object.utils.NamedThreadFactory;
import com.emc.storageos.data.object.utils.ObjectLockUtil;
import com.emc.storageos.data.object.utils.ObjectLockUtil.ObjectLock;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAllocateRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAllocateResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockConfirmAllocateRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockConfirmAllocateResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockFreeRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockFreeResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessagesHandler;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateCommodityDeviceRequestToOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateCommodityDeviceResponseFromOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateFileSystemDeviceRequestToOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateFileSystemDeviceResponseFromOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateNFSExportDeviceRequestToOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateNFSExportDeviceResponseFromOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.GetCapacityDetailsRequest;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.GetCapacityDetailsResponse;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.RemovePartitionRequest;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.RemovePartitionResponse;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.UpdateDeviceInfo;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.UpdateDeviceInfoResponse;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessagesHandler;
import com.emc.storageos.data.ssmanager.BlockBinFileManager;
import com.emc.storageos.data.ssmanager.DtCreationProgressTracker;
import com.emc.storageos.data.ssmanager.SSManagerUtils;
import com.emc.storageos.data.ssmanager.ipc.InterSSManagerCommunicationClient;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessageHandler;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationConfirmationRequest;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationConfirmationResponse;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationRequest;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationResponse;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateMachine;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateMachinesHolder;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockBinInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockBinState;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockState;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.ChunkHistoryInfo;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.PartitionInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.PartitionState;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.ReceiveBlockTaskInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.SSInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.SendBlockTaskInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.SsState;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.TaskInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecordHandler;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;
import com.emc.storageos.data.ssmanager.statistics.SSTableStatistics;
import com.emc.storageos.data.ssmanager.stats.BlockInfo;
import com.emc.storageos.data.ssmanager.stats.BlockInfo.ChunkHistory;
import com.emc.storageos.data.ssmanager.stats.PartitionBlocksContainer;
import com.emc.storageos.data.ssmanager.stats.PartitionSelector;
import com.emc.storageos.data.ssmanager.stats.StatsProperties;
import com.emc.storageos.data.ssmanager.stats.StorageServerStats;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SSTable class for SSTable encapsulates storage server table, partition, blockbin and blocks
 * related functionality. SSTable would be responsible to allocate block that the storage server
 * in new request.
 */
public class SSTable extends DirectoryActions {

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(SSTable.class);

    /**
     * Named locks for this table are taken through this helper by the acquire*Lock methods and by
     * confirmReallocationOnBlockReceiver. The methods here release what they take in finally
     * blocks. acquireBlockLevelLock is public, so an outside caller of it must hand the returned
     * pair to releaseLock.
     */
    private ObjectLockUtil _objectLockUtil = new ObjectLockUtil("SSTable");

    /**
     * Starts and stops the per-device state machines for this table and looks them up, so that
     * block bins received through reallocation can be handed to the right machine.
     */
    private final SSStateMachinesHolder _ssStateMachinesHolder;

    private SSManagerUtils _ssmUtils;

    /**
     * In-memory view of free space, one PartitionSelector per storage-server id. Allocation,
     * reallocation and capacity reporting read it first, and the directory table is consulted only
     * to verify or persist a choice. It is built in each constructor with this table and stopped
     * in shutDown.
     */
    private final StorageServerStats _ssStats;

    /**
     * Supplies the large-block threshold, the postpone period for suspicious free blocks and the
     * page size used by hasBusyBlocks. The threshold turns byte counts into block counts and back
     * during reallocation.
     */
    private final StatsProperties _statsProperties;
    /**
     * Per-level low and high free-block watermarks and the retry period that drive both the
     * proactive reallocation task and the decision of how many blocks to give away.
     */
    private final ReallocationProperties _reallocationProperties;

    /**
     * Told about the virtual pool once level 2 processes a newly created device.
     */
    private DtCreationProgressTracker dtCreationProgressTracker;

    /**
     * Virtual-pool URI, used together with a device id to find the file-system device controller
     * for file-access blocks.
     */
    private URI _cos;

    private InterSSManagerCommunicationClient _interSSMCommClient;

    private SystemVirtualArrayModule _sysVAModule;

    private ObjectVarrayClient _objectVarrayClient;

    private SSTableProperties ssTableProperties;

    /**
     * Each newly recorded device adds one unit of load for this directory through scheduleAddLoad;
     * duplicate create requests add nothing.
     */
    private DirectoryTableLoadTracker _directoryTableLoadTracker;
    
    /**
     * Used to run proactive reallocation only on the effective owner of this directory, and to
     * read the owner address recorded in the statistics when a state machine or file system
     * starts.
     */
    private DirectoryOwnershipRecordMap directoryOwnershipRecordMap;
    
    private final SSTableStatistics ssTableStatistics;

    /**
     * Filled by putSSRecord after each successful device-record write, so it mirrors the latest
     * device value written through this instance.
     */
    private final DataStoreCache dataStoreCache = new DataStoreCache();

    /**
     * Builds the table around an existing directory-table object; unlike the second constructor,
     * the load tracker here comes straight from the caller.
     */
    public SSTable(DirectoryTableInterface dirTable, URI cos, boolean doInitialization,
            DirectoryTableLoadTracker directoryTableLoadTracker,
            SSStateMachinesHolder ssStateMachinesHolder,
            SSManagerUtils ssManagerUtils,
            SSTableProperties ssTableProperties,
            StatsProperties statsProperties,
            ReallocationProperties reallocationProperties,
            DtCreationProgressTracker ssmStartupTasks,
            InterSSManagerCommunicationClient interSSMCommClient,
            SystemVirtualArrayModule systemVirtualArrayModule,
            ObjectVarrayClient objectVarrayClient,
            DirectoryOwnershipRecordMap directoryOwnershipRecordMap,
            StatisticClient statisticClient,
            SSTableStatistics ssTableStatistics,
            ScannerProperties scannerProperties, TaskScheduler taskScheduler)
                    throws ObjectControllerException {

        super(dirTable, doInitialization, scannerProperties, taskScheduler);
        _ssStateMachinesHolder = ssStateMachinesHolder;
        _ssmUtils = ssManagerUtils;
        _statsProperties = statsProperties;
        _reallocationProperties = reallocationProperties;
        // A new StorageServerStats is created per SSTable and given this instance, so the
        // selectors it holds belong to this table and stop with it in shutDown.
        _ssStats = new StorageServerStats(this, statsProperties, statisticClient);
        this.dtCreationProgressTracker = ssmStartupTasks;
        this._cos = cos;
        this._interSSMCommClient = interSSMCommClient;
        this._sysVAModule = systemVirtualArrayModule;
        this._objectVarrayClient = objectVarrayClient;
        this.ssTableProperties = ssTableProperties;
        this._directoryTableLoadTracker = directoryTableLoadTracker;
        this.directoryOwnershipRecordMap = directoryOwnershipRecordMap;
        this.ssTableStatistics = ssTableStatistics;
    }
    
    /**
     * Single-thread scheduler for proactive reallocation tasks. Field initializers run after
     * super() and before either constructor body, whatever their position in the class, so both
     * constructors get it. shutDown stops it with shutdownNow.
     */
    private ScheduledExecutorService _reallocationScheduledExecutor =
            Executors.newScheduledThreadPool(1,
                    NamedThreadFactory.create(this.getClass()));
    /**
     * One ProactiveReallocator per storage-server id, created lazily by checkForReallocation. A
     * reallocator keeps the selector it was created with.
     */
    private final ConcurrentHashMap<String, ProactiveReallocator> _reallocators =
            new ConcurrentHashMap<>();

    /**
     * Builds the table from a service context and directory id, passing level, type and background
     * operators to the parent.
     */
    public SSTable(DTServiceContext dtServiceContext, URI cos,
            URI directoryId, SSTableInitializationCallback initCallback, String type,
            int level,
            List<DtBgOperatorInterface> backgroundOperators, boolean doInitialization,
            SSStateMachinesHolder ssStateMachinesHolder,
            SSManagerUtils ssManagerUtils,
            SSTableProperties ssTableProperties,
            StatsProperties statsProperties,
            ReallocationProperties reallocationProperties,
            DtCreationProgressTracker ssmStartupTasks,
            InterSSManagerCommunicationClient interSSMCommClient,
            SystemVirtualArrayModule systemVirtualArrayModule,
            ObjectVarrayClient objectVarrayClient,
            DirectoryOwnershipRecordMap directoryOwnershipRecordMap,
            StatisticClient statisticClient,
            SSTableStatistics ssTableStatistics,
            ScannerProperties scannerProperties, TaskScheduler taskScheduler) throws ObjectControllerException {

        super(dtServiceContext, cos, directoryId, initCallback, type, level, backgroundOperators, doInitialization, scannerProperties, taskScheduler);
        _ssStateMachinesHolder = ssStateMachinesHolder;
        _ssmUtils = ssManagerUtils;
        _statsProperties = statsProperties;
        _reallocationProperties = reallocationProperties;
        _ssStats = new StorageServerStats(this, statsProperties, statisticClient);
        this.dtCreationProgressTracker = ssmStartupTasks;
        this._cos = cos;
        this._interSSMCommClient = interSSMCommClient;
        this._sysVAModule = systemVirtualArrayModule;
        this._objectVarrayClient = objectVarrayClient;
        this.ssTableProperties = ssTableProperties;
        // The load tracker is taken from the context's ownership record map, not from the
        // directoryOwnershipRecordMap parameter stored below.
        this._directoryTableLoadTracker = dtServiceContext.getDirectoryOwnershipRecordMap().getDirectoryTableLoadTracker();
        this.directoryOwnershipRecordMap = directoryOwnershipRecordMap;
        this.ssTableStatistics = ssTableStatistics;
    }

    public DataStoreCache getDataStoreCache() {
        return dataStoreCache;
    }

    public StorageServerStats getStorageStats() {
        return _ssStats;
    }

    public SSTableStatistics getSsTableStatistics() {
        return ssTableStatistics;
    }

    /**
     * Sums free and used bytes over every selector this level holds and reports free+used as the
     * total. For example, servers reporting (free 10, used 5) and (free 20, used 15) give total 50
     * and free 30. With no selectors, both values are 0.
     */
    public GetCapacityDetailsResponse getCapacityInfo(GetCapacityDetailsRequest request, String requestId) throws ObjectControllerException {

        Map<String, PartitionSelector> selectors = _ssStats.getAllSelectors();
        
        long totalFreeSize = 0;
        long totalUsedSize = 0;
        for(Map.Entry<String, PartitionSelector> entry : selectors.entrySet()) {
            PartitionSelector partitionSelector = entry.getValue();
            Pair<Long, Long> partitionSizes = partitionSelector.getTotalFreeAndUsedSpace();
            long totalFreeSizeForSS = partitionSizes.getLeft();
            long totalUsedSizeForSS = partitionSizes.getRight();
            _log.info("Total Free space for SS {} is {} bytes, total Used space is {} bytes", entry.getKey(), totalFreeSizeForSS, totalUsedSizeForSS);
            totalFreeSize = totalFreeSize + totalFreeSizeForSS;
            totalUsedSize = totalUsedSize + totalUsedSizeForSS;
        }
        
        _log.info("Total free space across all the SS for varray {} for DT {} level {} is {} bytes, total used space is {} bytes", request.getVArrayId(), _dirTable.getDirectoryId(), _dirTable.getLevel(), totalFreeSize, totalUsedSize);
        return SsmMiscMessagesHandler.constructCapacityDetailsResponse(totalFreeSize + totalUsedSize, totalFreeSize);
    }

    /**
     * Reports (free, used) for one server from its selector. An unknown server yields (0, 0) with
     * a warning instead of an error, so callers cannot tell an empty device from a missing
     * selector.
     */
    public Pair<Long, Long> getDeviceFreeAndUsedSpace(String ssId) {
    	PartitionSelector partitionSelector = _ssStats.getSelector(ssId);
    	if (partitionSelector == null) {
    		_log.warn("Could not find partition selector for SS {}, DT : {}, level : {}", ssId, _dirTable.getDirectoryId(), _dirTable.getLevel());
    		return new Pair<>(0L, 0L);
    	}
    	return partitionSelector.getTotalFreeAndUsedSpace();
    }

    /**
     * Entry point for a block request. It tries the in-memory selector first, then, if
     * reallocation is enabled, blocks pulled from another level. If both find nothing it fails
     * with SSM_ALLOCATION_FAIL. On success it may start proactive reallocation. The allocation
     * timer covers every path, including failures.
     */
    public BlockAllocateResponse allocateBlock(
            BlockAllocateRequest blockAllocateRequest, String requestId)
            throws IOException, ObjectControllerException, ObjectAccessException {

        _log.info("Received allocate block request, DT : {}, level : {}, SS : {}, chunkId: {}, requestId:{}", _dirTable.getDirectoryId(),
        		_dirTable.getLevel(), blockAllocateRequest.getSsId(), blockAllocateRequest.getChunkId(), requestId);

        // Only a concrete DirectoryTable can have its status checked here; other
        // DirectoryTableInterface implementations skip the check.
        if (_dirTable instanceof DirectoryTable) {
            ((DirectoryTable) _dirTable).checkStatus(true);
        }

        try {
            ssTableStatistics.allocationDuration.start();

            BlockAllocateResponse blockAllocateResponse = null;

            // A missing selector means stats for this server were never started, reported as
            // SSM_NOT_INITIALIZED rather than as an allocation failure.
            PartitionSelector partitionSelector = _ssStats.getSelector(blockAllocateRequest.getSsId());
            if (partitionSelector == null) {
                throw new ObjectControllerException(ObjectControllerException.Error.SSM_NOT_INITIALIZED,
                        "Stats are not even started for SS %s, level %d, DT %s ",
                        blockAllocateRequest.getSsId(), _dirTable.getLevel(), _dirTable.getDirectoryId(), blockAllocateRequest.getChunkId());
            }

            try {
                blockAllocateResponse = allocateBlockUsingStats(blockAllocateRequest, requestId, partitionSelector);
            } catch (ObjectControllerException | ObjectAccessException e) {
                _log.error("Error while allocating block for chunk: {}, requestId: {}", blockAllocateRequest.getChunkId(), requestId, e);
                throw e;
            }

            // A null result means the selector had no fitting block. It is the only case in which
            // reallocation is tried, because real errors were rethrown above.
            if (blockAllocateResponse == null) {
                if (this.ssTableProperties.isBlockReallocationEnabled()) {
                    _log.warn("Could not find free blocks in level {}, attempting reallocation from another level for chunk: {}, requestId: {}", _dirTable.getLevel(), blockAllocateRequest.getChunkId(), requestId);
                    blockAllocateResponse = allocateBlockThroughReallocation(blockAllocateRequest, requestId);
                } else {
                    _log.warn("Block reallocation disabled, hence not attempting reallocation for request {}", requestId);
                }

                if (blockAllocateResponse == null) {
                    throw new ObjectControllerException(ObjectControllerException.Error.SSM_ALLOCATION_FAIL,
                            "No matching block of size %d found in level %d DT %s for SS %s and chunk %s",
                            blockAllocateRequest.getSize(), _dirTable.getLevel(), _dirTable.getDirectoryId(), blockAllocateRequest.getSsId(), blockAllocateRequest.getChunkId());
                }
            }

            // Runs only after a successful allocation, since every failure path above throws. The
            // allocation just made may have pushed the level's free count under the trigger point.
            checkForReallocation(blockAllocateRequest.getSsId(), partitionSelector);

            return blockAllocateResponse;
        } finally {
            ssTableStatistics.allocationDuration.stop();
        }
    }

    /**
     * Allocates from this level's in-memory free blocks and persists the move. It returns null
     * only when the selector finds no fitting block. Size -1 asks for a file-access block, which
     * is a fresh file rather than space from a partition. Any other size must be positive.
     */
    private BlockAllocateResponse allocateBlockUsingStats(BlockAllocateRequest blockAllocateRequest, String requestId,
            PartitionSelector partitionSelector)
                    throws IOException, ObjectControllerException, ObjectAccessException {

        final URI ssId = URI.create(blockAllocateRequest.getSsId());

        // The outer loop repeats the whole attempt when a block had to be given up after being
        // written. Each pass re-checks initialization and server state, so a retry on a server
        // that went down ends in an exception rather than another allocation.
        for(;;) { //loop in case there was an attempt to allocate a bad block
        	PartitionBlocksContainer blocksContainer;
        	BlockInfo allocatedBlock;

        	//Adding this time reference point just for logging purposes to help measure allocation latency as observed by the caller excluding any network latencies
        	long refPt = System.currentTimeMillis();

            // Checked on every pass, so a selector that is still loading cannot hand out blocks.
            if (!partitionSelector.getStateChecker().isInitialized())
                throw new ObjectControllerException(ObjectControllerException.Error.SSM_NOT_INITIALIZED,
                        "SSM is not initialized for SS %s in level %d DT %s while trying allocation for chunk %s",
                        blockAllocateRequest.getSsId(), _dirTable.getLevel(), _dirTable.getDirectoryId(), blockAllocateRequest.getChunkId());

            if (!partitionSelector.getStateChecker().isServerUp())
                throw new ObjectControllerException(ObjectControllerException.Error.SSM_ALLOCATION_FAIL,
                        "State of SS %s is not UP in level %d DT %s while trying allocation for chunk %s",
                        blockAllocateRequest.getSsId(), _dirTable.getLevel(), _dirTable.getDirectoryId(), blockAllocateRequest.getChunkId());

            final long allocateSize = blockAllocateRequest.getSize();
            final String strChunkId = blockAllocateRequest.getChunkId();

            // a size of -1 marks a file access block
            final boolean isFileAccessBlock = -1L == allocateSize;

            // File-access blocks bypass the selector's block search. The directory and a new empty
            // file are created on the hosting file-system device, and the file path itself becomes
            // the block-bin id.
            if (isFileAccessBlock) { // special case for file access blocks that are not managed by SSTable's PartitionSelectors
                final FileSystemDeviceController deviceController = _ssmUtils.get_deviceControllerHelper()
                        .findControllerForHostingDevice(ssId, _cos);

                // A random UUID file name gives each file-access allocation its own file inside
                // the shared directory.
                final String fileName = UUID.randomUUID().toString();
                String fileAccessBlockBinsPath = FileKeyUtils.getRelativePathForFileAccessBlockBinDir();

                final NfsFile fileAccessBlockBinsDir = deviceController.createDirectory(fileAccessBlockBinsPath, false);
                _log.info("Block bin created for file access under path {}", fileAccessBlockBinsPath);
                // create the block bin file
                final NfsFile blockBin = deviceController.createFile(fileAccessBlockBinsDir, fileName);
                blockBin.createNewFile();

                _log.info("FileAccess blockbin with name {} is created under dir : {}", blockBin.getName(), fileAccessBlockBinsPath);

                // we need to update blocks container
                // all f/s objects will use this one
                Map.Entry<String, PartitionBlocksContainer> firstEntry = partitionSelector.getAllPartitions().firstEntry();
                if (null == firstEntry) {
                    throw new ObjectControllerException(
                            ObjectControllerException.Error.ERROR_INTERNAL,
                            "No partition was found for %s", ssId.toString());
                }
                blocksContainer = firstEntry.getValue();

                // For example, with directory D and name N the block-bin id becomes "/D/N" on a
                // system whose separator is "/", at offset 0, with both size and allocated size
                // -1.
                final BlockInfo allocationResult = new BlockInfo(File.separator + fileAccessBlockBinsPath + File.separator + fileName, 0,
                        allocateSize, allocateSize, System.currentTimeMillis());
                allocatedBlock = allocationResult;

            } else {
                // Rejects zero and negative sizes other than the -1 marker, for example 0 or -2,
                // before the selector is asked.
                if (allocateSize <= 0) {
                    throw new ObjectControllerException(ObjectControllerException.Error.SSM_ALLOCATION_FAIL,
                            "Received invalid allocation request, size %d, SS %s, level %d, DT %s, chunk %s",
                            allocateSize, blockAllocateRequest.getSsId(), _dirTable.getLevel(), _dirTable.getDirectoryId(), blockAllocateRequest.getChunkId());
                }

                // The inner loop repeats when the selector offered a block that the directory
                // table no longer shows as free; that block is dropped from memory and another is
                // requested.
                for (;;) { //loop in case block is not bad but not free anymore
                    final Pair<PartitionBlocksContainer, BlockInfo> allocationResult;
                    try {
                        // The optional hint and the negative hints are passed through to the
                        // selector's choice. The call may block, and an interrupt becomes
                        // SSM_ALLOCATION_FAIL.
                        allocationResult = partitionSelector.allocateBlock(
                                allocateSize, blockAllocateRequest.hasHint() ? blockAllocateRequest.getHint() : null,
                                blockAllocateRequest.getNegativeHintsList());
                    } catch (InterruptedException ex) {
                        throw new ObjectControllerException(ObjectControllerException.Error.SSM_ALLOCATION_FAIL,
                                "Interrupted while trying to allocate block of size %d in level %d DT %s for SS %s and chunk %s",
                                allocateSize, _dirTable.getLevel(), _dirTable.getDirectoryId(), blockAllocateRequest.getSsId(), strChunkId);
                    }

                    // Returning null rather than throwing lets allocateBlock fall back to
                    // reallocation from another level.
                    if (allocationResult == null) {
                        _log.warn("Could not find a matching partition using in-memory data for allocating {}", allocateSize);
                        return null;
                    }

                    blocksContainer = allocationResult.getLeft();
                    allocatedBlock = allocationResult.getRight();

                    // The in-memory view and the table can disagree. Removing the block from the
                    // container stops the selector from offering it again, and assertBlockIsFree
                    // may have already moved its free record to a later free time.
                    if (!assertBlockIsFree(blockAllocateRequest.getSsId(), blocksContainer.getPartitionId(), allocatedBlock, requestId)) {
                        blocksContainer.removeBlock(allocatedBlock);
                        allocatedBlock = null;
                    }

                    if (allocatedBlock != null)
                        break;
                }
            }


            _log.info("Allocated block {} - {} - {} - {} of size {} ", blockAllocateRequest.getSsId(),
                    blocksContainer.getPartitionId(), allocatedBlock._bnId, allocatedBlock._offset, allocateSize);

            try {
                // remove block from free block entry and put block allocating flag in busyBlock entry
                List<DirTableOperation> dtOpsForRollback = new ArrayList<DirTableOperation>();
                long beforeUpdateTime = System.currentTimeMillis();
                updateDirectoryTableForAllocation(dtOpsForRollback, blockAllocateRequest.getSsId(),
                        blocksContainer.getPartitionId(), allocatedBlock, strChunkId,
                        blockAllocateRequest.hasOpaque() ? blockAllocateRequest.getOpaque() : null, requestId);

                _log.info("Updated DT for allocation");

                // Server and partition state are read again after the write, because they may have
                // changed while the batch ran.
                boolean pdOrSSIsBad = !partitionSelector.getStateChecker().isServerUp()
                        || !partitionSelector.getStateChecker().isPartitionUp(blocksContainer.getPartitionId());
                long currentTime = System.currentTimeMillis();

                // Elapsed time is in milliseconds, so 300000 is five minutes. If the write took
                // that long, the block is confirmed in memory and counted but not returned, and
                // the loop looks for another block. The written busy record and its task stay in
                // the table.
                if (currentTime - beforeUpdateTime >= 300000L) {
                    //if update takes too much time, we discard this block for now
                    blocksContainer.confirmAllocation(allocatedBlock, false);
                    ssTableStatistics.allocatedSpace.add(allocateSize);
                    continue;
                } else if (pdOrSSIsBad) {
                    // The written records are reverted with an untagged batch, and the loop
                    // retries. If the server itself went down, the retry's state check throws
                    // instead.
                    _dirTable.batchExec(dtOpsForRollback, "");
                    continue;
                }

                _log.info("The Statistic's update: id = {}: block allocation with size = {}", ssTableStatistics.id, allocateSize);
                ssTableStatistics.allocationsCounter.increment();
                // File-access blocks were never taken from a container, so there is nothing to
                // confirm in memory and no space to add to the statistic.
                if (!isFileAccessBlock ) { //don't add allocated space for file access blocks
                	blocksContainer.confirmAllocation(allocatedBlock, false);
                    ssTableStatistics.allocatedSpace.add(allocateSize);
                }
            } catch (ObjectControllerException ex) { //rollback
            	_log.warn("Allocation failed, cancelling allocation of block {} on partition {}", allocatedBlock, blocksContainer.getPartitionId());
                if (!isFileAccessBlock) //don't try to rollback file access blocks
                  	blocksContainer.cancelAllocation(allocatedBlock);
                throw ex;
            }

            _log.info("Successfully allocated block {} - {} - {} - {} of size {} in level {} DT {} for chunk {} and request {} using storage stats in time {} ms", blockAllocateRequest.getSsId(),
            		blocksContainer.getPartitionId(), allocatedBlock._bnId, allocatedBlock._offset, allocateSize, _dirTable.getLevel(), _dirTable.getDirectoryId(), strChunkId, requestId,
            		System.currentTimeMillis() - refPt);

           // The response carries the server, partition, block bin and offset; the size is not
           // echoed.
           return CmSsmMessagesHandler.constructBlockAllocateResponse(ssId.toString(), blocksContainer.getPartitionId(), allocatedBlock._bnId,
                    allocatedBlock._offset);
        }
    }

    /**
     * Asks other levels for free blocks of at least allocateSize for this server and records them
     * here. It uses the first block big enough to satisfy the request and stores every other
     * block, plus any remainder, as free blocks of this level. It returns null if nothing was
     * received or nothing fitted.
     */
    private BlockAllocateResponse allocateBlockThroughReallocation(BlockAllocateRequest blockAllocateRequest, String requestId) throws ObjectControllerException {
        BlockAllocateResponse blockAllocateResponse = null;

        String ssId = blockAllocateRequest.getSsId();
        final long allocateSize = blockAllocateRequest.getSize();
        final String strChunkId = blockAllocateRequest.getChunkId();

        ssTableStatistics.reallocationDuration.start();
        // Remote call to other levels. Its duration goes into reallocationDuration, and it may
        // return null or an empty list.
        List<BlockReallocationMessages.BlockInfo> blocks = _interSSMCommClient.reallocateBlocks(_dirTable, allocateSize, ssId);
        ssTableStatistics.reallocationDuration.stop();

        // Nothing arrived, so nothing is written and the caller ends with SSM_ALLOCATION_FAIL.
        if (blocks == null || blocks.size() == 0) {
            _log.info("Could not allocate blocks through reallocation in level {} DT {} for SS {} , chunk {} and request {}", _dirTable.getLevel(), _dirTable.getDirectoryId(), ssId, strChunkId, requestId);
            return blockAllocateResponse;
        }
        // Only one allocation is served per request. Once done is set, later blocks that would fit
        // are still stored as free.
        boolean done = false;
        List<DirTableOperation> dtOps = new ArrayList<DirTableOperation>();
        try {
            for (BlockReallocationMessages.BlockInfo blockInfo : blocks) {
                // The operation list is rebuilt for each block, so each block is written in its
                // own batch while its own block-bin lock is held.
                dtOps.clear();

                String partitionId = blockInfo.getPartitionId();
                String blockBinId = blockInfo.getBlockBinId();
                int fromLevel = blockInfo.getFromLevel();
                long offset = blockInfo.getOffset();
                long size = blockInfo.getSize();
                // The block's chunk history travels with it, so a remainder or unused block keeps
                // that history in its free record. A missing free time defaults to now.
                List<ChunkHistory> chunkHistoryList = getChunkHistory(blockInfo.getChunkHistoryList());
                BlockInfo freeBlock = new BlockInfo(blockBinId, offset, size,
                            blockInfo.hasFreeTime() ? blockInfo.getFreeTime() : System.currentTimeMillis(), chunkHistoryList);
                _log.info("Processing block {} - {} - {} - {} of size {} gotten through reallocation", ssId, partitionId, blockBinId, offset, size);
                Pair<ObjectLock, String> lockAndName = null;

                try {
                    // The block-bin lock serializes record writes for this bin with receiveBlocks,
                    // confirmation handling and blockReallocationComplete, which all build the
                    // same lock name.
                    lockAndName = acquireBlockBinLevelLock(ssId, partitionId,
                            blockBinId);
                    if (lockAndName == null) {
                        throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                                "Could not acquire lock");
                    }
                    BlockInfo usedBlock = null;

                    //get blockBin record, create it if missing
                    BlockBinInfoValue blockBinInfoValue = getBNRecord(ssId, partitionId, blockBinId);
                    if (blockBinInfoValue == null) {
                        SSTableKey blockBinEntryKey = SSTableKey.createBlockBinEntryKey(ssId,
                                partitionId, blockBinId);
                        BlockBinInfoValue blockBinEntryValue = SSTableRecordHandler.constructBlockBinInfoValue(
                                BlockBinState.BLOCKBIN_ONLINE, 0);
                        dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY, blockBinEntryKey,
                                new ByteIndexValue(blockBinEntryValue.toByteString())));
                    }

                    // Fit test. For example, received blocks of sizes 4 and 10 for a request of 6:
                    // the 4 stays free, and the 10 is allocated at offset 0 of the block. Its
                    // remainder, if getReminder returns one, is stored as a free block. Any block
                    // after that is also stored as free.
                    if (size >= allocateSize && !done) {
                        // check if block fits our needs
                        // allocate the block
                        usedBlock = freeBlock;
                        usedBlock.allocate(allocateSize, 0);
                        _log.info("Block matches need (block size : {} , allocation size : {}), hence allocating it", blockInfo.getSize(), allocateSize);

                        // put block allocating flag in busyBlock entry and add the allocation task
                        dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                                SSTableKey.createBusyBlockEntryKey(ssId, partitionId, blockBinId, offset),
                                new ByteIndexValue(SSTableRecordHandler.constructBlockInfoValue(strChunkId,
                                        usedBlock.getAllocatedSize(), BlockState.BLOCK_ALLOCATING).toByteString())));
                        // The allocation task uses the same key shape as in the normal path, so
                        // confirmAllocation and freeBlock remove it the same way.
                        dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                                SSTableTaskKey.createBlockAllocationTaskKey(ssId, partitionId, blockBinId, offset),
                                new ByteIndexValue(SSTableRecordHandler.constructCreateChunkTaskValue(System.currentTimeMillis(), strChunkId,
                                        (blockAllocateRequest.hasOpaque() ? blockAllocateRequest.getOpaque() : null)).toByteString())));

                        // build the allocation response
                        blockAllocateResponse = CmSsmMessagesHandler.constructBlockAllocateResponse(
                                blockInfo.getSsId(), blockInfo.getPartitionId(), blockInfo.getBlockBinId(), offset);

                        // freeBlock now refers to the remainder, or null when the block was used
                        // whole. It is what the selector receives after the batch.
                        freeBlock = usedBlock.getReminder();
                        if (freeBlock != null) {
                            List<ChunkHistoryInfo> chunkHistoryInfo = getChunkHistory(freeBlock);
                            // return left over space back as free block
                            dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                                    SSTableKey.createFreeBlockEntryKey(ssId, partitionId, freeBlock._bnId, freeBlock._offset, freeBlock._freeTime),
                                    new ByteIndexValue(SSTableRecordHandler.constructBlockInfoValue(null, freeBlock._size, null,
                                            chunkHistoryInfo).toByteString())));
                        }
                        done = true;

                    } else {
                        List<ChunkHistoryInfo> chunkHistoryInfo = getChunkHistory(freeBlock);
                        // block continues to be free
                        dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                                SSTableKey.createFreeBlockEntryKey(ssId, partitionId, freeBlock._bnId, freeBlock._offset, freeBlock._freeTime),
                                new ByteIndexValue(SSTableRecordHandler.constructBlockInfoValue(null, blockInfo.getSize(), null,
                                        chunkHistoryInfo).toByteString())));
                    }

                    // A receive-block record for this block position may already exist from an
                    // earlier transfer. Its entries are kept and the new entry is appended, so the
                    // record lists every transfer into this position.
                    Pair<String, ReceiveBlockTaskInfoValue> taskInfoValuePair = getRBRecord(ssId, partitionId, blockBinId, offset);
                    ReceiveBlockTaskInfoValue taskInfoValue = taskInfoValuePair == null
                            ? null : taskInfoValuePair.getRight();
                    String taskTag = null;
                    ReceiveBlockTaskInfoValue.Entry entry = SSTableRecordHandler.constructReceiveBlockTaskInfoValueEntry(System.currentTimeMillis(), fromLevel, size,
                            blockInfo.getReallocRequestId());

                    if (taskInfoValue == null) {
                        taskInfoValue = SSTableRecordHandler
                                .constructReceiveBlockTaskInfoValue(entry);
                    } else {
                        // The tag of the existing record goes with the put, so the append is
                        // written against the version that was read.
                        taskTag = taskInfoValuePair.getLeft();
                        taskInfoValue = SSTableRecordHandler
                                .addEntryToReceiveBlockTaskInfoValue(taskInfoValue, entry);
                    }
                    dtOps.add(new DirTableOperation(
                            DirTableOperation.Type.PUT_KEY,
                            SSTableTaskKey.createReceiveBlockTaskKey(ssId, partitionId,
                                    blockBinId, offset),
                            new ByteIndexValue(taskInfoValue.toByteString()),
                            taskTag));

                    // The block bin is handed to its state machine and the free part to the
                    // selector only after the records are written.
                    _dirTable.batchExec(dtOps, requestId);
                    addBlockBinToStateMachine(ssId, partitionId, blockBinId);
                    PartitionSelector partitionSelector = _ssStats.getSelector(ssId);
                    if (partitionSelector != null) {
                        partitionSelector.addNewBlock(partitionId, freeBlock);
                    }
                } finally {
                    if (lockAndName != null) {
                        _objectLockUtil.unlock(
                                lockAndName.getLeft(), lockAndName.getRight());
                    }
                }

            }

            // send one way message to the owner to confirm reallocation
            _interSSMCommClient.sendOneWayConfirmationMessage(_dirTable, blocks);

            //increment reallocation-related statistics
            _log.info("The Statistic's update: id = {}: block reallocation with size = {}", ssTableStatistics.id, allocateSize);
            // These counters move once per call, and by the requested size, not by the number or
            // total size of blocks received.
            ssTableStatistics.totalReallocatedBlocksReceived.increment();
            ssTableStatistics.totalReallocatedBlocksReceivedSpace.add(allocateSize);

            return blockAllocateResponse;
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.SSM_ALLOCATION_FAIL, e);
        }
    }

    /**
     * Starts a background reallocation for a server when this node owns the directory,
     * reallocation is enabled, no task for the server is running, the selector reports it cannot
     * find more blocks, and possible allocations have fallen under the midpoint of the watermarks.
     */
    private void checkForReallocation(String ssId, PartitionSelector selector) {
        if (!this.directoryOwnershipRecordMap.isEffectiveOwnerForDirectory(getDirectoryTable().getDirectoryId())) {
            return;
        }
        if (!ssTableProperties.isBlockReallocationEnabled()) {
            return;
        }
        ProactiveReallocator reallocator = _reallocators.get(ssId);
        // putIfAbsent followed by get makes concurrent first callers share whichever instance won,
        // so one server never gets two reallocators.
        if (reallocator == null) {
            _reallocators.putIfAbsent(ssId, new ProactiveReallocator(ssId, selector));
            reallocator = _reallocators.get(ssId);
        }
        if (reallocator.isActive()) {
            return;
        }
        // While the selector can still find more blocks, the low count may be temporary, so no
        // transfer is asked for.
        if (selector.canFindMoreBlocks()) {
            return;
        }
        // The midpoint of the two watermarks for this level. For example, low 20 and high 100 give
        // 60, so reallocation starts once fewer than 60 large-block allocations remain possible.
        long middle = (_reallocationProperties.getFreeBlocksLowWatermark(_dirTable.getLevel()) +
                _reallocationProperties.getFreeBlocksHighWatermark(_dirTable.getLevel())) / 2;
        if (selector.getPossibleAllocationsCount() >= middle) {
            return;
        }

        reallocator.reallocate();
    }

    /**
     * Runs one periodic task per server that pulls blocks from other levels until this level
     * reaches its high watermark or no level has any to give.
     */
    private class ProactiveReallocator {

        /**
         * Guards reallocate so that two concurrent callers cannot both schedule a task. It is set
         * only while scheduling and cleared in the finally block.
         */
        private final AtomicBoolean _control = new AtomicBoolean();
        /**
         * Handle of the scheduled task. Volatile so isActive and the task's own cancel calls see
         * the latest value from any thread.
         */
        private volatile Future _future;
        private final String _ssId;
        private final PartitionSelector _selector;

        private ProactiveReallocator(String ssId, PartitionSelector selector) {
            _ssId = ssId;
            _selector = selector;
        }

        /**
         * A task is active from scheduling until it is cancelled. Tasks are cancelled on reaching
         * the watermark, on receiving nothing, or by executor shutdown.
         */
        private boolean isActive() {
            return _future != null && !_future.isDone();
        }

        /**
         * The first caller to win the compare-and-set schedules the task; any caller that overlaps
         * simply returns. The initial possible-allocations count is read only for the log line.
         */
        private void reallocate() {
            if (!_control.compareAndSet(false, true)) {
                return;
            }
            long possibleAllocations = _selector.getPossibleAllocationsCount();
            try {
                _log.info("Starting proactive reallocation task. DT {}, level {}, SS {} , possible large blocks allocations {}, low watermark {}, high watermark {}",
                        _dirTable.getDirectoryId(), _dirTable.getLevel(), _ssId, possibleAllocations, _reallocationProperties.getFreeBlocksLowWatermark(_dirTable.getLevel()), _reallocationProperties.getFreeBlocksHighWatermark(_dirTable.getLevel()));
                // Initial delay 0 runs the first attempt right away, and later attempts run every
                // retry period in seconds until the future is cancelled.
                _future = _reallocationScheduledExecutor.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Deficit in large blocks up to the high watermark. For example, high
                            // 100 and 30 possible allocations give 70. Nothing is requested once
                            // the count is at or above the watermark.
                            long requiredBlocks = _reallocationProperties.getFreeBlocksHighWatermark(_dirTable.getLevel()) - _selector.getPossibleAllocationsCount();
                            if (requiredBlocks > 0) {
                                // Equals possible allocations minus the low watermark. With low 20
                                // and 30 possible, it is 10 blocks above critical, and a negative
                                // value means the level is already below critical.
                                long blocksToCritical = _reallocationProperties.getFreeBlocksHighWatermark(_dirTable.getLevel()) -
                                        _reallocationProperties.getFreeBlocksLowWatermark(_dirTable.getLevel()) -
                                        requiredBlocks;
                                // Counts become bytes by multiplying by the large-block threshold.
                                // For example, 70 blocks at threshold T ask for 70·T bytes, and 10
                                // blocks above critical send 10·T.
                                long requiredSpace = requiredBlocks * _statsProperties.getLargeBlockThreshold();
                                long spaceToCritical = blocksToCritical * _statsProperties.getLargeBlockThreshold();
                                try {
                                    // An empty answer from the other levels ends the task. It
                                    // starts again only through a later checkForReallocation.
                                    if (!requestReallocation(_ssId, requiredSpace, spaceToCritical)) {
                                        _log.info("Could not get any blocks, stopping proactive reallocation task, SS {}, level {}", _ssId, _dirTable.getLevel());
                                        _future.cancel(false);
                                    }
                                } catch (ObjectControllerException ex) {
                                    // A failed request only logs; the fixed-rate schedule tries
                                    // again next period.
                                    _log.warn("Reallocation failed, will be retried, SS {}, level {}", _ssId, _dirTable.getLevel(), ex);
                                }
                                long resultingAllocationsCount = _selector.getPossibleAllocationsCount();
                                // Re-reads the count after receiving blocks, so the task stops as
                                // soon as the high watermark is reached.
                                if (_reallocationProperties.getFreeBlocksHighWatermark(_dirTable.getLevel()) <= resultingAllocationsCount) {
                                    _log.info("Reallocated enough blocks, current possible allocations count is {}, stopping proactive reallocation task, SS {}, level {}",
                                            resultingAllocationsCount, _ssId, _dirTable.getLevel());
                                    _future.cancel(false);
                                }
                            }
                        } catch (Exception ex) {
                            //irrespective of the success of reallocation, the task will be scheduled again
                            //thus, we have to prevent the scheduled task from exiting
                            //ignoring most of the exceptions, however, high-severity Errors still should be thrown
                            _log.error("ReallocationTask run() caught unexpected exception:", ex);
                        }
                    }
                }, 0, _reallocationProperties.getReallocationRetryTimeoutInSecs(), TimeUnit.SECONDS);
            } finally {
                // Clears the scheduling guard even if scheduling threw. Failing to clear it means
                // the flag changed elsewhere, and it is only logged.
                if (!_control.compareAndSet(true, false)) {
                    _log.error("Invalid state, reallocation control is lost! SS {}, level {}", _ssId, _dirTable.getLevel());
                }
            }
        }
    }

    /**
     * Asks other levels for allocateSize bytes, telling them how far this level is above
     * (positive) or below (negative) its critical point. Received blocks are stored as free
     * blocks, and the senders are notified afterwards. Returns false when no block came back.
     */
    boolean requestReallocation(String ssId, long allocateSize, long spaceToCritical) throws ObjectControllerException {
        _log.info("Requesting reallocation, required space {}, free space is {} by {} than critical limit, SS {}, level {}",
                allocateSize, spaceToCritical >= 0 ? "above" : "below" , Math.abs(spaceToCritical), ssId, _dirTable.getLevel());
        List<BlockReallocationMessages.BlockInfo> blocks = _interSSMCommClient.reallocateBlocks(_dirTable, allocateSize, ssId, spaceToCritical);
        if (blocks.size() == 0) {
            return false;
        }
        // Records are written before the one-way confirmation, so a sender that clears its
        // relinquish task on confirmation already has a receiving record here.
        receiveBlocks(blocks);
        //reallocation already complete, confirm reception to the source level
        _interSSMCommClient.sendOneWayConfirmationMessage(_dirTable, blocks);
        return true;
    }

    /**
     * Converts transfer-message chunk histories to the in-memory form; a null list stays null.
     */
    private List<ChunkHistory> getChunkHistory(List<BlockReallocationMessages.ChunkHistory> chunkHistoryList) {
        if (chunkHistoryList == null) {
            return null;
        }
        List<ChunkHistory> chunkHistorys = new ArrayList<ChunkHistory>();
        for (BlockReallocationMessages.ChunkHistory chunkHistory : chunkHistoryList) {
            chunkHistorys.add(new ChunkHistory(chunkHistory.getChunkIdValue(), chunkHistory.getOffset()));
        }
        return chunkHistorys;
    }

    /**
     * Serving side of a transfer request from another level. It fails when reallocation is
     * disabled or this server has no selector, and answers with an empty block list when nothing
     * can be spared.
     */
    public BlockReallocationResponse reallocateBlock(
            BlockReallocationRequest reallocationRequest, String requestId) throws IOException, ObjectControllerException {

        _log.debug("Received reallocate block request, DT : {}, level : {}, SS : {}, requestId:{}, from level : {}, critical : {}, space to critical : {}",
                _dirTable.getDirectoryId(), _dirTable.getLevel(), reallocationRequest.getSsId(), requestId, reallocationRequest.getFromLevel(), reallocationRequest.getCritical(), reallocationRequest.getSpaceToCritical());

        if (!ssTableProperties.isBlockReallocationEnabled()) {
            throw new ObjectControllerException(ObjectControllerException.Error.SSM_ALLOCATION_FAIL,
                    "Block reallocation disabled, hence not honoring request %s", requestId);
        }

        BlockReallocationResponse result;
        if (_dirTable instanceof DirectoryTable) {
            ((DirectoryTable) _dirTable).checkStatus(true);
        }

        PartitionSelector partitionSelector = _ssStats.getSelector(reallocationRequest.getSsId());
        if (partitionSelector == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.SSM_ALLOCATION_FAIL,
                    "Stats are not even started for SS %s, level %d, DT %s ",
                    reallocationRequest.getSsId(), _dirTable.getLevel(), _dirTable.getDirectoryId());
        }

        try {
            result = reallocateBlockUsingStats(reallocationRequest, requestId, partitionSelector);
        } catch (ObjectControllerException e) {
            _log.error("Error while reallocating block for requestId: {}", requestId, e);
            throw e;
        }

        // Finding nothing to give is a normal answer, so an empty response replaces null instead
        // of an error.
        if (result == null) {
            // Could not find any blocks for reallocation
            //there is no need to log error as this can happen under normal conditions
            result = BlockReallocationMessageHandler.constructBlockReallocationResponse(
                    Collections.<BlockReallocationMessages.BlockInfo>emptyList());
            _log.warn("No matching block of size {} found in level {} DT {} for SS {} for reallocation", reallocationRequest.getSize(), _dirTable.getLevel(), _dirTable.getDirectoryId(), reallocationRequest.getSsId());
        }

        return result;
    }

    /**
     * Decides how many large blocks this level may give. It gives the full request when it stays
     * at or above its high watermark afterwards. Otherwise it never gives past its low watermark,
     * and for non-critical requests it splits the shortage between the two levels by their
     * distances to critical.
     */
    private long calcLargeBlocksToReallocate(long allocateSize, long spaceToCritical, boolean isCritical, PartitionSelector partitionSelector) {
        // Ceiling division by the large-block threshold T: a request of 2.5·T counts as 3 blocks,
        // and any request from 1 to T counts as 1.
        long requestedLargeBlocks = (allocateSize + _statsProperties.getLargeBlockThreshold() - 1) / _statsProperties.getLargeBlockThreshold();
        long possibleAllocations = partitionSelector.getPossibleAllocationsCount();

        long blocksToGive;
        // Plenty case. For example, with 150 possible allocations, 3 requested and high watermark
        // 100, giving leaves 147 ≥ 100, so all 3 are given.
        if (possibleAllocations - requestedLargeBlocks >= _reallocationProperties.getFreeBlocksHighWatermark(_dirTable.getLevel())) {
            _log.info("This level has enough space to serve reallocaton, possible allocations: {}, blocks requested: {}",
                    possibleAllocations,
                    requestedLargeBlocks);
            blocksToGive = requestedLargeBlocks;
        } else {
            // Blocks available above the low watermark. For example, 60 possible with low 20
            // leaves at most 40. The value is zero or negative once this level is at or below its
            // own low watermark.
            long maxBlocksToGive = possibleAllocations - _reallocationProperties.getFreeBlocksLowWatermark(_dirTable.getLevel());
            // A critical request gets as many blocks as this level can spare above its low
            // watermark, up to the full request, and none when nothing is spare.
            if (isCritical) {
                if (maxBlocksToGive <= 0) {
                    _log.info("This level cannot give out any blocks. Blocks requested: {}, locally available: {}",
                            requestedLargeBlocks,
                            possibleAllocations);
                    blocksToGive = 0;
                } else if (maxBlocksToGive >= requestedLargeBlocks) {
                    _log.info("This level has enough blocks to handle critical request, possible allocations: {}, blocks requested: {}",
                            possibleAllocations,
                            requestedLargeBlocks);
                    blocksToGive = requestedLargeBlocks;
                } else {
                    _log.info("This level can give out less blocks for critical request, blocks to give out: {}, possible allocations: {}, blocks requested: {}",
                            maxBlocksToGive,
                            possibleAllocations,
                            requestedLargeBlocks);
                    blocksToGive = maxBlocksToGive;
                }
            } else {
                // Non-critical split. With high 100, low 20, 60 possible and 10 requested, max is
                // 40 and deltaLocal is 80. If the remote is 10·T below critical,
                // blocksToCriticalRemote is -10 and deltaRemote is 0, giving (40·0 + 10·80)/80 =
                // 10. If it is 30·T above, deltaRemote is 40, giving (1600 − 2400)/120 = −6, so
                // nothing is given.
                long deltaLocal = _reallocationProperties.getFreeBlocksHighWatermark(_dirTable.getLevel()) - _reallocationProperties.getFreeBlocksLowWatermark(_dirTable.getLevel());
                long blocksToCriticalRemote = (spaceToCritical / _statsProperties.getLargeBlockThreshold());
                long deltaRemote = requestedLargeBlocks + blocksToCriticalRemote;
                blocksToGive = (maxBlocksToGive * deltaRemote - blocksToCriticalRemote * deltaLocal) / (deltaRemote + deltaLocal);
                // The split can exceed what this level has above its low watermark, so it is
                // capped there; a result of zero or less becomes 0.
                if (blocksToGive > maxBlocksToGive) {
                    blocksToGive = maxBlocksToGive;
                }
                if (blocksToGive <= 0) {
                    _log.info("This level is also in shortage, decided not give any blocks. Blocks requested: {}, locally available: {}, blocks to give out: {}",
                            requestedLargeBlocks,
                            possibleAllocations,
                            blocksToGive);
                    blocksToGive = 0;
                }
                else {
                    _log.info("This level is also in shortage, decided to give out less blocks. Blocks requested: {}, locally available: {}, blocks to give out: {}",
                            requestedLargeBlocks,
                            possibleAllocations,
                            blocksToGive);
                }
            }
        }
        return blocksToGive;
    }

    /**
     * Takes blocks from this level's free space for another level until the requested size is
     * covered or the selector finds nothing more. For each block it replaces the free key with a
     * relinquish task and any remainder. Returns the blocks taken, or null when none were taken.
     */
    private BlockReallocationResponse reallocateBlockUsingStats(BlockReallocationRequest reallocationRequest, String requestId,
            PartitionSelector partitionSelector)
                    throws IOException, ObjectControllerException {

        long refPt = System.currentTimeMillis();

        if (!partitionSelector.getStateChecker().isServerUp())
            throw new ObjectControllerException(ObjectControllerException.Error.SSM_ALLOCATION_FAIL,
                    "State of SS %s is not yet UP in level %d DT %s while trying reallocation",
                    reallocationRequest.getSsId(), _dirTable.getLevel(), _dirTable.getDirectoryId());

        List<BlockReallocationMessages.BlockInfo> reallocatedBlocksList = new ArrayList<>();
        long allocateSize = reallocationRequest.getSize();
        long spaceToCritical = reallocationRequest.getSpaceToCritical();
        boolean isCritical = reallocationRequest.getCritical();
        // A zero-byte request returns null at once, and the public caller turns that into an empty
        // response.
        if (allocateSize == 0)
            return null;

        // Each pass hands out one block and shrinks allocateSize by its allocated size, so the
        // loop ends once the request is covered. For example, a 3·T request served by blocks of T
        // ends after three passes.
        do {
            // Recomputed every pass, because both the remaining size and spaceToCritical change
            // after each block.
            long largeBlocksToRealloc =
                    calcLargeBlocksToReallocate(allocateSize, spaceToCritical, isCritical, partitionSelector);
            Pair<PartitionBlocksContainer, BlockInfo> allocationResult =
                    reallocateBlock(reallocationRequest.getSsId(), requestId, partitionSelector, allocateSize, largeBlocksToRealloc);

            if (allocationResult == null) {
                break;
            }
            PartitionBlocksContainer blocksContainer = allocationResult.getLeft();
            BlockInfo allocatedBlock = allocationResult.getRight();

            SSTableKey existingFreeBlockKey = SSTableKey.createFreeBlockEntryKey(
                    reallocationRequest.getSsId(),
                    blocksContainer.getPartitionId(),
                    allocatedBlock._bnId,
                    allocatedBlock._offset,
                    allocatedBlock._freeTime);
            // The block must still have its free record. Its tag guards the removal, and its value
            // is what the rollback puts back.
            Pair<String, IndexValue> tagAndValue = _dirTable.getTag(existingFreeBlockKey);
            String existingFreeBlockTag = (tagAndValue == null) ? null : tagAndValue.getLeft();

            try {
                List<DirTableOperation> dtOps = new ArrayList<>();
                List<DirTableOperation> dtOpsForRollback = new ArrayList<DirTableOperation>();

                // Thrown inside the try so the catch below releases the in-memory reservation
                // before propagating.
                if (tagAndValue == null) {
                    _log.error("WSCritical: unable to find existing free block key while trying to allocate block. FreeBlockKey {} for requestId {}", existingFreeBlockKey, requestId);
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            String.format("Unable to find existing free block key while trying to allocate block. FreeBlockKey %s request-id %s", existingFreeBlockKey, requestId));
                }

                dtOps.add(
                		new DirTableOperation(
                				DirTableOperation.Type.REMOVE_KEY, existingFreeBlockKey, null, existingFreeBlockTag));
                dtOpsForRollback.add(
                        new DirTableOperation(
                                DirTableOperation.Type.PUT_KEY, existingFreeBlockKey, tagAndValue.getRight()));

                // The send-block task records the requesting level, size, original free time and
                // request id. blockReallocationComplete later removes it only when both the level
                // and the request id match.
                SendBlockTaskInfoValue taskValue = SSTableRecordHandler.constructSendBlockTaskValue(
                        System.currentTimeMillis(), reallocationRequest.getFromLevel(),
                        allocationResult.getRight().getAllocatedSize(),
                        allocatedBlock._freeTime,
                        requestId);

                SSTableTaskKey relinquishTaskKey =
                        SSTableTaskKey.createRelinquishBlockTaskKey(
                                reallocationRequest.getSsId(),
                                blocksContainer.getPartitionId(),
                                allocatedBlock._bnId,
                                allocatedBlock._offset);
                // Reuses the tag of any relinquish task already at this position, so it is
                // replaced instead of added beside.
                Pair<String, IndexValue> taskTagAndValue = _dirTable.getTag(relinquishTaskKey);
                String relinquishTag = taskTagAndValue == null ? null : taskTagAndValue.getLeft();
                dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                        relinquishTaskKey,
                        new ByteIndexValue(taskValue.toByteString()),
                        relinquishTag));
                dtOpsForRollback.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY, relinquishTaskKey));

                // Whatever the selector did not give away stays free in this level under its own
                // free key.
                BlockInfo reminder = allocatedBlock.getReminder();
                if (reminder != null) {
                    List<ChunkHistoryInfo> chunkHistoryInfos = getChunkHistory(allocatedBlock);
                    // return left over space back as free block
                    SSTableKey freeBlockEntryKey = SSTableKey.createFreeBlockEntryKey(reallocationRequest.getSsId(),
                            blocksContainer.getPartitionId(), reminder._bnId, reminder._offset, reminder._freeTime);
                    dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                            freeBlockEntryKey,
                            new ByteIndexValue(SSTableRecordHandler.constructBlockInfoValue(null,
                                    reminder._size, null, chunkHistoryInfos).toByteString())));
                    dtOpsForRollback.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY, freeBlockEntryKey));
                }

                try {
                    long beforeUpdateTime = System.currentTimeMillis();
                    _dirTable.batchExec(dtOps, requestId);
                    boolean pdOrSSIsBad = !partitionSelector.getStateChecker().isServerUp()
                            || !partitionSelector.getStateChecker().isPartitionUp(blocksContainer.getPartitionId());
                    long currentTime = System.currentTimeMillis();

                    // Same five-minute limit (300000 ms) as in allocation: the block is treated as
                    // given in memory but not returned to the requester.
                    if (currentTime - beforeUpdateTime >= 300000L) {
                        //if update takes too much time, we discard this block for now
                        blocksContainer.confirmAllocation(allocatedBlock, false);
                        // Inside a do-while, continue jumps to the condition. allocateSize is
                        // unchanged, so the loop picks another block while the request is still
                        // open.
                        continue;
                    } else if (pdOrSSIsBad) {
                        _dirTable.batchExec(dtOpsForRollback, "");
                        continue;
                    }
                } catch (IOException e) {
                    throw new ObjectControllerException(ObjectControllerException.Error.SSM_REALLOCATION_FAIL, e);
                }

                // Confirms the reservation in memory only after the table write and the state
                // checks passed. Here the flag is true, whereas the local allocation path passes
                // false.
                blocksContainer.confirmAllocation(allocatedBlock, true);
            } catch (ObjectControllerException ex) {
                _log.warn("Reallocation failed, cancelling allocation of block {} on partition {}", allocatedBlock, blocksContainer.getPartitionId());
                blocksContainer.cancelAllocation(allocatedBlock);
                throw ex;
            }

            _log.info("Successfully reallocated block {} - {} - {} - {} of size {} in level {} DT {} for request {} using storage stats in time {} ms",
                    reallocationRequest.getSsId(), blocksContainer.getPartitionId(), allocatedBlock._bnId,
                    allocatedBlock._offset, allocatedBlock.getAllocatedSize(), _dirTable.getLevel(), _dirTable.getDirectoryId(), requestId,
                    System.currentTimeMillis() - refPt);

            //Adding the block reallocation-related statistic
            _log.info("The Statistic's update: id = {}: sent block for reallocation with size = {}", ssTableStatistics.id, allocatedBlock.getAllocatedSize());
            ssTableStatistics.totalReallocatedBlocksSent.increment();
            ssTableStatistics.totalReallocatedBlocksSentSpace.add(allocatedBlock.getAllocatedSize());

            // The remote level's distance to critical grows by each block given. For example,
            // −10·T plus one block of T becomes −9·T for the next calculation.
            allocateSize -= allocatedBlock.getAllocatedSize();
            spaceToCritical += allocatedBlock.getAllocatedSize();
            // This level's number is sent as the block's level. The receiver stores it as
            // fromLevel in its receive-block record and reports it back on completion.
            reallocatedBlocksList.add(BlockReallocationMessageHandler.constructBlockInfo(
                    reallocationRequest.getSsId(),
                    blocksContainer.getPartitionId(), allocatedBlock._bnId,
                    allocatedBlock._offset, allocatedBlock.getAllocatedSize(), allocatedBlock._freeTime,
                    requestId, _dirTable.getLevel()));
        } while (allocateSize > 0);

        if (!reallocationRequest.getCritical()) {
            _log.info("Proactive reallocation completed, reallocated blocks {}", reallocatedBlocksList);
        }
        return reallocatedBlocksList.isEmpty() ? null : BlockReallocationMessageHandler.constructBlockReallocationResponse(reallocatedBlocksList);
    }

    /**
     * Gets the next block for reallocation from the selector, discarding any block whose table
     * records show it is not free, until one passes or the selector returns null.
     */
    private Pair<PartitionBlocksContainer, BlockInfo> reallocateBlock(String ssId, String requestId, PartitionSelector partitionSelector, long allocateSize, long largeBlocksToRealloc) throws IOException, ObjectControllerException {
        Pair<PartitionBlocksContainer, BlockInfo> allocationResult;
        BlockInfo allocatedBlock;
        do {
            allocationResult = partitionSelector.reallocateBlock(allocateSize, largeBlocksToRealloc);

            if (allocationResult == null) {
                _log.warn("Could not find a matching partition using in-memory data for reallocating {}", allocateSize);
                return null;
            }
            _log.info("Allocated block {} - {} - {} - {} of size {} for reallocation",
                    ssId,
                    allocationResult.getLeft().getPartitionId(),
                    allocationResult.getRight()._bnId,
                    allocationResult.getRight()._offset,
                    allocationResult.getRight().getAllocatedSize());

            PartitionBlocksContainer blocksContainer = allocationResult.getLeft();
            allocatedBlock = allocationResult.getRight();

            if (!assertBlockIsFree(ssId, blocksContainer.getPartitionId(), allocatedBlock, requestId)) {
                blocksContainer.removeBlock(allocatedBlock);
                allocatedBlock = null;
            }

        } while (allocatedBlock == null);

        return allocationResult;
    }

    /**
     * Stores each received block as a free block of this level under its block-bin lock. An IO
     * error stops the loop, leaving earlier blocks written and later ones skipped.
     */
    public void receiveBlocks(List<BlockReallocationMessages.BlockInfo> blockInfos) throws ObjectControllerException {
        for(BlockReallocationMessages.BlockInfo blockInfo : blockInfos) {
            _log.info("Processing block gotten through reallocation , SS {} , partition {} , blockbin {}, offset {}",
                    blockInfo.getSsId(), blockInfo.getPartitionId(), blockInfo.getBlockBinId(), blockInfo.getOffset());
            Pair<ObjectLock, String> lockAndName = null;
            try {
                lockAndName = acquireBlockBinLevelLock(blockInfo.getSsId(), blockInfo.getPartitionId(),
                        blockInfo.getBlockBinId());
                if (lockAndName == null) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "Could not acquire lock");
                }
                receiveBlockHelper(blockInfo);
            } catch (IOException e) {
                throw new ObjectControllerException(ObjectControllerException.Error.SSM_ALLOCATION_FAIL, e);
            } finally {
                if (lockAndName != null) {
                    _objectLockUtil.unlock(
                            lockAndName.getLeft(), lockAndName.getRight());
                }
            }
        }
    }

    /**
     * Lets a sender make sure a block it gave away is recorded here. Because receiveBlockHelper
     * skips blocks whose request id is already recorded, a repeated message writes nothing more
     * and still answers true.
     */
    public BlockReallocationConfirmationResponse confirmReallocationOnBlockReceiver(BlockReallocationConfirmationRequest request, String requestId) throws ObjectControllerException {
        _log.debug("Received request asking for confirmation for block reallocation, DT : {}, level : {}, block : {}, requestId:{}, from level : {}",
                _dirTable.getDirectoryId(), _dirTable.getLevel(), request.getBlockInfo(), requestId, request.getFromLevel());

        try {
            BlockReallocationMessages.BlockInfo blockInfo = request.getBlockInfo();
            // Built the same way as acquireBlockBinLevelLock's name, so this path excludes the
            // other block-bin writers.
            String lockKey = String.format("blockBin:%s:%s:%s", blockInfo.getSsId(), blockInfo.getPartitionId(), blockInfo.getBlockBinId());
            ObjectLock objectLock = _objectLockUtil.lock(lockKey);

            try {
                receiveBlockHelper(blockInfo);
                return BlockReallocationMessageHandler.constructBlockReallocationConfirmationResponse(true);
            } finally {
                _objectLockUtil.unlock(objectLock, lockKey);
            }
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.SSM_ALLOCATION_FAIL, e);
        }
    }

    /**
     * Writes the block-bin record if missing, a free-block record and a receive-block entry for
     * one transferred block in a single batch, then informs the state machine and the selector. A
     * block whose request id is already in the receive-block record is skipped.
     */
    private void receiveBlockHelper(BlockReallocationMessages.BlockInfo blockInfo) throws IOException, ObjectControllerException {
        String ssId = blockInfo.getSsId();
        String partitionId = blockInfo.getPartitionId();
        String blockBinId = blockInfo.getBlockBinId();
        long offset = blockInfo.getOffset();
        long size = blockInfo.getSize();
        long freeTime = blockInfo.hasFreeTime() ? blockInfo.getFreeTime() :
                        System.currentTimeMillis();
        int fromLevel = blockInfo.getFromLevel();
        String reallocReqId = blockInfo.getReallocRequestId();

        List<DirTableOperation> dtOps = new ArrayList<DirTableOperation>();
        BlockBinInfoValue blockBinInfoValue = getBNRecord(ssId, partitionId, blockBinId);
        ReceiveBlockTaskInfoValue taskInfoValue = null;
        String taskTag = null;

        //if blockBinInfoValue is not null, then we probably already got one message from
        //the owner of this blockBin, otherwise we need to make a BlockBin entry
        if (blockBinInfoValue != null) {
            Pair<String, ReceiveBlockTaskInfoValue> value = getRBRecord(ssId, partitionId, blockBinId, offset);
            taskInfoValue = value != null ? value.getRight() : null;
            taskTag = value != null ? value.getLeft() : null;
            // Deduplication check: receiveBlocks and a later confirmation request can deliver the
            // same block, and only the first may create its free record.
            if (SSTableRecordHandler.isInReceiveBlockTaskInfoValue(taskInfoValue, reallocReqId)) {
                _log.info("Already have RB entry for this block, SS {}, partition {} , block bin {}, offset {}",
                        ssId, partitionId, blockBinId, offset);
                return;
            }
        } else {
            _log.info("Making block bin entry now, SS {}, partition {} , block bin {}",
                    ssId, partitionId, blockBinId);

            //making blockbin entry
            SSTableKey blockBinEntryKey =
                    SSTableKey.createBlockBinEntryKey(ssId, partitionId, blockBinId);
            BlockBinInfoValue blockBinEntryValue = SSTableRecordHandler.constructBlockBinInfoValue(
                    BlockBinState.BLOCKBIN_ONLINE, 0);
            dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY, blockBinEntryKey,
                    new ByteIndexValue(blockBinEntryValue.toByteString())));
        }

        _log.info("Making free block entry now for block {} - {} - {} - {} of size {}",
                ssId, partitionId, blockBinId, offset, size);

        // The free time sent by the giving level is kept, or set to now when none was sent, so the
        // free key matches the one the selector will hold.
        BlockInfo freeBlock = new BlockInfo(blockBinId, offset, size, freeTime);

        //making free block entry
        SSTableKey key = SSTableKey.createFreeBlockEntryKey(ssId, partitionId, blockBinId,
                offset, freeBlock._freeTime);

        // Unlike the reallocation path of allocation, this free record carries no chunk history.
        dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                key, new ByteIndexValue(SSTableRecordHandler.constructBlockInfoValue(null, size, null).toByteString())));

        ReceiveBlockTaskInfoValue.Entry entry = SSTableRecordHandler.constructReceiveBlockTaskInfoValueEntry(System.currentTimeMillis(), fromLevel, size, reallocReqId);
        if (taskInfoValue == null) {
            taskInfoValue = SSTableRecordHandler
                    .constructReceiveBlockTaskInfoValue(entry);
        } else {
            taskInfoValue = SSTableRecordHandler
                    .addEntryToReceiveBlockTaskInfoValue(taskInfoValue, entry);
        }
        // The tag of an existing receive-block record, if one was read, guards the update. A
        // missing bin record means no receive-block record was read, so the put is untagged.
        dtOps.add(new DirTableOperation(
                DirTableOperation.Type.PUT_KEY,
                SSTableTaskKey.createReceiveBlockTaskKey(ssId, partitionId, blockBinId, offset),
                new ByteIndexValue(taskInfoValue.toByteString()), taskTag));

        _dirTable.batchExec(dtOps, "");
        addBlockBinToStateMachine(ssId, partitionId, blockBinId);
        PartitionSelector partitionSelector = _ssStats.getSelector(ssId.toString());
        if (partitionSelector != null) {
            partitionSelector.addNewBlock(partitionId, freeBlock);
        }
    }

    /**
     * Giving side of a completed transfer: removes the relinquish task for the block, but only
     * when the stored task names the same requesting level and a non-null, equal request id. A
     * stale or mismatched message changes nothing.
     */
    public void blockReallocationComplete(String ssId,
            String partitionId, String blockBinId, long offset, int level, String reallocRequestId) throws ObjectControllerException {

        Pair<ObjectLock, String> lockAndName = null;
        try {
            // take block bin lock

            lockAndName = acquireBlockBinLevelLock(
                    ssId, partitionId, blockBinId);
            if (lockAndName == null) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "Could not acquire lock");
            }

            SendBlockTaskInfoValue taskInfoValue = getSBRecord(ssId, partitionId, blockBinId, offset);

            // Matching on both level and request id keeps an old completion from deleting a newer
            // task for the same block position.
            if ((taskInfoValue != null) && (taskInfoValue.getLevel() == level) &&
                    (reallocRequestId != null) && reallocRequestId.equals(taskInfoValue.getReallocRequestId())) {
                SSTableTaskKey relinquishTaskKey = SSTableTaskKey.createRelinquishBlockTaskKey(ssId, partitionId, blockBinId, offset);
                _log.debug("Remove key {} as block reallocation was successful", relinquishTaskKey);
                _dirTable.remove(relinquishTaskKey);
            } else {
                _log.info("Reallocation complete can't be processed");
            }
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.SSM_REALLOCATION_MARK_COMPLETE_FAIL, e);
        } finally {
            if (lockAndName != null) {
                _objectLockUtil.unlock(
                        lockAndName.getLeft(), lockAndName.getRight());
            }
        }
    }

    /**
     * Persists an allocation in one batch: removes the free key (guarded by its tag), writes a
     * busy ALLOCATING record and an allocation task, and writes any remainder as a new free key.
     * Inverse operations are appended to dtOpsForRollback as it goes. A missing free key throws
     * ERROR_INTERNAL before anything is written.
     */
    private void updateDirectoryTableForAllocation(List<DirTableOperation> dtOpsForRollback, String ssId, String pId,
            BlockInfo allocatedBlock, String chunkId, ByteString opaque, String requestId) throws ObjectControllerException {

        List<DirTableOperation> dtOps = new ArrayList<DirTableOperation>();

        try {
            // get the free block info entry and current version
            SSTableKey removeKey = SSTableKey.createFreeBlockEntryKey(ssId, pId, allocatedBlock._bnId, allocatedBlock._offset,
                    allocatedBlock._freeTime);

            // The free key includes the block's free time, so it matches only the exact record the
            // selector saw.
            Pair<String, IndexValue> tagAndValue = _dirTable.getTag(removeKey);
            String removeTag = (tagAndValue == null) ? null : tagAndValue.getLeft();
            _log.debug("Removing key {}", removeKey);
            // Rollback restores the free key with the block's full size.
            BlockInfoValue newValueForRollback = SSTableRecordHandler.constructBlockInfoValue(null,
                    allocatedBlock._size, null);
            dtOpsForRollback.add(
                    new DirTableOperation(
                            DirTableOperation.Type.PUT_KEY, removeKey, new ByteIndexValue(newValueForRollback.toByteString())));

            if (tagAndValue == null) {
                _log.error("WSCritical: Cannot find free block key being used for allocation of chunk {} - freeBlockKey {}", chunkId, removeKey);
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        String.format("Cannot find free block key being used for allocation of chunk %s. Key %s",
                                chunkId, removeKey));
            }

            dtOps.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY, removeKey, null, removeTag));

            // create busy block record in allocating state
            BlockInfoValue newValue = SSTableRecordHandler.constructBlockInfoValue(
                    chunkId, allocatedBlock.getAllocatedSize(),
                    BlockState.BLOCK_ALLOCATING);
            // Busy keys carry no free time, so confirmAllocation, freeBlock and assertBlockIsFree
            // can find them from server, partition, bin and offset alone.
            SSTableKey busyPutKey = SSTableKey.createBusyBlockEntryKey(
                    ssId, pId, allocatedBlock._bnId,
                    allocatedBlock._offset);
            _log.debug("busy put key {}", busyPutKey);
            dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                    busyPutKey,
                    new ByteIndexValue(newValue.toByteString())));
            dtOpsForRollback.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY, busyPutKey));

            // The allocation task stays until confirmAllocation or freeBlock removes it, and it
            // carries the chunk id and the caller's opaque bytes.
            TaskInfoValue taskValue = SSTableRecordHandler.constructCreateChunkTaskValue(System.currentTimeMillis(), chunkId, opaque);
            SSTableTaskKey blockAllocationKey = SSTableTaskKey.createBlockAllocationTaskKey(ssId, pId, allocatedBlock._bnId,
                    allocatedBlock._offset);
            dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                    blockAllocationKey,
                    new ByteIndexValue(taskValue.toByteString())));
            dtOpsForRollback.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY, blockAllocationKey));

            // file access blocks (size -1) have no reminder
            BlockInfo reminder = allocatedBlock._size == -1L ? null : allocatedBlock.getReminder();
            // A size of -1 marks a file-access block, which never has a remainder; for others
            // getReminder decides.
            if (reminder != null) {
                _log.info("sizeDiff={} allocateSize={} existingBlockSize={}",
                        reminder._size, allocatedBlock.getAllocatedSize(), allocatedBlock._size);
                SSTableKey freeBlockKey = SSTableKey.createFreeBlockEntryKey(ssId, pId, reminder._bnId,
                        reminder._offset, reminder._freeTime);

                List<ChunkHistoryInfo> chunkHistory = getChunkHistory(reminder);

                _log.debug("Adding back free block key {}", freeBlockKey);
                // return left over space back as free block
                dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                        freeBlockKey,
                        new ByteIndexValue(SSTableRecordHandler.constructBlockInfoValue(null, reminder._size, null, chunkHistory).toByteString())));
                dtOpsForRollback.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY, freeBlockKey));
            }
            _dirTable.batchExec(dtOps, requestId);
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.SSM_ALLOCATION_FAIL, e);
        }
    }

    /**
     * Moves a busy block from ALLOCATING to ALLOCATED and drops its allocation task, under the
     * block-level lock. A block already in another state is left unchanged and still reported as
     * confirmed, so repeated confirmations succeed.
     */
    public BlockConfirmAllocateResponse confirmAllocation(BlockConfirmAllocateRequest confirmRequest, String requestId)
            throws ObjectControllerException {

        _log.info("Chunk confirm allocation received by level {} DT {}",
        		_dirTable.getLevel(), _dirTable.getDirectoryId());

        Pair<ObjectLock, String> lockAndName = null;
        try {
            lockAndName = acquireBlockLevelLock(
                    confirmRequest.getSsId(),
                    confirmRequest.getPartitionId(), confirmRequest.getBlockBinId(), confirmRequest.getOffset());
            if (lockAndName == null) {
                throw new ObjectControllerException(ObjectControllerException.Error.SSM_FREE_BLOCK_FAIL,
                        "Could not acquire lock");
            }

            SSTableKey busyBlockEntryKey = SSTableKey.createBusyBlockEntryKey(
                    confirmRequest.getSsId(), confirmRequest.getPartitionId(), confirmRequest.getBlockBinId(),
                    confirmRequest.getOffset());
            Pair<String, IndexValue> tagAndValue = _dirTable.getTag(busyBlockEntryKey);
            ByteIndexValue valueBytes = (tagAndValue == null) ? null : (ByteIndexValue)tagAndValue.getRight();
            String busyBlockTag = (tagAndValue == null) ? null : tagAndValue.getLeft();
            // A missing busy record or one owned by another chunk is rejected through ArgValidator
            // before any write.
            ArgValidator.checkArgument(valueBytes != null, "Block not found");

            BlockInfoValue value = BlockInfoValue.parseFrom(valueBytes.serializeToByteString());

            ArgValidator.checkArgument(value.getChunkId().equals(confirmRequest.getChunkId()), "Chunk ID does not match");

            if (value.getState().equals(BlockState.BLOCK_ALLOCATING)) {
                List<DirTableOperation> dtOps = new ArrayList<>();
                dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY, busyBlockEntryKey,
                        new ByteIndexValue(SSTableRecordHandler.constructBlockInfoValue(
                                confirmRequest.getChunkId(), value.getSize(), BlockState.BLOCK_ALLOCATED).toByteString()),
                        busyBlockTag));

                // remove task
                SSTableTaskKey taskKey = SSTableTaskKey.createBlockAllocationTaskKey(
                        confirmRequest.getSsId(), confirmRequest.getPartitionId(), confirmRequest.getBlockBinId(),
                        confirmRequest.getOffset());

                // The task may already be gone, for example after an earlier confirmation attempt,
                // so its removal is added only when present.
                Pair<String, IndexValue> taskValue = _dirTable.getTag(taskKey);
                String taskTag = (taskValue == null) ? null : taskValue.getLeft();
                if (taskValue != null) {
                    dtOps.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY, taskKey, null, taskTag));
                } else {
                    _log.info("Not trying to remove the task key because it does not exist in DT: Key - {}", taskKey);
                }

                _dirTable.batchExec(dtOps, requestId);
            }
            if (_log.isInfoEnabled()) {
                _log.info("Successfully confirmed allocation of block {} - {} - {} - {} in level {} DT {} for chunk {}",
                        confirmRequest.getSsId(),
                        confirmRequest.getPartitionId(), confirmRequest.getBlockBinId(), confirmRequest.getOffset(),
                        _dirTable.getLevel(), _dirTable.getDirectoryId(), confirmRequest.getChunkId());
            }
            return CmSsmMessagesHandler.constructBlockConfirmAllocateResponse(true);
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.SSM_CONFIRM_ALLOCATION_FAIL, e);
        } finally {
            if (lockAndName != null) {
                _objectLockUtil.unlock(
                        lockAndName.getLeft(), lockAndName.getRight());
            }
        }
    }

    /**
     * Returns a busy block to free space under the block-level lock. It succeeds without changes
     * when the busy record is missing or belongs to another chunk, so repeated or stale frees are
     * harmless. isUnconfirmedBlock only selects which statistics are updated.
     */
    public BlockFreeResponse freeBlock(BlockFreeRequest blockFreeRequest, String requestId, boolean isUnconfirmedBlock)
            throws ObjectAccessException, ObjectControllerException {

        if (_log.isInfoEnabled()) {
            _log.info("Received free block request for block {} - {} - {} - {} in level {} DT {} for chunk {}",
            		blockFreeRequest.getSsId(), blockFreeRequest.getPartitionId(), blockFreeRequest.getBlockBinId(),
            		blockFreeRequest.getOffset(), _dirTable.getLevel(), _dirTable.getDirectoryId(), blockFreeRequest.getChunkId());
        }

        ssTableStatistics.blockFreeingDuration.start();

        String partitionId = blockFreeRequest.getPartitionId();
        // An empty partition id is recovered from the block-bin path; if that fails, nothing is
        // locked or changed.
        if (partitionId.isEmpty()) {
            partitionId = BlockBinFileManager.parsePartitionFromBlockBinPath(blockFreeRequest.getBlockBinId());
            if (partitionId == null) {
                _log.error("freeBlock - blockFreeRequest missing valid partition id");
                throw new ObjectControllerException(ObjectControllerException.Error.SSM_FREE_BLOCK_FAIL,
                        "blockFreeRequest missing valid partition id");
            }
        }

        Pair<ObjectLock, String> lockAndName = null;
        try {
            lockAndName = acquireBlockLevelLock(
                    blockFreeRequest.getSsId(),
                    partitionId, blockFreeRequest.getBlockBinId(), blockFreeRequest.getOffset());
            if (lockAndName == null) {
                throw new ObjectControllerException(ObjectControllerException.Error.SSM_FREE_BLOCK_FAIL,
                        "Could not acquire lock");
            }

            URI ssId = URI.create(blockFreeRequest.getSsId());
            // get busy block entry
            SSTableKey busyBlockEntryKey = SSTableKey.createBusyBlockEntryKey(
                    ssId.toString(), partitionId, blockFreeRequest.getBlockBinId(),
                    blockFreeRequest.getOffset());
            Pair<String, IndexValue> tagAndVal = _dirTable.getTag(busyBlockEntryKey);
            ByteIndexValue busyBlockEntryValue = (tagAndVal == null) ? null : (ByteIndexValue)tagAndVal.getRight();
            String busyBlockTag = (tagAndVal == null) ? null : tagAndVal.getLeft();
            // No busy record means the block is already free or never allocated, so the request
            // counts as done and statistics stay untouched.
            if (busyBlockEntryValue == null)
                return CmSsmMessagesHandler.constructBlockFreeResponse(true);

            // remove allocation task and free the block itself in one batch operation
            SSTableTaskKey allocationTaskKey = 
            		SSTableTaskKey.createBlockAllocationTaskKey(
                    ssId.toString(), partitionId, blockFreeRequest.getBlockBinId(),
                    blockFreeRequest.getOffset());

            BlockInfoValue blockInfoValue = BlockInfoValue.parseFrom(busyBlockEntryValue.serializeToByteString());

            // The block was freed and handed to another chunk since the caller's allocation, so
            // freeing it now would take space from that chunk.
            if (!blockInfoValue.getChunkId().equals(blockFreeRequest.getChunkId())) {
                _log.warn("block {} - {} - {} - {} belongs to chunk {}, not chunk {}",
                        blockFreeRequest.getSsId(),
                        partitionId, blockFreeRequest.getBlockBinId(),
                        blockFreeRequest.getOffset(), blockInfoValue.getChunkId(),
                        blockFreeRequest.getChunkId());

                // the block is now allocated to another chunk and the passed in chunk might have deleted a non existent chunk.
                return CmSsmMessagesHandler.constructBlockFreeResponse(true);
            }

            List<DirTableOperation> dtOps = new ArrayList<>();

            Pair<String, IndexValue> allocationTaskValue = _dirTable.getTag(allocationTaskKey);
            String allocationTaskTag = (allocationTaskValue == null) ? null : allocationTaskValue.getLeft();

            dtOps.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY,
                    busyBlockEntryKey, null, busyBlockTag));

            if (allocationTaskValue != null) {
                dtOps.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY,
                        allocationTaskKey, null, allocationTaskTag));
            } else {
                _log.info("Not trying to delete allocation task since the key doesnt exist in DT: key - {}", allocationTaskKey);
            }

            // File-access blocks are marked not to become free blocks. Their file is unlinked on
            // the device first, and then their records are removed.
            if (blockInfoValue.hasDoNotMoveToFB() && blockInfoValue.getDoNotMoveToFB()) {
                _log.debug("Deleting file access blockbin, device {}, file {}", ssId, blockFreeRequest.getBlockBinId());
                final FileSystemDeviceController fsDeviceController =
                        _ssmUtils.get_deviceControllerHelper()
                        .findControllerForHostingDevice(ssId, _cos);

                fsDeviceController.unlink(blockFreeRequest.getBlockBinId());
                _dirTable.batchExec(dtOps, requestId);

            } else {
                // The freed block gets free time now, so its free key differs from any earlier one
                // for the same position.
                BlockInfo freeBlock = new BlockInfo(
                        blockFreeRequest.getBlockBinId(),
                        blockFreeRequest.getOffset(), blockInfoValue.getSize(), System.currentTimeMillis());

                // The freed chunk is recorded in the block's history together with the offset.
                ChunkHistoryInfo chunkHistory = SSTableRecordHandler.constructChunkHistoryValue(freeBlock._offset, blockFreeRequest.getChunkId());

                BlockInfoValue newValue = SSTableRecordHandler.constructBlockInfoValue(
                        null, blockInfoValue.getSize(), null,
                        Arrays.asList(chunkHistory));

                dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                                SSTableKey.createFreeBlockEntryKey(ssId.toString(),
                                        partitionId, freeBlock._bnId, freeBlock._offset,
                                        freeBlock._freeTime),
                                new ByteIndexValue(newValue.toByteString())));
                _dirTable.batchExec(dtOps, requestId);
                PartitionSelector partitionSelector = _ssStats.getSelector(ssId.toString());
                if (partitionSelector != null) {
                    // The selector learns of the block only after the records are written; a
                    // server with no selector gets no in-memory update.
                    partitionSelector.addFreeBlock(partitionId, freeBlock);
                }
            }
          // Each freed block counts in exactly one pair of statistics, both sized from the busy
          // record.
          if (isUnconfirmedBlock) {
              ssTableStatistics.unconfirmedChunksCounter.increment();
              ssTableStatistics.unconfirmedChunksSpace.add(blockInfoValue.getSize());
          } else {
              ssTableStatistics.blockFreeingRequestsCounter.increment();
              ssTableStatistics.blockFreeingSpace.add(blockInfoValue.getSize());
          }

            _log.info("Successfully freed block {} - {} - {} - {} of size {} in level {} DT {} for chunk {}", 
            		blockFreeRequest.getSsId(),partitionId, blockFreeRequest.getBlockBinId(),
            		blockFreeRequest.getOffset(), blockInfoValue.getSize(), _dirTable.getLevel(), _dirTable.getDirectoryId(),
            		blockFreeRequest.getChunkId());

            _log.info("The Statistic's update: id = {}: free block with size = {}", ssTableStatistics.id, blockInfoValue.getSize());
            return CmSsmMessagesHandler.constructBlockFreeResponse(true);
        } catch (IOException e) {
        	_log.error("Error while freed block {} - {} - {} - {} in level {} DT {} for chunk {}", 
        			blockFreeRequest.getSsId(),
        			blockFreeRequest.getPartitionId(),
        			blockFreeRequest.getBlockBinId(),
                    blockFreeRequest.getOffset(),
                    _dirTable.getLevel(), _dirTable.getDirectoryId(),
                    blockFreeRequest.getChunkId());

        	throw new ObjectControllerException(ObjectControllerException.Error.SSM_FREE_BLOCK_FAIL, e);
        } catch (ObjectControllerException e) {
        	_log.error("Error while freeing block {} - {} - {} - {} in level {} DT {} for chunk {}", 
        			blockFreeRequest.getSsId(),
        			blockFreeRequest.getPartitionId(),
        			blockFreeRequest.getBlockBinId(),
                    blockFreeRequest.getOffset(),
                    _dirTable.getLevel(), _dirTable.getDirectoryId(),
                    blockFreeRequest.getChunkId());

        	throw e;
        } finally {
            if (lockAndName != null) {
                _objectLockUtil.unlock(
                        lockAndName.getLeft(), lockAndName.getRight());
            }
            ssTableStatistics.blockFreeingDuration.stop();
        }
    }

    /**
     * Replaces several free records with one merged record in a single batch and returns the block
     * as written. A merge result with free time -1 gets free time now, so the returned BlockInfo
     * can differ from mergeResult and callers should use it.
     */
    public BlockInfo mergeFreeBlocks(List<BlockInfo> blocksForMerge,
            BlockInfo mergeResult, String ss, String pd) throws ObjectControllerException {
        List<DirTableOperation> dtOps = new ArrayList<DirTableOperation>();
        BlockInfo resultingBlock = mergeResult;

        if (_log.isDebugEnabled()) {
            _log.debug("mergeFreeBlocks called with ssid:{} pd:{} blocks:{} mergeResult: {}", ss, pd, blocksForMerge, mergeResult);
        }

        // With free time -1 the merged block has no key of its own yet; a new one is made with the
        // current time.
        if (mergeResult._freeTime == -1) {
            resultingBlock = new BlockInfo(mergeResult._bnId, mergeResult._offset,
                    mergeResult._size,
                    System.currentTimeMillis());
        }
        // mergeKey is the merge result's key as given, and mergeKeyToPUT is the key actually
        // written; they differ only when the free time was -1.
        SSTableKey mergeKey =
                SSTableKey.createFreeBlockEntryKey(ss, pd, mergeResult._bnId,
                        mergeResult._offset, mergeResult._freeTime);
        SSTableKey mergeKeyToPUT = SSTableKey.createFreeBlockEntryKey(ss, pd, resultingBlock._bnId,
                resultingBlock._offset, resultingBlock._freeTime);

        List<ChunkHistoryInfo> chunkHistory = getChunkHistory(mergeResult);
        BlockInfoValue value = SSTableRecordHandler.constructBlockInfoValue(null, mergeResult._size, null, chunkHistory);
        
        try {
            // An existing record under the target key is overwritten using its tag.
            Pair<String, IndexValue> tagAndValue = _dirTable.getTag(mergeKeyToPUT);
            String mergeKeyTag = (tagAndValue == null) ? null : tagAndValue.getLeft();

            dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                    mergeKeyToPUT,
                    new ByteIndexValue(value.toByteString()), mergeKeyTag));
            for (BlockInfo mergeBlock : blocksForMerge) {
                SSTableKey fbKey = SSTableKey.createFreeBlockEntryKey(ss, pd, mergeBlock._bnId,
                        mergeBlock._offset, mergeBlock._freeTime);
                // When the merge result reuses an existing block's key, that record is the one
                // just overwritten, so it must not also be removed.
                if (mergeKey.equals(fbKey) && mergeResult._freeTime != -1) {
                    continue;
                }
                Pair<String, IndexValue> tagAndVal = _dirTable.getTag(fbKey);
                String fbKeyTag = (tagAndVal == null) ? null : tagAndVal.getLeft();
                if (tagAndVal != null) {
                    dtOps.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY,
                            fbKey, null, fbKeyTag));
                } else {
                    _log.error("WSCritical - while merging free blocks,"
                            + " the free block corresponding to a block that is being merged was not found in DT - FB Key {}", fbKey);
                    // Every merged block must still have its free record; one missing record
                    // aborts the whole merge before the batch runs.
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            String.format("while merging free blocks,"
                                    + " the free block corresponding to a block that is being merged was not found in DT - FB Key %s", fbKey));
                }
            }
            _dirTable.batchExec(dtOps, null);
            return resultingBlock;
        } catch (IOException ex) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, ex);
        }
    }

    /**
     * Converts a block's in-memory chunk history into record form; a null history stays null
     * instead of becoming an empty list.
     */
    private List<ChunkHistoryInfo> getChunkHistory(BlockInfo blockInfo) {
        List<ChunkHistoryInfo> chunkHistorys = new ArrayList<ChunkHistoryInfo>();
        if (blockInfo.getChunkHistories() == null) {
            return null;
        }
        for (ChunkHistory chunkHistory : blockInfo.getChunkHistories()) {
            chunkHistorys.add(SSTableRecordHandler.constructChunkHistoryValue(chunkHistory.getOffset(), chunkHistory.getChunkId()));
        }
        return chunkHistorys;
    }

    /**
     * Records a commodity device as initializing and starts its state machine, under the device
     * lock. A repeated request restarts the state machine and returns success early, skipping the
     * load, progress and varray updates.
     */
    public CreateCommodityDeviceResponseFromOwner createCommodityDevice(CreateCommodityDeviceRequestToOwner request, String requestId)
            throws ObjectControllerException {
        _log.info("Create Commodity device , device ID : {}, vArray: {}, request ID {}, level {}, DT {}",
                request.getDeviceId(), request.getVArray(), requestId, _dirTable.getLevel(), _dirTable.getDirectoryId());

        try {
            final String strSsId = request.getDeviceId();
            final URI ssId = URI.create(strSsId);

            Pair<ObjectLock, String> lockAndName = null;
            try {
                lockAndName = acquireDeviceLevelLock(
                        strSsId);
                if (lockAndName == null) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "Could not acquire lock");
                }

                _log.info("SS level lock acquired in SSTable.createCommodityDevice() method for device {}, DT {}",
                        strSsId, _dirTable.getDirectoryId());

                // The existing record means an earlier request got this far, so only the state
                // machine start and the system varray update are repeated.
                if (null != getSSRecord(strSsId)) {
                    _log.info("Duplicate create Commodity device, starting state machine, device ID : {}, vArray: {}, request ID {}",
                            request.getDeviceId(), request.getVArray(), requestId);
                    startStateMachine(ssId.toString(), "create-commodity-device", false);
                    updateSysVAIfNeeded();
                    return SsmMiscMessagesHandler.constructCreateCommodityDeviceResponseFromOwner(true);
                } else {
                    SSInfoValue ssInfoValue = SSTableRecordHandler.constructSSInfoValue(request.getName(),
                            request.getDescription(), SSTableRecord.SsState.SS_INITIALIZING, 0, System.currentTimeMillis(),
                            false, null, null, request.getCreationTime());

                    // putSSRecord takes the same "device:" lock name while this method still holds
                    // it.
                    putSSRecord(strSsId, ssInfoValue, requestId);
                    startStateMachine(ssId.toString(), "create-commodity-device", false);
                }

                // One unit of load is added per new device.
                _directoryTableLoadTracker.scheduleAddLoad(_dirTable.getDirectoryId(), 1);
                _log.info("Put device entry succeeded in the SSTable.createCommodityDevice() method for device {}, level {}, DT {}",
                        strSsId, _dirTable.getLevel(), _dirTable.getDirectoryId());
                updateSysVAIfNeeded();
                // Only a level-2 table reports creation progress for the virtual pool.
                if (_dirTable.getLevel() == 2) { // If level 2 starts processing commodity device, DT creation is complete, update status
                    dtCreationProgressTracker.addVirtualPool(_dirTable.getCos());
                }

                // Commodity devices mark the varray as not protected, and only an existing varray
                // with no status or INITIALIZING status is updated.
                insertVArrayIntoTheTable(_dirTable.getCos().toString(), false);
            } finally {
                if (lockAndName != null) {
                    _objectLockUtil.unlock(
                            lockAndName.getLeft(), lockAndName.getRight());
                }
            }

            return SsmMiscMessagesHandler.constructCreateCommodityDeviceResponseFromOwner(true);
        } catch (IOException e) {
            _log.error("Create commodity device {} failed with exception ", request.getDeviceId(), e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    e);
        } catch (Exception e) {
            _log.error("Create commodity device {} failed with exception ", request.getDeviceId(), e);
            if (e instanceof ObjectControllerException) {
                throw (ObjectControllerException) e;
            } else
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        e);
        }
    }

    /**
     * Records a file-system device and starts processing it under the device lock. Unlike the
     * commodity path, a duplicate request only updates the system varray; it starts nothing.
     */
    public CreateFileSystemDeviceResponseFromOwner createFileSystemDevice(CreateFileSystemDeviceRequestToOwner request, String requestId)
            throws ObjectControllerException {
        _log.info("Create File system device , device ID : {}, vArray: {}, request ID {}, level {}, DT {}",
            request.getDeviceId(), request.getVArray(), requestId, _dirTable.getLevel(), _dirTable.getDirectoryId());
        
        try {
            final String strDeviceId = request.getDeviceId();
            final URI ssId = URI.create(strDeviceId);
    
            Pair<ObjectLock, String> lockAndName = null;
            try {
                lockAndName = acquireDeviceLevelLock(strDeviceId);
                if (lockAndName == null) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "Could not acquire lock");
                }

                _log.info("SS level lock acquired in SSTable.createFileSystemDevice() method for device {}, DT {}",
                    strDeviceId, _dirTable.getDirectoryId());
    
                if (null != getSSRecord(strDeviceId)) {
                    _log.info("Duplicate create File system device,  device ID : {}, vArray: {}, request ID {}",
                            request.getDeviceId(), request.getVArray(), requestId);
                    updateSysVAIfNeeded();
                    return SsmMiscMessagesHandler.constructFileSystemDeviceResponseFromOwner(true);                    
                } else {

                    final SSInfoValue ssInfoValue =
                            SSTableRecordHandler.constructSSInfoValueForFileSystemDevice(request.getName(),
                                request.getDescription(), SsState.SS_INITIALIZING,
                                request.getFileShareId(),
                                request.getExportPoint(),
                                request.getExportUserMapping(),
                                request.getHostName(),
                                request.getFileVirtualPool(),
                                request.getSize(),
                                request.getStorageDeviceType(),
                                System.currentTimeMillis(), null, request.getReadOnly(), 
                                        request.getCreationTime());
    
                    putSSRecord(strDeviceId, ssInfoValue, requestId);

                    _directoryTableLoadTracker.scheduleAddLoad(_dirTable.getDirectoryId(), 1);
                    _log.info("Put device entry succeeded in the SSTable.createFileSystemDevice() method for device {}, level {}, DT {}",
                            strDeviceId, _dirTable.getLevel(), _dirTable.getDirectoryId());

                    updateSysVAIfNeeded();

                    // startFileSystem also records ownership in the statistics, which
                    // createNFSDevice does not do.
                    startFileSystem(ssId, ssInfoValue, "create-fileSystem-device");

                    if (_dirTable.getLevel() == 2) { // If level 2 starts processing the device, DT creation is complete, update status
                        dtCreationProgressTracker.addVirtualPool(_dirTable.getCos());
                    }                                     
                    // File-system devices mark the varray as protected.
                    insertVArrayIntoTheTable(_dirTable.getCos().toString(), true);

                    return SsmMiscMessagesHandler.constructFileSystemDeviceResponseFromOwner(true);
                }
            } finally {
                if (lockAndName != null) {
                    _objectLockUtil.unlock(
                            lockAndName.getLeft(), lockAndName.getRight());
                }
            }
       } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    e);
        } catch (Exception e) { 
            if (e instanceof ObjectControllerException) {
                throw (ObjectControllerException)e;
            } else
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    e);
        }

    }

    /**
     * Records an NFS export device and starts file-system processing, much like
     * createFileSystemDevice. The size comes from the caller instead of the request.
     */
    public CreateNFSExportDeviceResponseFromOwner createNFSDevice(CreateNFSExportDeviceRequestToOwner request,
    		long size, String requestId)
            throws ObjectControllerException {
        _log.info("Create NFS device , device ID : {}, vArray: {}, request ID {}, level {}, DT {}",
            request.getDeviceId(), request.getVArray(), requestId, _dirTable.getLevel(), _dirTable.getDirectoryId());
        
        try {
            String strDeviceId = request.getDeviceId();
            URI ssId = URI.create(strDeviceId);
    
            Pair<ObjectLock, String> lockAndName = null;
            try {
                lockAndName = acquireDeviceLevelLock(strDeviceId);
                if (lockAndName == null) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "Could not acquire lock");
                }
                
                _log.info("SS level lock acquired in SSTable.createNFSDevice() method for device {}, DT {}",
                        strDeviceId, _dirTable.getDirectoryId());

                if (null != getSSRecord(strDeviceId)) {
                    _log.info("Device with id {} already exists", request.getDeviceId());
                    _log.info("Duplicate create NFS device,  device ID : {}, vArray: {}, request ID {}",
                    request.getDeviceId(), request.getVArray(), requestId);
                    updateSysVAIfNeeded();
                    return SsmMiscMessagesHandler.constructCreateNFSDeviceResponseFromOwner(true);                    
                } else {
    
                    SSInfoValue ssInfoValue =
                            SSTableRecordHandler.constructSSInfoValueForNFSDevice(request.getName(),
                                request.getDescription(), SsState.SS_INITIALIZING, request.getExportPoint(),
                                size, request.getStorageDeviceType(), System.currentTimeMillis(), null,
                                request.getCreationTime(), request.getReadOnly());
    
                    putSSRecord(strDeviceId, ssInfoValue, requestId);

                    _directoryTableLoadTracker.scheduleAddLoad(_dirTable.getDirectoryId(), 1);
                    _log.info("Put device entry succeeded in the SSTable.createNFSDevice() method for device {}, level {}, DT {}",
                            strDeviceId, _dirTable.getLevel(), _dirTable.getDirectoryId());

                    updateSysVAIfNeeded();
                    
                    // Calls the processing directly instead of through startFileSystem, so no
                    // ownership statistic is recorded here.
                    _ssmUtils.processFileSystem(this, ssId, ssInfoValue);
                    

                    if (_dirTable.getLevel() == 2) { // If level 2 starts processing the device, DT creation is complete, update status
                        dtCreationProgressTracker.addVirtualPool(_dirTable.getCos());
                    }
                    insertVArrayIntoTheTable(_dirTable.getCos().toString(), true);

                    return SsmMiscMessagesHandler.constructCreateNFSDeviceResponseFromOwner(true);
                }
            } finally {
                if (lockAndName != null) {
                    _objectLockUtil.unlock(
                            lockAndName.getLeft(), lockAndName.getRight());
                }
            }
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    e);
        } catch (Exception e) {
            if (e instanceof ObjectControllerException) {
                throw (ObjectControllerException)e;
            } else
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    e);
        } 
    }

    /**
     * Starts or restarts the state machine for a device at this level, and wait is passed to the
     * holder. Afterwards the directory's current owner address is recorded as gaining ownership in
     * the statistics.
     */
    public void startStateMachine(final String ssId, final String caller, final boolean wait) throws Exception {
        _log.info("{}, starting SS State Machine for DT {}, level {}, ssId {}",
                caller, getDirectoryTable().getDirectoryId(), getDirectoryTable().getLevel(), ssId);
        _ssStateMachinesHolder.startStateMachine(ssId, getDirectoryTable().getLevel(), this, wait);
        String ownership = this.directoryOwnershipRecordMap.getDirectoryOwnershipRecord(_dirTable.getDirectoryId()).getOwnerIpAndPort();
        _log.info("The Statistic's update: id = {}: SSTable startStateMachine, ownership {} is gained", ssTableStatistics.id, ownership);
        ssTableStatistics.startOwnership(ownership);
    }

    /**
     * Starts file-system processing for a device, then records the directory owner in the
     * statistics.
     */
    public void startFileSystem(final URI deviceID, final SSInfoValue value, final String caller) {
        _log.info("{}, starting to process file ss for DT {}, level {}, ssId {}",
                caller, getDirectoryTable().getDirectoryId(), getDirectoryTable().getLevel(), deviceID);

        _ssmUtils.processFileSystem(this, deviceID, value);
        String ownership = this.directoryOwnershipRecordMap.getDirectoryOwnershipRecord(_dirTable.getDirectoryId()).getOwnerIpAndPort();
        _log.info("The Statistic's update: id = {}: SSTable startFileSystem, ownership {} is gained", ssTableStatistics.id, ownership);
        ssTableStatistics.startOwnership(ownership);
    }

    /**
     * Block bins received through reallocation are only handed over when a state machine exists
     * for the device.
     */
    private void addBlockBinToStateMachine(String deviceId, String partitionId,
            String blockBinId) {
        SSStateMachine ssStateMachine = getStateMachine(deviceId);
        if (ssStateMachine != null) {
            ssStateMachine.startManagingBlockBin(partitionId, blockBinId);
        }
    }

    private SSStateMachine getStateMachine(String deviceId) {
        return _ssStateMachinesHolder.getStateMachine(this, deviceId, _dirTable.getLevel());
    }

    /**
     * Stops statistics ownership, the parent's work, stats, proactive reallocation, state machines
     * and file-system processing, in that order.
     */
    @Override
    public void shutDown() {
        _log.info("The Statistic's update: id = {}: SSTable shutdown, ownership is unknown", ssTableStatistics.id);
        ssTableStatistics.stopOwnership();
        super.shutDown();
        _ssStats.stop();
        // shutdownNow cancels pending proactive runs and interrupts any that is running; the
        // executor cannot be reused afterwards.
        _reallocationScheduledExecutor.shutdownNow();
        _log.info("DT shutdown, stopping SS State Machine {}, level {}",
                getDirectoryTable().getDirectoryId(), getDirectoryTable().getLevel());
        _ssStateMachinesHolder.stopStateMachines(this);
        _ssmUtils.cancelProcessFileSystemThread(_dirTable);

    }

    /**
     * Reads the relinquish (send-block) task for a block position; null when none exists.
     */
    public SendBlockTaskInfoValue getSBRecord(String ssId, String partitionId,
            String blockBinId, long offset) throws IOException, ObjectControllerException {
        SSTableTaskKey key = SSTableTaskKey.createRelinquishBlockTaskKey(ssId,
                partitionId, blockBinId, offset);
        _log.debug("SB entry key : {}", key.toString());
        IndexValue value = _dirTable.get(key);
        if (value == null) {
            return null;
        }
        return SendBlockTaskInfoValue.parseFrom(value.serializeToByteString());

    }

    /**
     * Returns the receive-block record together with its tag, so callers can append an entry and
     * write it back conditionally; null when missing or empty.
     */
    public Pair<String, ReceiveBlockTaskInfoValue> getRBRecord(String ssId, String partitionId,
            String blockBinId, long offset) throws IOException, ObjectControllerException {
        SSTableTaskKey key = SSTableTaskKey.createReceiveBlockTaskKey(ssId,
                partitionId, blockBinId, offset);
        _log.debug("RB entry key : {}", key.toString());
        Pair<String, IndexValue> value = _dirTable.getTag(key);
        if ((value == null) || (value.getRight() == null)) {
            return null;
        }
        return new Pair<String, ReceiveBlockTaskInfoValue>(
                value.getLeft(), SSTableRecord.ReceiveBlockTaskInfoValue.parseFrom(
                        value.getRight().serializeToByteString()));
    }

    /**
     * Reads a device record, or null when none exists; the create methods use null to tell new
     * devices from duplicates.
     */
    public SSInfoValue getSSRecord(String ssId) throws IOException, ObjectControllerException {
        SSTableKey ssKey = SSTableKey.createDeviceEntryKey(ssId);
        _log.info("get device key ; {}", ssKey.toString());
        IndexValue value = _dirTable.get(ssKey);
        if (value == null) {
            _log.info("value is null");
            return null;
        }
        return SSInfoValue.parseFrom(value.serializeToByteString());
    }

    public PartitionInfoValue getPDRecord(String ssId, String pdId)
            throws IOException, ObjectControllerException {

        SSTableKey pdKey = SSTableKey.createPartitionEntryKey(ssId, pdId);
        IndexValue value = _dirTable.get(pdKey);
        if (value == null) {
            return null;
        }
        return PartitionInfoValue.parseFrom(value
                .serializeToByteString());
    }

    public BlockBinInfoValue getBNRecord(String ssId, String pdId, String bnId)
            throws IOException, ObjectControllerException {
        SSTableKey bnKey = SSTableKey.createBlockBinEntryKey(ssId, pdId, bnId);

        IndexValue value = _dirTable.get(bnKey);
        if (value == null) {
            return null;
        }
        return BlockBinInfoValue.parseFrom(
                value.serializeToByteString());
    }

    /**
     * Writes a device record unconditionally under the device lock and then refreshes
     * dataStoreCache. The cache is not touched when the put throws.
     */
    public SSTableKey putSSRecord(String strSsId, SSInfoValue ssValue, String requestId)
            throws IOException, ObjectControllerException {
        Pair<ObjectLock, String> lockAndName = null;
        try {
            lockAndName = acquireDeviceLevelLock(strSsId);
            if (lockAndName == null) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "Could not acquire lock");
            }

            _log.debug("acquired SS level write lock for device {} , DT {}", strSsId, _dirTable.getDirectoryId());
            SSTableKey key = SSTableKey.createDeviceEntryKey(strSsId);
            _dirTable.put(key, new ByteIndexValue(ssValue.toByteString()), requestId);
            _log.debug("Updated SS record for {} to {}", strSsId, ssValue);

            dataStoreCache.add(strSsId, ssValue);
            return key;
        } finally {
            if (lockAndName != null) {
                _objectLockUtil.unlock(
                        lockAndName.getLeft(), lockAndName.getRight());
            }
        }
    }

    /**
     * Read-modify-write of a device record under the device lock. The checker receives the current
     * record, possibly null, and returns the value to store, or null to leave the record alone, in
     * which case this returns false.
     */
    public boolean putSSRecordConditional(String strSsId, SSRecordConditionChecker checker, String requestId)
            throws IOException, ObjectControllerException {
        _log.debug("SSRecordConditional : device {} , DT {}", strSsId,
                _dirTable.getDirectoryId());

        Pair<ObjectLock, String> lockAndName = null;
        try {
            lockAndName = acquireDeviceLevelLock(strSsId);

            if (lockAndName == null) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "Could not acquire lock");
            }

            _log.debug("acquired SS level write lock for device {} , DT {}", strSsId,
                    _dirTable.getDirectoryId());
            SSInfoValue existingRecord = getSSRecord(strSsId);
            // The record is read and handed to the checker inside the lock, so another writer
            // using this lock cannot slip in between.
            SSInfoValue newRecord = checker.check(existingRecord);

            if (newRecord == null) {
                return false;
            }

            _log.debug("Changing the record for device {} , DT {} to {}", strSsId, _dirTable.getDirectoryId(), newRecord);

            putSSRecord(strSsId, newRecord, requestId);

            return true;
        } finally {
            if (lockAndName != null) {
                _objectLockUtil.unlock(
                        lockAndName.getLeft(), lockAndName.getRight());
            }
        }
    }

    /**
     * Partition records are written without a request id.
     */
    public void putPDRecord(String ssId, String pdId, PartitionInfoValue value)
            throws IOException, ObjectControllerException {

        SSTableKey key = SSTableKey.createPartitionEntryKey(ssId, pdId);
        _dirTable.put(key, new ByteIndexValue(value.toByteString()),
                null);

        _log.debug("Updated pd record for {} {} to {}", ssId, pdId, value);
    }

    /**
     * Reads the partition record's tag and removes the record with it.
     */
    public void deletePDRecord(String ssId, String pdId) throws IOException, ObjectControllerException {
        SSTableKey key = SSTableKey.createPartitionEntryKey(ssId, pdId);
        Pair<String, IndexValue> tagAndValue = _dirTable.getTag(key);
        _dirTable.remove(key, tagAndValue.getLeft());
        _log.debug("Removed pd record for {} {}", ssId, pdId);
    }

    public void putBNRecord(String ssId, String pdId, String bnId, BlockBinInfoValue value)
            throws IOException, ObjectControllerException {
        SSTableKey key = SSTableKey.createBlockBinEntryKey(ssId, pdId, bnId);
        _dirTable.put(key, new ByteIndexValue(value.toByteString()),
                null);
    }

    public DirectoryTableListResult listAllBNRecords(String ssId, String partitionId, IndexKey token) throws ObjectControllerException {
        try {
            DirectoryTableListResult result = _dirTable.list(
                    SSTableKey.createBlockBinEntryListingPrefixKey(
                            ssId, partitionId), token, 0, null);
            return result;
        } catch (IOException e) {
            _log.error("listSSRecords IO exception: ", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                                    e);
        }
    }

   /**
    * Removes every block-bin record of a partition page by page, following the list token until
    * none is returned. Each page is one batch of untagged removals.
    */
   public void deleteAllBnRecords(String ssId, String partitionId) throws ObjectControllerException {
       IndexKey token = null;
       try {
           //We need to delete any block bins belonging to the partitions
           do {
               DirectoryTableListResult result = _dirTable.list(
                       SSTableKey.createBlockBinEntryListingPrefixKey(
                               ssId, partitionId), token, 0, null);

               List<DirTableOperation> dtOps = new ArrayList<DirTableOperation>();
               for (Map.Entry<IndexKey, IndexValue> entry : result.entryList.entrySet()) {
                   SSTableKey key = (SSTableKey) entry.getKey();
                   dtOps.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY, key, null));
               }

               if (!dtOps.isEmpty()) {
                   _dirTable.batchExec(dtOps, "");
               }
               token = result.token;
               //Iterate in case lower token is non-trivial
           } while (token != null);
       } catch (IOException e) {
           _log.error("deleteAllBnRecords IO exception: ", e);
           throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                                   e);
       }
   }

    public DirectoryTableListResult listPDRecords(String ssId, IndexKey token) throws ObjectControllerException {
        try {
            DirectoryTableListResult result = _dirTable.list(
                    SSTableKey.createPartitionEntryListingKey(ssId), token, 0, null);
            return result;
        } catch (IOException e) {
            _log.error("listSSRecords IO exception: ", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                                    e);
        }
    }

    public DirectoryTableListResult listSSRecords(IndexKey token) throws ObjectControllerException {
        try {
            DirectoryTableListResult result = _dirTable.list(
                    SSTableKey.createDeviceEntryListingPrefixKey(), token, 0,
                    null);
            return result;
        } catch (IOException e) {
            _log.error("listSSRecords IO exception: ", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                                    e);
        }
    }

    /**
     * Page of busy-block records sorted by key, with the token for the next page, or null after
     * the last.
     */
    public static class GetChunksResult {
        public final SortedMap<SSTableKey, IndexValue> entryList;
        public final IndexKey token;

        public GetChunksResult(SortedMap<SSTableKey, IndexValue> entryList, IndexKey token) {
            this.entryList = entryList;
            this.token = token;
        }
    }

    /**
     * Lists busy blocks for a whole server; the overloads below narrow the prefix to a partition
     * or a single block bin.
     */
    public GetChunksResult getChunks(String ssId, IndexKey token, int number) throws IOException, ObjectControllerException {
        return getChunksByPrefix(
                SSTableKey.createBusyBlockEntryListingPrefixKey(
                        ssId), token, number);
    }

    public GetChunksResult getChunks(String ssId,
            String pdId, IndexKey token, int number) throws IOException, ObjectControllerException {

        return getChunksByPrefix(SSTableKey.createBusyBlockEntryListingPrefixKey(
                ssId, pdId), token, number);
    }

    public GetChunksResult getChunks(String ssId, String pdId, String bbId, IndexKey token, int number) throws IOException, ObjectControllerException {

        return getChunksByPrefix(SSTableKey.createBusyBlockEntryListingPrefixKey(
                ssId, pdId, bbId), token, number);

    }

    public BlockInfoValue getBusyBlock(String ssId, String pdId, String blockbinId, long offset)
            throws IOException, ObjectControllerException {
        SSTableKey busyBlockKey = SSTableKey.createBusyBlockEntryKey(ssId, pdId, blockbinId, offset);
        IndexValue value = _dirTable.get(busyBlockKey);
        if (value == null) {
            return null;
        }
        return BlockInfoValue.parseFrom(value
                .serializeToByteString());
    }

    /**
     * Copies the listing into a TreeMap keyed by SSTableKey, so callers get typed keys in sorted
     * order.
     */
    private GetChunksResult getChunksByPrefix(SSTableKey prefix, IndexKey token, int number) throws IOException, ObjectControllerException {
        DirectoryTableListResult listResult = _dirTable.list(prefix, token, number,
                null);

        SortedMap<SSTableKey, IndexValue> entryList = new TreeMap<SSTableKey, IndexValue>();
        for (Map.Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {
            entryList.put((SSTableKey) entry.getKey(), entry.getValue());
        }

        return new GetChunksResult(entryList, listResult.token);
    }

    public DirectoryTableListResult getFreeBlocks(String ssId,
            String pdId, IndexKey token, int number) throws IOException, ObjectControllerException {
        SSTableKey prefix = SSTableKey.createFreeBlockEntryListingPrefixKey(ssId,
                pdId);
        DirectoryTableListResult result = _dirTable.list(
                prefix,
                token, number, null);
        _log.debug(
                "SSTable.getFreeBlocks(prefix {}, token {}, number {}) result: size {}, token {}",
                prefix, token, number, result.entryList.size(),
                result.token);
        return result;
    }

    /**
     * Removes all free-block records of a partition page by page and returns true when done; IO
     * errors become ERROR_INTERNAL.
     */
    public boolean deleteAllFreeBlockRecords(String ssId, String partitionId) throws ObjectControllerException {
        IndexKey token = null;
        try {
            //We need to delete any free block records belonging to the partition

            do {
                DirectoryTableListResult result = _dirTable.list(
                        SSTableKey.createFreeBlockEntryListingPrefixKey(
                                ssId, partitionId), token, 0, null);

                List<DirTableOperation> dtOps = new ArrayList<DirTableOperation>();
                for (Map.Entry<IndexKey, IndexValue> entry : result.entryList.entrySet()) {
                    SSTableKey key = (SSTableKey) entry.getKey();
                    dtOps.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY, key, null));
                }

                if (!dtOps.isEmpty()) {
                    _dirTable.batchExec(dtOps, "");
                }

                token = result.token;
                //Iterate in case lower token is non-trivial
            } while (token != null);

            return true;
        } catch (IOException e) {
            _log.error("deleteAllFreeBlockRecords IO exception: ", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                                    e);
        }
    }

    public DirectoryTableListResult getBusyBlocks(String ssId,
            String pdId, IndexKey token, int number) throws IOException, ObjectControllerException {
        SSTableKey prefix = SSTableKey.createBusyBlockEntryListingPrefixKey(ssId,
                pdId);
        DirectoryTableListResult result = _dirTable.list(
                prefix,
                token, number, null);
        _log.debug(
                "SSTable.getBusyBlocks(prefix {}, token {}, number {}) result: size {}, token {}",
                prefix, token, number, result.entryList.size(),
                result.token);
        return result;
    }

    /**
     * Pages through busy records with the configured batch size. It returns true at the first
     * non-empty page and keeps following the token past empty pages.
     */
    public boolean hasBusyBlocks(String ssId, String pdId) throws IOException, ObjectControllerException {

        SSTableKey prefix = SSTableKey.createBusyBlockEntryListingPrefixKey(ssId,
                pdId);
        IndexKey token = null;
        do {
            DirectoryTableListResult result = _dirTable.list(prefix,
                    token, _statsProperties.getDTRecordsCheckBatchSize(), null);
            if (!result.entryList.isEmpty()) {
                return true;
            }
            token = result.token;
        } while (token != null);

        return false;
    }

    private void updateSysVAIfNeeded() throws ObjectControllerException {
        _sysVAModule.updateSysVAIfNeeded(_dirTable.getCos());
    }

    public interface SSRecordConditionChecker {
        SSInfoValue check(SSInfoValue existingValue);
    }

    /**
     * Renames or redescribes a device through putSSRecordConditional. The name changes only when a
     * non-empty value is given, while any non-null description, including an empty one, replaces
     * the old one.
     */
    public UpdateDeviceInfoResponse updateDeviceInfo(UpdateDeviceInfo updateRequest, String requestId)
            throws IOException, ObjectControllerException {

        _log.info("Received update device info request for device {} in DT {} that belongs to varray {}",
                updateRequest.getDeviceId(), _dirTable.getDirectoryId(), _dirTable.getCos());

        boolean updateResult = putSSRecordConditional(updateRequest.getDeviceId(),
                new SSRecordConditionChecker() {
                    @Override
                    public SSInfoValue check(SSInfoValue exitingValue) {
                        SSTableRecord.SSInfoValue.Builder builder = exitingValue.toBuilder();

                        if ((null != updateRequest.getName()) && !updateRequest.getName().isEmpty()) {
                            builder.setName(updateRequest.getName());
                        }

                        if (null != updateRequest.getDescription()) {
                            builder.setDescription(updateRequest.getDescription());
                        }

                        return builder.build();
                    }
                }, requestId);
        _log.info("Update was a {} was device {}", updateResult ? "success" : "failure", updateRequest.getDeviceId());
        return SsmMiscMessagesHandler.constructUpdateDeviceInfoResponse(updateResult);
    }

    /**
     * Marks the virtual array INITIALIZED with the given protection flag when it has no status or
     * is still INITIALIZING. Any other status is left alone, and a missing varray fails with
     * ERROR_INTERNAL.
     */
    private void insertVArrayIntoTheTable(final String vArrayId, final boolean isProtected) throws ObjectControllerException {
        ObjectVirtualArray vArrayInfo = _objectVarrayClient.get(vArrayId);

        if (null != vArrayInfo) {
            if (!vArrayInfo.hasStatus()) {
                _log.info("varray info for {} has no status field, hence updating status to initialized", vArrayId);
                vArrayInfo = vArrayInfo.toBuilder().setStatus(VArrayStatus.INITIALIZED)
                        .setIsProtected(isProtected).build();
                _objectVarrayClient.put(vArrayId, vArrayInfo);
            } else if (vArrayInfo.getStatus() == VArrayStatus.INITIALIZING) {
                _log.info("varray info for {} was present and its state was INITIALIZING, hence updating it", vArrayId);
                vArrayInfo = vArrayInfo.toBuilder().setStatus(VArrayStatus.INITIALIZED)
                        .setIsProtected(isProtected).build();
                _objectVarrayClient.put(vArrayId, vArrayInfo);
            } else {
                _log.info("varray info already present and not doing anything for varray {} with status {}", vArrayId, vArrayInfo.getStatus());
            }
        } else {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "varray does not exist");
        }
    }

    public SSStatistics getSSStatsContainer(String ssId) {
        return ssTableStatistics.getSSStatistics(ssId);
    }

    public SSStatistics getStubSSStatsContainer(String ssId) {
        return ssTableStatistics.getStubSSStatistics(ssId);
    }

    /**
     * Verifies under the block-level lock that the table has a free record and no busy record for
     * the block. When both exist, the free record is moved to a later free time so the block is
     * not picked again right away. It returns false in every failing case.
     */
    private boolean assertBlockIsFree(String ssId, String pdId, BlockInfo blockInfo, String requestId) throws IOException, ObjectControllerException {
        Pair<ObjectLock, String> lockAndName = null;

    try {
            lockAndName = acquireBlockLevelLock(ssId, pdId, blockInfo._bnId, blockInfo._offset);
            if (lockAndName == null) {
                throw new ObjectControllerException(
                        ObjectControllerException.Error.ERROR_INTERNAL,
                        "Could not acquire lock");
            }

            // A free time of -1 selects a key built without the free time.
            SSTableKey freeBlockKey = blockInfo._freeTime == -1
                    ? SSTableKey.createFreeBlockEntryKey(ssId, pdId, blockInfo._bnId, blockInfo._offset)
                            : SSTableKey.createFreeBlockEntryKey(ssId, pdId, blockInfo._bnId, blockInfo._offset, blockInfo._freeTime);

            Pair<String, IndexValue> freeBlockValueTag = _dirTable.getTag(freeBlockKey);
            boolean isFree = freeBlockValueTag != null;

            SSTableKey busyBlockKey = SSTableKey.createBusyBlockEntryKey(ssId, pdId, blockInfo._bnId, blockInfo._offset);
            IndexValue indexBusyValue = _dirTable.get(busyBlockKey);
            boolean isBusy = indexBusyValue != null;
            if (isFree && !isBusy)
                return true;

            _log.warn("Free block assertion failed, is free: {}, is busy: {}, block {}, SS {}, partition {}", isFree, isBusy, blockInfo, ssId, pdId);

            // try to heal this if this is possible, i.e. we consider this to be valid free block
            if (isFree) {
                List<DirTableOperation> dtOps = new ArrayList<>();
                String removeTag = freeBlockValueTag.getLeft();
                dtOps.add(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY, freeBlockKey, null, removeTag));
                // The new free time is now plus the configured postpone period, and the old key is
                // removed with its tag in the same batch.
                long newFreeTime = System.currentTimeMillis() + _statsProperties.getFailedBlocksPostponePeriod();
                SSTableKey newFreeBlockKey = SSTableKey.createFreeBlockEntryKey(
                        ssId, pdId, blockInfo._bnId, blockInfo._offset, newFreeTime);
                dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY,
                        newFreeBlockKey, freeBlockValueTag.getRight()));
                _log.info("Moving the block {} to the new free time {}, SS {}, partition {}", blockInfo, newFreeTime, ssId, pdId);
                try {
                    _dirTable.batchExec(dtOps, requestId);
                } catch (IOException e) {
                    _log.warn("Could not heal free block record, block {}, SS {}, partition {}", blockInfo, ssId, pdId, e);
                }
            }
            // A failed repair is only logged, and the caller discards the block from memory either
            // way.
            return false;
        } finally {
            if (lockAndName != null) {
                _objectLockUtil.unlock(lockAndName.getLeft(), lockAndName.getRight());
            }
        }
    }

    /**
     * Checks for the exact free record, free time included. It takes no lock, so the answer can be
     * stale by the time it is used.
     */
    public boolean isFreeBlockUnsafe(String ssId, String partitionId, BlockInfo blockBinInfo) throws IOException, ObjectControllerException {
        SSTableKey freeBlockKey = SSTableKey.createFreeBlockEntryKey(ssId, partitionId, blockBinInfo._bnId, blockBinInfo._offset, blockBinInfo._freeTime);
        IndexValue freeBlockValue = _dirTable.get(freeBlockKey);
        return freeBlockValue != null;
    }

    /**
     * The caller is responsible for acquiring blockbin lock if it is necessary.
     */
    public boolean isBusyBlockUnsafe(String ssId, String partitionId, BlockInfo blockBinInfo) throws IOException, ObjectControllerException {
        // Busy keys have no free time, so any busy record at this position counts.
        SSTableKey busyBlockKey = SSTableKey.createBusyBlockEntryKey(ssId, partitionId, blockBinInfo._bnId, blockBinInfo._offset);
        IndexValue busyBlockValue = _dirTable.get(busyBlockKey);
        return busyBlockValue != null;
    }

    /**
     * Returns the device's stored state, or null when there is no device record.
     */
    public SSTableRecord.SsState getDeviceState(String deviceId) throws IOException, ObjectControllerException {

        SSTableKey deviceEntryKey = SSTableKey.createDeviceEntryKey(deviceId);
        IndexValue deviceEntryValue = _dirTable.get(deviceEntryKey);
        SsState currentState = null;
        if(null != deviceEntryValue) {
            SSInfoValue currentDeviceInfoValue = SSInfoValue.parseFrom(deviceEntryValue.serializeToByteString());
            currentState = currentDeviceInfoValue.getState();
        }
        return currentState;
    }

    /**
     * Asks the device's state machine to mark a partition removed. Success is reported only when
     * the state machine returns PARTITION_REMOVED, and the message names whatever state it
     * returned.
     */
    public RemovePartitionResponse removePartition(RemovePartitionRequest removePartitionRequest) throws Exception {
        SSStateMachine stateMachine = getStateMachine(removePartitionRequest.getDeviceId());
        if(stateMachine == null) {
            _log.warn("State machine not found for SS {}", removePartitionRequest.getDeviceId());
            return SsmMiscMessagesHandler.constructRemovePartitionResponse(false, null);
        }

        PartitionState partitionState = stateMachine.setPartitionState(removePartitionRequest.getPartitionId(), PartitionState.PARTITION_REMOVED);
        if (partitionState == null) {
            return SsmMiscMessagesHandler.constructRemovePartitionResponse(false, null);
        }
        return SsmMiscMessagesHandler.constructRemovePartitionResponse(partitionState == PartitionState.PARTITION_REMOVED, "Partition state is " + partitionState);
    }

    /**
     * Takes and immediately releases the block-bin lock, returning whether it could be taken.
     * Callers can use it as a point where any current holder of that name has let go.
     */
    public boolean lockAndReleaseBlockBinLevelLock(String ssId,
            String partitionId, String blockBinId) {
        boolean acquiredLock = false;
        Pair<ObjectLock, String> lockAndName = null;
        try {
            lockAndName = acquireBlockBinLevelLock(
                    ssId, partitionId, blockBinId);
            if (lockAndName != null) {
                acquiredLock = true;
            }
        } finally {
            if (lockAndName != null) {
                _objectLockUtil.unlock(
                        lockAndName.getLeft(), lockAndName.getRight());
            }
        }
        return acquiredLock;
    }

    /**
     * Block-bin and block-level lock names differ, so holding one does not exclude holders of the
     * other.
     */
    private Pair<ObjectLock, String> acquireBlockBinLevelLock(String ssId, String partitionId, String blockBinId) {
        String lockName = String.format("blockBin:%s:%s:%s", ssId, partitionId, blockBinId);
        return acquireLockCommon(lockName);
    }

    /**
     * Public so that callers outside this class can hold a block across several calls; they must
     * release it with releaseLock.
     */
    public Pair<ObjectLock, String> acquireBlockLevelLock(String ssId, String partitionId, String blockBinId, long offset) {
        String lockName = String.format("block:%s:%s:%s:%s", ssId, partitionId, blockBinId, offset);
        return acquireLockCommon(lockName);
    }

    public void releaseLock(Pair<ObjectLock, String> lockAndName) {
        if (lockAndName != null) {
            _objectLockUtil.unlock(lockAndName.getLeft(), lockAndName.getRight());
        }
    }

    private Pair<ObjectLock, String> acquireDeviceLevelLock(String ssId) {
        String lockName = String.format("device:%s", ssId);
        return acquireLockCommon(lockName);
    }


    /**
     * A null lock from the helper becomes a null pair, which every caller here treats as failure
     * to lock.
     */
    private Pair<ObjectLock, String> acquireLockCommon(String lockName) {
        ObjectLock lock = _objectLockUtil.lock(lockName);
        if(lock == null)
            return null;
        else
            return new Pair<ObjectLock, String>(lock, lockName);
    }

}
