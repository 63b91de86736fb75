/*
 * Brings storage devices into service for directory tables (DTs) and lays out their block bins.
 * processFileSystem starts one ProcessFileSystemThread per DT and device and registers it in a
 * nested map guarded by that map's own lock. The thread repeatedly runs a BlockBinFileManager over
 * a file system or NFS export device once this DT's id matches the owner recorded for the device's
 * key, then marks the level ready and sends creation notifications. cancelProcessFileSystemThread
 * asks every thread of a DT to stop. validateNestEntryForDataNodes polls the NFS mount status
 * until no data node is left without an entry. The static helpers split a partition's block bins
 * between levels 2 and 1, write free block and block bin records to the DT in retried batches, and
 * compute each level's block offset and size inside a block bin.
 */
package com.emc.storageos.data.ssmanager;

import com.emc.storageos.api.service.impl.resource.ArgValidator;
import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.controller.impl.NfsExportDeviceController;
import com.emc.storageos.data.object.controller.util.DeviceControllerHelper;
import com.emc.storageos.data.object.controller.util.NfsMountStatusUtil;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.file.directoryTable.DirTableOperation;
import com.emc.storageos.data.object.nfsclient.nfs.nfs3.Nfs3Exception;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.ss.StorageServerMessages;
import com.emc.storageos.data.sscontrolclient.BlockBinInfo;
import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.sscontrolclient.StorageServerControlClient;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateMachinesHolder;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecordHandler;
import com.emc.storageos.data.ssmclient.SSManagerClient;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class SSManagerUtils {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(SSManagerUtils.class);

    //Max attempts retry to execute batch operations on DT
    private static final int MAX_ATTEMPTS = 100;

    //DT operations batch size
    private static final int DT_OPS_BATCH_SIZE = 100;

    /**
     * Maps a directory key to the id of the DT that owns it and to that DT's table; processDevice
     * uses both, first to act only as the owning DT and then to fetch the SS table it updates.
     */
    @Autowired
    private DirectoryOwnershipRecordMap _directoryOwnershipRecordMap;

    /**
     * Used after a successful device pass to mark the DT's cos and level as ready.
     */
    @Autowired
    private DirectoryOwner _dirOwner;

    /**
     * Builds the SSTABLE_KEY directory key from cos, device id and level, which decides which DT
     * owns a device.
     */
    @Autowired
    private DirectoryKeyHandler _directoryKeyHandler;

    @Autowired
    private StorageServerControlClient _ssClient;

    @Autowired
    private SSManagerClient _ssmClient;

    /**
     * Resolves the controller that hosts a device; processDevice casts the result to
     * NfsExportDeviceController for both FILE_SYSTEM and NFS_EXPORT devices.
     */
    @Autowired
    private DeviceControllerHelper _deviceControllerHelper;

    public DeviceControllerHelper get_deviceControllerHelper() {
        return _deviceControllerHelper;
    }

    public void set_deviceControllerHelper(
            DeviceControllerHelper _deviceControllerHelper) {
        this._deviceControllerHelper = _deviceControllerHelper;
    }

    /**
     * Default block bin size in KB, converted to bytes where it is used.
     */
    @Value("#{ssmProperties['object.bbfmDefaultBlockBinSizeKb'] ?: 5242880}")
    private int bbfmDefaultBlockbinSizeKb = 5242880;

    /**
     * Handed to the file manager as its level two allocation percentage; the SpEL elvis operator
     * supplies 20 when the property is absent.
     */
    @Value("#{ssmProperties['object.bbfmHighestLevelPercentageAllocation'] ?: 20}")
    private int bbfmHighestLevelPercentageAllocation = 20;

    /**
     * Handed to the file manager as its minimum block bin count per level.
     */
    @Value("#{ssmProperties['object.bbfmMinimumBlockBinsPerLevel'] ?: 1}")
    private long bbfmDefaultMinimumBlockbinCountPerLevel = 1;

    /**
     * Handed to the file manager as its maximum directory entry count.
     */
    @Value("#{ssmProperties['object.bbfmDirMaxEntries'] ?: 200}")
    private int bbfmdDefaultDirMaxEntries = 200;

    /**
     * Supplies the data node list and, for a device name, the map from node to mount status.
     */
    @Autowired
    private NfsMountStatusUtil nfsMountStatusUtil;

    /**
     * Poll count for retryAndCheckNodeMountStatus; unlike the bbfm properties above, its
     * expression has no elvis fallback.
     */
    @Value("#{ssmProperties['object.NFSDataStoreRetryMax']}")
    private int MAX_ATTEMPTS_NFS_MOUNT_STATUS = 20;

    /**
     * Milliseconds slept between mount status polls; like the retry count, its expression has no
     * elvis fallback.
     */
    @Value("#{ssmProperties['object.NFSDataStoreMountRetrySleepMillis']}")
    private long SLEEP_DURATION = 30000;

    //Basic block size is 128M
    public static final long BASIC_BLOCK_SIZE = 134217728;
    /**************************<-- Process filesystem thread implementation ---->*********************************************/
    private static final String PATH_SEPERATOR = "/";

    @Autowired
    private SSStateMachinesHolder _ssStateMachinesHolder;

    /**
     * Sends the device creation and creation completion notifications once a device pass succeeds.
     */
    @Autowired
    private DeviceCreationHelper _deviceCreationHelper;

    /**
     * Background worker for one device of one DT: retries processDevice, then loops until the
     * level is marked ready and notifications are sent. Being an inner class, it reads the outer
     * instance's injected collaborators and bbfm settings.
     */
    public class ProcessFileSystemThread extends Thread {
        private DirectoryTableInterface dirTable;
        private URI deviceId;
        private SSTable ssTable;
        /**
         * Pause after every processDevice attempt, successful or not.
         */
        private static final long SLEEP_DURATION_BETWEEN_RETIRES = 15000;   //15 secs
        /**
         * Pause before reinitializing the controller after an Nfs3Exception.
         */
        private static final long PROCESS_FILESYSTEM_SLEEP_DURATION = 5000; //5 secs
        /**
         * Set by requestStop from another thread; volatile so each loop check sees the latest
         * value. It is only polled, so a sleeping thread notices it after its current sleep ends.
         */
        private volatile boolean _stop = false;
        /**
         * Device record passed in at start; the notification checks read its notified flags.
         */
        SSTableRecord.SSInfoValue deviceInfo;

        /**
         * The DT is taken from the SS table once here and used for level, cos and id throughout.
         */
        public ProcessFileSystemThread(SSTable ssTable, URI deviceId, SSTableRecord.SSInfoValue deviceInfo) {
            this.ssTable = ssTable;
            this.dirTable = ssTable.getDirectoryTable();
            this.deviceId = deviceId;
            this.deviceInfo = deviceInfo;
        }

        /**
         * Two phases: up to 100 processDevice attempts, then, only after a success and with no
         * stop or interrupt, readiness plus notifications repeated until they succeed or a stop or
         * interrupt arrives.
         */
        @Override
        public void run() {
            _log.info("ProcessFileSystemThread.run() starting for device {} in level {} DT {}", deviceId, dirTable.getLevel(),
                    dirTable.getDirectoryId());
            boolean done = false;

            // At 15 s per attempt, 100 failing attempts sleep 100 × 15 = 1500 s, about 25 minutes,
            // before giving up.
            int run = 100; //At present don't loop forever but consider giving up after given set of tries.
            while (!_stop && !this.isInterrupted() && !done && run-- > 0) {
                try {
                    done = processDevice();
                } catch (Exception e) {
                    _log.error("ProcessFileSystemThread.run() exception : {}", e);
                }
                // The sleep also runs after a successful attempt, so a success reaches the
                // readiness phase one pause later.
                try {
                    sleep(SLEEP_DURATION_BETWEEN_RETIRES);
                } catch (InterruptedException e) {
                    _log.error("ProcessFileSystemThread.run() interrupted exception : {}", e);
                    // Returning here skips the readiness phase even if processDevice had already
                    // succeeded.
                    return;
                }
            }
            if (!done) {
                _log.info("ProcessFileSystem failed for device: {} for level:{} with directoryKey:{} level:{} cos:{}", deviceId,
                        dirTable.getLevel(),
                        dirTable.getDirectoryId(), dirTable.getLevel(), dirTable.getCos());
            }

            if (done && !_stop && !this.isInterrupted()) {
                boolean initialized = false;
                do {
                    // The && short-circuits, so notifications go out only after
                    // setSSMReadyForLevel succeeds, and a failed notification repeats the ready
                    // call on the next pass; this loop has no pause between passes.
                    initialized = _dirOwner.setSSMReadyForLevel(dirTable.getCos(), dirTable.getLevel(), 1, true)
                            && doStuffRelatedToDeviceInitialization();
                    if (initialized) {
                        _log.info("Successfully processed filesystem {}", deviceId);
                    }
                } while (!_stop && !this.isInterrupted() && !initialized);
            }
        }

        /**
         * Returns true only when the device is a FILE_SYSTEM or NFS_EXPORT device, this DT owns
         * its directory key and the file manager reports success; any exception is logged and
         * becomes false, so run tries again.
         */
        private boolean processDevice() {
            boolean initialized = false;
            if (deviceInfo.getType() == SSTableRecord.DeviceType.FILE_SYSTEM
                    || SSTableRecord.DeviceType.NFS_EXPORT == deviceInfo.getType()) {
                try {
                    DirectoryKey directoryKey = _directoryKeyHandler.buildDirectoryKey(dirTable.getCos(),
                            SchemaKeyRecords.SchemaKeyType.SSTABLE_KEY, deviceId.toString(), dirTable.getLevel());
                    // Proceed only when this DT's id matches the id the ownership map holds for
                    // the key; otherwise return false and let run try again on its next attempt.
                    if (dirTable.getDirectoryId().equals(_directoryOwnershipRecordMap.getDirectoryId(directoryKey))) {
                        _log.info("ProcessFileSystem id:{} for level:{} with directoryKey:{} level:{} cos:{}", deviceId, dirTable.getLevel(),
                                dirTable.getDirectoryId(), dirTable.getLevel(), dirTable.getCos());
                        // The cast means a controller of another class throws ClassCastException,
                        // which the outer catch logs before returning false.
                        final NfsExportDeviceController deviceController = (NfsExportDeviceController) _deviceControllerHelper
                                .findControllerForHostingDevice(deviceId, dirTable.getCos(), true);

                        //Before processing update the export point and block bin size in SS table record of the device.
                        SSTable ssTable = (SSTable) _directoryOwnershipRecordMap.getDirectoryTableForKey(directoryKey);
                        // The checker fills in only what the record lacks, an export point from
                        // the controller and a block bin size; this local ssTable, fetched through
                        // the ownership map, hides the thread's field and is the one the file
                        // manager works on.
                        ssTable.putSSRecordConditional(deviceId.toString(),
                                new SSTable.SSRecordConditionChecker() {
                                    long size;

                                    public SSTable.SSRecordConditionChecker setBlockBinSize(long size) {
                                        this.size = size;
                                        return this;
                                    }

                                    @Override
                                    public SSTableRecord.SSInfoValue check(SSTableRecord.SSInfoValue existingValue) {
                                        boolean build = false;
                                        SSTableRecord.SSInfoValue.Builder builder = existingValue.toBuilder();
                                        if (existingValue.getExportPoint() == null) {
                                            builder.setExportPoint(deviceController.getExportPoint());
                                            build = true;
                                        }
                                        if (!existingValue.hasBlockBinSize()) {
                                            builder.setBlockBinSize(size);
                                            build = true;
                                        }

                                        // Returns null when both values are already present and a
                                        // rebuilt record otherwise.
                                        return build ? builder.build() : null;
                                    }
                                }.setBlockBinSize(bbfmDefaultBlockbinSizeKb * 1024L), null);

                        BlockBinFileManager fileManager = new BlockBinFileManager(deviceController, ssTable, deviceInfo);
                        // 1024L makes the product a long: the fallback 5242880 KB gives 5368709120
                        // bytes, which is above Integer.MAX_VALUE.
                        fileManager.setDefaultBlockbinSizeBytes(bbfmDefaultBlockbinSizeKb * 1024L);
                        fileManager.setDefaultLevelTwoAllocationPercentage(bbfmHighestLevelPercentageAllocation);
                        fileManager.setDefaultMinimumBlockbinCountPerlevel(bbfmDefaultMinimumBlockbinCountPerLevel);
                        fileManager.setDirMaxEntries(bbfmdDefaultDirMaxEntries);

                        // Holding the controller's monitor keeps other threads that synchronize on
                        // the same controller from processing or reinitializing it at the same
                        // time.
                        synchronized (deviceController) {
                            // On an NFS failure retry after the device controller is reinitialized
                            for (int i = 1; i <= 100 && !_stop; i++) {
                                try {
                                    initialized = fileManager.processFileSystem();
                                } catch (Nfs3Exception ex) {
                                    // On the 100th failure the exception goes to the outer catch,
                                    // which logs it and returns false; at 5 s per retry, the 99
                                    // earlier failures add up to 495 s of sleep.
                                    if (i == 100) {
                                        throw ex;
                                    }
                                    _log.error("processFileSystem failed, retrying after reinitializing deviceController, retrying: {}",
                                            ex.getLocalizedMessage());
                                    Thread.sleep(PROCESS_FILESYSTEM_SLEEP_DURATION);
                                    // The controller is reinitialized after the pause and before
                                    // the next attempt.
                                    deviceController.reinitializeController();
                                    continue;
                                }
                                // Reached on any normal return, so a false result is not retried
                                // here but by run.
                                break;
                            }
                        }
                        if (initialized) {
                            _log.info("Block bin file manager has successfully processed the device {} for level {} DT {}", deviceId,
                                    dirTable.getLevel(), dirTable.getDirectoryId());
                        } else {
                            _log.warn("Block bin file manager has failed to processed the device {} for level {} DT {}", deviceId,
                                    dirTable.getLevel(), dirTable.getDirectoryId());
                            return initialized;
                        }
                    } else {
                        _log.debug("processFileSystem called but not effective owner directoryKey:{}", directoryKey);
                    }
                } catch (Exception e) {
                    _log.error("Exception caught in processFileSystem", e);
                }

            } else {
                _log.warn("processFileSystem called for type:{} no action taken", deviceInfo.getType());
            }
            // Still false when the type is unsupported, the DT is not the owner or an exception
            // was caught.
            return initialized;
        }

        /**
         * Sends the device creation message to the lower level and the creation completion
         * message to the higher levels, as applicable for the level of this DT.
         *
         * @return false if a required notification could not be sent
         */
        private boolean doStuffRelatedToDeviceInitialization() {
            if (isCreateNotificationSender()) {
                if (!_deviceCreationHelper.sendDeviceCreationMessageToLowerLevel(deviceId.toString(), deviceInfo, ssTable)) {
                    return false;
                }
                deviceInfo.toBuilder().setIsLowerLevelNotified(true);
            }

            if (isCreateCompletionNotificationSender()) {
                if (!_deviceCreationHelper.sendDeviceCreateCompletionToHigherLevels(deviceId.toString(), ssTable)) {
                    return false;
                }
                deviceInfo.toBuilder().setAreHigherLevelsNotified(true);
            }

            return true;
        }

        /**
         * Only DTs above level 1 send the creation message down, and only while the device record
         * says the lower level is not notified yet.
         */
        private boolean isCreateNotificationSender() {
            int level = dirTable.getLevel();
            if (level > 1 && !deviceInfo.getIsLowerLevelNotified()) {
                return true;
            }
            return false;
        }

        /**
         * Only DTs below level 2 send the completion message up, and only while the record says
         * higher levels are not notified yet.
         */
        private boolean isCreateCompletionNotificationSender() {
            int level = dirTable.getLevel();
            if (level < 2 && !deviceInfo.getAreHigherLevelsNotified()) {
                return true;
            }
            return false;
        }

        /**
         * Only sets the flag; it neither interrupts the thread nor waits for it to end.
         */
        public void requestStop() {
            _stop = true;
        }
    }

    /**
     * Maps DT id to device id to running thread. Check-and-insert and removal both run under this
     * map's monitor, so processFileSystem and cancelProcessFileSystemThread cannot interleave. In
     * this class, entries leave only through cancelProcessFileSystemThread, so a finished thread
     * still blocks a new one for the same DT and device until then.
     */
    private ConcurrentHashMap<URI, ConcurrentHashMap<URI, ProcessFileSystemThread>> _executingProcessFileSystemOps = new ConcurrentHashMap<>();

    /**
     * Removes the DT's whole entry first, so a later processFileSystem call can start fresh
     * threads for it, then asks each removed thread to stop without waiting.
     */
    public void cancelProcessFileSystemThread(DirectoryTableInterface dirTable) {
        synchronized (_executingProcessFileSystemOps) {
            ConcurrentHashMap<URI, ProcessFileSystemThread> threads = _executingProcessFileSystemOps.remove(dirTable.getDirectoryId());
            if (threads == null) { // no threads registered for this DT, done.
                return;
            }

            for (Map.Entry<URI, ProcessFileSystemThread> entry : threads.entrySet()) {
                _log.info("Stopping process filesystem threads for device {} for level {} DT {}", entry.getKey(), dirTable.getLevel(),
                        dirTable.getDirectoryId());
                entry.getValue().requestStop();
            }
        }
    }

    /**
     * Starts at most one thread per registered DT and device pair; the thread runs asynchronously,
     * so the returned true says nothing about the outcome.
     */
    public boolean processFileSystem(SSTable ssTable, URI deviceId, SSTableRecord.SSInfoValue ssTableRecordDeviceInfoValue) {
        DirectoryTableInterface dirTable = ssTable.getDirectoryTable();
        _log.info("processFileSystem called for level {} DT {} for device {}", dirTable.getLevel(), dirTable.getDirectoryId(),
                deviceId);

        synchronized (_executingProcessFileSystemOps) {
            // This check only logs; a device past SS_INITIALIZING still gets a thread if none is
            // registered.
            if (ssTableRecordDeviceInfoValue.getState() != SSTableRecord.SsState.SS_INITIALIZING) {
                _log.info("File system device is already initialized, {}, level {}, DT {}", deviceId, dirTable.getLevel(),
                        dirTable.getDirectoryId());
            }

            if (_executingProcessFileSystemOps.get(dirTable.getDirectoryId()) == null) {
                _executingProcessFileSystemOps.putIfAbsent(dirTable.getDirectoryId(), new ConcurrentHashMap<>());
            }

            if (_executingProcessFileSystemOps.get(dirTable.getDirectoryId()).get(deviceId) == null) {
                ProcessFileSystemThread t = new ProcessFileSystemThread(ssTable, deviceId, ssTableRecordDeviceInfoValue);
                // putIfAbsent returns null only when this thread was the one inserted, and only
                // then is it started.
                if (null == _executingProcessFileSystemOps.get(dirTable.getDirectoryId()).putIfAbsent(deviceId, t)) {
                    t.start();   //Runs asynchronously. Call requestStop() to stop
                }
            }
        }

        return true;
    }

    /**
     * This method is used to validate whether all the data nodes in the data node list can access the NFS file share
     * during datastore create operation
     * 
     * @param deviceName - device name
     * @return true if all datanodes can access else throw exception
     * @throws ObjectControllerException
     * @throws InterruptedException
     */
    public boolean validateNestEntryForDataNodes(String deviceName) throws ObjectControllerException, InterruptedException {
        // While validation if all nodes have not found their respective entries then
        // after retry if still validation fails, fail the call
        _log.info("No. of attempts : {} sleep {}", MAX_ATTEMPTS_NFS_MOUNT_STATUS, SLEEP_DURATION);
        try {
            List<String> datanodes = nfsMountStatusUtil.getDataNodeList();
            HashMap<String, Boolean> nfsMountStatus = nfsMountStatusUtil.getNodeEntry(deviceName);
            // Guava's checkNotNull throws NullPointerException on null, which is not an
            // ObjectControllerException and so passes the catch below without this log.
            Preconditions.checkNotNull(datanodes);
            Preconditions.checkNotNull(nfsMountStatus);

            _log.info("Data Nodes in cluster : {}", datanodes);
            _log.info("NFS Mount status : {}", nfsMountStatus);

            // Drops nodes that already report a status, throwing at once if any reports false; the
            // nodes left still have no entry.
            datanodes = updatedDataNodeStatusList(datanodes, nfsMountStatus);
            _log.info("NFS Mount Status unknown for the datanodes : {}", datanodes);

            // Polling happens only for nodes with no entry yet; when all have reported, there is
            // no wait.
            if (!datanodes.isEmpty()) {
                retryAndCheckNodeMountStatus(deviceName, datanodes);
            }
            _log.info("NFS status update completed for all nodes");
        } catch (ObjectControllerException oce) {
            _log.error("Validation for Nest enrty failed due to ", oce);
            throw oce;
        }

        return true;
    }

    /**
     * Polls up to MAX_ATTEMPTS_NFS_MOUNT_STATUS times, fetching a fresh status map each time and
     * shrinking the unknown list; throws ERROR_NFS_FILESHARE_IS_WRITABLE_UNKNOWN if nodes remain,
     * and ERROR_NFS_FILESHARE_NONWRITABLE as soon as one reports false.
     */
    private void retryAndCheckNodeMountStatus(String deviceName, List<String> unknownStatusNodes)
            throws ObjectControllerException, InterruptedException {
        for (int i = 0; i < MAX_ATTEMPTS_NFS_MOUNT_STATUS; i++) {
            HashMap<String, Boolean> nfsMountStatus = nfsMountStatusUtil.getNodeEntry(deviceName);
            _log.info("Status unknown for Data Nodes in cluster : {}", unknownStatusNodes);
            _log.info("NFS Mount status : {}", nfsMountStatus);

            unknownStatusNodes = updatedDataNodeStatusList(unknownStatusNodes, nfsMountStatus);
            if (unknownStatusNodes.size() == 0) {
                break;
            }
            // The sleep follows every poll that leaves nodes unknown, including the last; with 20
            // attempts of 30000 ms that is 20 × 30 s = 600 s before failing.
            Thread.sleep(SLEEP_DURATION);
        }

        if (unknownStatusNodes.size() > 0) {
            _log.info("Failing datastore create request");
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_NFS_FILESHARE_IS_WRITABLE_UNKNOWN,
                    "File share accessiblity status not known for nodes %s", new Object[] { unknownStatusNodes });
        }
    }

    /**
     * Removes from the given list every data node that has an entry in the NFS mount status map.
     * Throws if any such entry is false.
     * 
     * @param datanodes - list of nodes whose share access status is to be checked
     * @param nfsMountStatus - mount status map with all node entries
     * @return datanodes - the remaining nodes whose status is still unknown
     * @throws ObjectControllerException
     */
    private List<String> updatedDataNodeStatusList(List<String> datanodes, HashMap<String, Boolean> nfsMountStatus)
            throws ObjectControllerException {
        // Nodes are collected first and removed afterward, because removing from datanodes while
        // iterating over it could throw ConcurrentModificationException.
        List<String> foundNodes = new ArrayList<String>();
        for (String datanode : datanodes) {
            if (nfsMountStatus.containsKey(datanode)) {
                Boolean status = nfsMountStatus.get(datanode);
                // The comparison unboxes, so a null value mapped for a node would throw
                // NullPointerException.
                if (false == status) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_NFS_FILESHARE_NONWRITABLE,
                            "File share not accessible to node %s", new String[] { datanode });
                }
                foundNodes.add(datanode);
            }
        }
        // The given list itself is changed and returned, so callers see the removal in their own
        // list.
        datanodes.removeAll(foundNodes);
        return datanodes;
    }

    /**
     * Populates the directory table with the partition's block bin metadata and returns the list of valid block bins
     * for the level of the given DT.
     */
    public static List<BlockBinInfo> handleNewPartition(SSTable ssTable, DirectoryTableInterface dirTable, String ssId,
            PartitionInfo partitionInfo) throws ObjectControllerException,
            IOException {
        _log.debug("Processing partition {}", partitionInfo.UUID);
        long blockBinSize = 0;
        List<DirTableOperation> dtOps = new ArrayList<>();
        URI partitionId = URI.create(partitionInfo.UUID);

        // A partition with no block bin list, or an empty one, writes nothing, including no block
        // bin size in the SS record.
        if (partitionInfo.BLOCK_BIN_INFOS == null || partitionInfo.BLOCK_BIN_INFOS.size() <= 0) {
            _log.warn("No block bins found in the partition {}, SS {}, DT {}", partitionInfo.UUID, ssId, dirTable.getDirectoryId());
            return Collections.EMPTY_LIST;
        }

        // Chooses the index range this DT's level manages; getBlockBinsForLevel does the split.
        Pair<Integer, Integer> startEndPosition = getBlockBinsForLevel(partitionInfo.BLOCK_BIN_INFOS.size()
                , dirTable.getLevel());
        List<BlockBinInfo> filteredBlockBins = new ArrayList<>();

        // A negative start means the levels above took every block bin; for example, a single-bin
        // partition leaves level 1 with start -1.
        if (startEndPosition.getLeft() < 0) {
            _log.warn("No space left in partition {} to be managed by DT {}", partitionInfo.UUID, dirTable.getDirectoryId());
            return filteredBlockBins;
        }

        _log.info("Start and end position {} , {}", startEndPosition.getLeft(), startEndPosition.getRight());

        // The end index is inclusive.
        for (int i = startEndPosition.getLeft(); i <= startEndPosition.getRight(); i++) {
            BlockBinInfo blockBinInfo = partitionInfo.BLOCK_BIN_INFOS.get(i);
            // Error block bins are left out of the DT and of the returned list.
            if (blockBinInfo.STATE.equals(StorageServerMessages.PartitionInfo.BlockBinInfo.BlockBinState.ERROR)) {
                _log.debug("Skipping error block bin {}", blockBinInfo.ID);
                continue;
            }

            _log.info("Processing block bin {} for level {} DT {}", blockBinInfo.ID, dirTable.getLevel(),
                    dirTable.getDirectoryId());

            // Set before the size check below, so a bin skipped for a size mismatch still sets the
            // size later written to the SS record; the last non-error bin in the range wins.
            blockBinSize = blockBinInfo.SIZE;
            long offset = 0;
            long size = blockBinInfo.SIZE;

            // The free block record for a bin is keyed at offset 0 and, when new, covers the whole
            // bin.
            SSTableKey key = SSTableKey.createFreeBlockEntryKey(ssId, partitionInfo.UUID, blockBinInfo.ID, offset);
            IndexValue indexValue = dirTable.get(key);
            if (indexValue == null) {
                _log.info("Inserting new free block record into DT {}. SS {}, partition {}, blockbin {}, size {}",
                        dirTable.getDirectoryId(), ssId, partitionInfo.UUID, blockBinInfo.ID, size);
                SSTableRecord.BlockInfoValue value = SSTableRecordHandler.constructBlockInfoValue(null, size, null);
                dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY, key, new ByteIndexValue(value.toByteString())));
            } else {
                SSTableRecord.BlockInfoValue value = SSTableRecord.BlockInfoValue.parseFrom(indexValue.serializeToByteString());
                // An existing free block at offset 0 with another size means the bin's layout does
                // not match, so the bin gets no block bin record and is not returned.
                if (value.getSize() != size) {
                    _log.error(
                            "WSCritical: found existing free block with different size, skipping blockbin. SS {}, partition {}, blockbin {}, size {}, expected size {}",
                            ssId, partitionInfo.UUID, blockBinInfo.ID, value.getSize(), size);
                    continue;
                }
                _log.info("Found valid existing free block, reusing. SS {}, partition {}, blockbin {}, size {}", ssId,
                        partitionInfo.UUID, blockBinInfo.ID, value.getSize());
            }

            // New bins and matching existing bins are both returned, and both get a
            // BLOCKBIN_ONLINE block bin record, written again on every pass.
            filteredBlockBins.add(blockBinInfo);

            _log.info("Inserting block bin record {} with size {} into DT {}, SS {}, partition {}", blockBinInfo.ID, blockBinSize,
                    dirTable.getDirectoryId(), ssId, partitionInfo.UUID);
            SSTableKey blockBinEntryKey = SSTableKey.createBlockBinEntryKey(ssId, partitionInfo.UUID, blockBinInfo.ID);
            SSTableRecord.BlockBinInfoValue blockBinEntryValue = SSTableRecordHandler.constructBlockBinInfoValue(
                    SSTableRecord.BlockBinState.BLOCKBIN_ONLINE, 0);
            dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY, blockBinEntryKey,
                    new ByteIndexValue(blockBinEntryValue.toByteString())));

            // Each kept bin adds two operations when new and one when reused; the list is sent
            // when its size equals DT_OPS_BATCH_SIZE, and the rest goes in the final call after
            // the loop.
            if (dtOps.size() == DT_OPS_BATCH_SIZE) {
                executeBatchOpsWithRetry(dirTable, dtOps);
                dtOps.clear();
            }
        }

        // Sends what is left; an empty list makes no DT call.
        executeBatchOpsWithRetry(dirTable, dtOps);

        // Record the block bin size in the SS record if it is not set yet.
        if (blockBinSize != 0) {
            // blockBinSize is reassigned in the loop, so the anonymous class cannot capture it and
            // receives it through setBlockBinSize instead; the checker returns null when the
            // record already has a size.
            ssTable.putSSRecordConditional(ssId, new SSTable.SSRecordConditionChecker() {
                long size;

                public SSTable.SSRecordConditionChecker setBlockBinSize(long size) {
                    this.size = size;
                    return this;
                }

                @Override
                public SSTableRecord.SSInfoValue check(SSTableRecord.SSInfoValue existingValue) {
                    if (!existingValue.hasBlockBinSize()) {
                        return existingValue.toBuilder().setBlockBinSize(size).build();
                    }
                    return null;
                }
            }.setBlockBinSize(blockBinSize), null);
        }

        _log.info("Finished inserting the initial entries for the partition {} - {}", ssId, partitionId);
        return filteredBlockBins;
    }

    /**
     * Computes the range of block bin indexes assigned to the given level. Level 2 gets the first 5% (rounded up),
     * each lower level starts right after the range of the level above it, and level 1 takes all remaining block bins.
     * The start index is -1 if no block bins are left for the level.
     * 
     * @param totalNumOfBlockBins - Number of block bins
     * @param curLevel - Level
     * @return - Pair<Start index, End index>
     */
    private static Pair<Integer, Integer> getBlockBinsForLevel(int totalNumOfBlockBins, int curLevel) {
        // 5% of the block bins, rounded up.
        int fivePercentCeil = (int) Math.ceil(totalNumOfBlockBins * 5.0f / 100.0f);

        // The highest level starts at the beginning of the partition
        if (curLevel == 2) {
            // With 100 bins, five percent rounded up is 5, so level 2 gets indexes 0 to 4; with 10
            // bins it is 1, so level 2 gets index 0 alone.
            return new Pair<>(0, fivePercentCeil - 1);
        }

        // Recursive call the previous level and get the end index to begin the start offset for the current level.
        Pair<Integer, Integer> startEndPrevLevel = getBlockBinsForLevel(totalNumOfBlockBins, curLevel + 1);
        // The recursion climbs one level at a time until level 2, and each range begins after the
        // end of the one above; for level 1 with 100 bins the start is 4 + 1 = 5.
        int startPosition = startEndPrevLevel.getRight() + 1;

        // With 1 bin, level 2 takes index 0 and level 1 would start at 1, past the end, so its
        // start becomes -1.
        if (startPosition >= totalNumOfBlockBins) {
            startPosition = -1;
        }

        // Calculates the end index for the current level.
        int endPosition = startEndPrevLevel.getRight() + fivePercentCeil;

        // Clamp to the last block bin; level 1 takes all the remaining ones
        if (endPosition >= totalNumOfBlockBins || curLevel == 1) {
            // For level 1 with 100 bins, the unclamped end 4 + 5 = 9 is replaced by 99, giving the
            // range 5 to 99.
            endPosition = totalNumOfBlockBins - 1;
        }

        return new Pair<>(startPosition, endPosition);
    }

    /**
     * Executes the batch of DT operations, retrying up to MAX_ATTEMPTS times in case of failure.
     */
    private static void executeBatchOpsWithRetry(DirectoryTableInterface dirTable, List<DirTableOperation> dtOps)
            throws ObjectControllerException, IOException {
        // attempt counts calls: a failing call rethrows when attempt is 100, so there are at most
        // 100 calls, back to back with no pause; a success or an empty list leaves through the
        // break.
        int attempt = 1;
        do {
            try {
                if (dtOps.size() > 0) {
                    dirTable.batchExec(dtOps, "");
                }
                break;
            } catch (ObjectControllerException oce) {
                if (attempt == MAX_ATTEMPTS) {
                    throw oce;
                }
            } catch (IOException ioe) {
                if (attempt == MAX_ATTEMPTS) {
                    throw ioe;
                }
            }
        } while (attempt++ <= MAX_ATTEMPTS);
    }

    /**
     * Helper method to calculate the offset of a block for the given level in block bin.
     * The block for level 2 starts at the beginning of the block bin; the blocks of lower levels follow,
     * sized in multiples of the basic block size (128 MB).
     * 
     * @param blockBinSize
     * @param level
     * @return the offset, or -1 if it falls outside the block bin
     */
    public static long getBlockOffset(long blockBinSize, int level) {
        // These checks accept only levels 1 and 2 and block bins of at least BASIC_BLOCK_SIZE.
        ArgValidator.checkArgument(level <= 2 && level >= 1, "invalid level");
        ArgValidator.checkArgument(blockBinSize >= BASIC_BLOCK_SIZE, "block bin size less than basic block size");

        // The block of level 2 is at the beginning of the block bin, therefore its offset is 0
        if (level == 2) {
            return 0;
        }

        // For lower levels add up the sizes of the blocks of all higher levels
        long offset = 0;
        // For level 1 the loop runs once with i = 2 and j = 0, adding 1 × 134217728, so level 1
        // starts 128 MiB into the bin.
        for (int i = 2; i > level; i--) {
            int j = 2 - i;
            offset += (j + 1) * BASIC_BLOCK_SIZE;
        }

        // A bin of exactly 134217728 bytes has no room past level 2, so level 1 gets -1.
        if (offset >= blockBinSize) {
            return -1;
        } else {
            return offset;
        }
    }

    /**
     * return the size of the block for the given level
     * @param blockBinSize
     * @param level
     * @return
     */
    public static long getBlockSize(long blockBinSize, int level) {
        ArgValidator.checkArgument(level <= 2 && level >= 1, "invalid level");
        ArgValidator.checkArgument(blockBinSize >= BASIC_BLOCK_SIZE, "block bin size less than basic block size");
        // An offset of -1 means the level has no block in this bin, so the size is -1 as well.
        long offset = getBlockOffset(blockBinSize, level);
        if (offset == -1) {
            return -1;
        }

        // Level 1 allocates from the remaining blocks in the blockbin
        if (level == 1) {
            // With a 5 GiB bin of 5368709120 bytes, level 1 gets 5368709120 − 134217728 =
            // 5234491392 bytes.
            return blockBinSize - offset;
        }

        // For level 2 the next offset is level 1's, 134217728, so level 2's block is 128 MiB.
        long offsetOfNextLevel = getBlockOffset(blockBinSize, level - 1);
        if (offsetOfNextLevel == -1) {
            // When level 1 has no block, as in a 134217728-byte bin, level 2 takes the whole bin.
            return blockBinSize - offset;
        }

        return offsetOfNextLevel - offset;
    }
}
