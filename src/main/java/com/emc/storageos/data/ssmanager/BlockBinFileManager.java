/*
 * Lays out fixed-size blockbin files on an NFS-exported filesystem device and records them in the
 * device's directory table so the capacity can be handed out as free blocks. processFileSystem
 * reads the device-level record and, while that record is still initializing, either adjusts
 * permissions on a read-only device or builds the repository tree: it sizes this level's share of
 * blockbins, creates them under a two-level numbered directory tree, writes blockbin, free-block
 * and partition records, then moves the device to SS_UP. On every call that reaches it, it also
 * makes sure a partition selector exists in the storage stats and feeds it each partition record
 * listed for the device. latestSequences (the last file position) and partitionCacheMap
 * (partitions that received new blockbins) are shared state between the creation steps, and
 * initializeFileSystem resets both before use.
 */
package com.emc.storageos.data.ssmanager;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.controller.impl.NfsExportDeviceController;
import com.emc.storageos.data.object.controller.impl.file.utils.FileKeyUtils;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.SealedRepoMarker;
import com.emc.storageos.data.object.nfsclient.nfs.Nfs;
import com.emc.storageos.data.object.nfsclient.nfs.nfs3.Nfs3Exception;
import com.emc.storageos.data.object.nfsclient.util.NfsFile;
import com.emc.storageos.data.object.nfsclient.util.RandomAccessNfsFile;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.NativeAccess;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.client_cm_ssm.ClientCmSsmMessages;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateChecker;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecordHandler;
import com.emc.storageos.data.ssmanager.stats.PartitionSelector;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BlockBinFileManager {

    protected static final ViprLogger log = ViprLoggerFactory.getLogger(BlockBinFileManager.class);
    public static final String FILESYSTEM_DEVICE_TYPE = "FileSystems";

    /* Constants */
    protected static final String REPOSITORY_BASE_DIR = "data";
    /**
     * Prefix of the per-level directory name, so level 1 lives in data/lvl1 under the repository
     * root.
     */
    protected static final String LEVEL = "lvl";

    /**
     * Set only by initializeFileSystem; nextFileInSequence and the error logging in
     * createBlockBinFile resolve paths against it, so they need that method to have run first.
     */
    protected NfsFile baseDir;
    /**
     * Used as a set: keys are partition names (the blockbin path from "data" up to its last
     * slash), and values are always null.
     */
    protected Map<String, String> partitionCacheMap = new HashMap<String, String>();

    /**
     * Static, so one setting is shared by every instance; DirFileSequences reads it as the wrap
     * point for both file and directory counters.
     */
    protected static int dirMaxEntries = 200;
    /**
     * Depth of the numbered directory tree under baseDir; two levels gives paths like
     * 00000000/00000000/00000001.
     */
    protected final int numDirLevels = 2;

    /**
     * Copied once from the device info in the constructor; when the device is still initializing
     * it selects the permission-only path.
     */
    protected boolean isDeviceReadOnly;
    protected SSTableRecord.SSInfoValue deviceInfoValue;

    /**
     * The default instance has null counters, so createCopy would fail on it; initializeFileSystem
     * replaces it through resetSequences before any file is created.
     */
    protected DirFileSequences latestSequences = new DirFileSequences();

    /**
     * Eight zero-padded lowercase hex digits, for example 100 becomes 00000064; this matches
     * SEQUENCE_STR_PATTERN and parses back with SEQUENCE_RADIX.
     */
    public static final String SEQUENCE_STR_FORMAT = "%08x";
    public static final int SEQUENCE_RADIX = 16;
    /**
     * Mode string in the java.io.RandomAccessFile convention: read-write, with content and
     * metadata written synchronously.
     */
    public static final String REPOSITORY_FILE_DEFAULT_OPEN_MODE = "rws";

    protected URI deviceId;
    protected String mountPoint;
    /**
     * Copied from the directory table; a value of 2 selects the highest-level percentage in
     * calculateNumFiles and the repository cleanup in initializeFileSystem.
     */
    protected int currentLevel;

    protected static String SEQUENCE_STR_PATTERN = "^[0-9a-f]{8}$";

    /* Dependency for this class */
    protected NfsExportDeviceController deviceController;
    protected DirectoryTableInterface dirTable;
    protected SSTable ssTable;

    /* Defaults for configurable settings */
    protected long defaultBlockBinSizeBytes = 5L * 1024 * 1024 * 1024; // 5GB
    /**
     * Share of the device's total blockbins given to level 2; any other level gets the remainder.
     */
    protected long defaultHighestLevelPercentage = 20;
    /**
     * Floor for each level's blockbin count; the device must fit twice this many bins.
     */
    protected long defaultMinimumBlockBinCountPerlevel = 1;

    /**
     * Private, so callers must use the constructor that wires in the controller, table and device
     * info.
     */
    private BlockBinFileManager() {

    }

    /**
     * Caches the read-only flag, directory table, level, mount point and device id once; the later
     * methods read these copies rather than asking the collaborators again.
     */
    public BlockBinFileManager(NfsExportDeviceController nfsDeviceController, SSTable ssTable,
                               SSTableRecord.SSInfoValue deviceInfoValue) throws IOException, ObjectControllerException, URISyntaxException {
        this.deviceController = nfsDeviceController;
        this.deviceInfoValue = deviceInfoValue;
        this.isDeviceReadOnly = deviceInfoValue.getReadOnly();
        this.ssTable = ssTable;
        this.dirTable = ssTable.getDirectoryTable();
        this.currentLevel = this.dirTable.getLevel();
        this.mountPoint = deviceController.getMountPoint();
        deviceId = deviceController.getDeviceId();
    }

    // Parses the blockbin path to construct the partition name
    public static String parsePartitionFromBlockBinPath(String blockBin) {
        // Returns the substring from the first "data" to the last slash, for example
        // repo/data/lvl1/00000000/00000000/00000005 gives data/lvl1/00000000/00000000. It returns
        // null when "data" or a slash is missing, or when "data" comes after the last slash,
        // because substring throws.
        String partition = null;
        try {
            partition = blockBin.substring(blockBin.indexOf(BlockBinFileManager.REPOSITORY_BASE_DIR),
                                           blockBin.lastIndexOf("/"));
        } catch (IndexOutOfBoundsException e) {

        }

        return partition;
    }

    public void setDefaultBlockbinSizeBytes(long size) {
        // Non-positive sizes are ignored and the old value is kept; the size is the divisor in
        // calculateNumFiles and the block size of each free-block record.
        if (size > 0) {
            this.defaultBlockBinSizeBytes = size;
            log.info("BlockBinFileManager defaultBlockBinSize set to:{}", size);
        }
    }

    public void setDefaultLevelTwoAllocationPercentage(int percent) {
        // Values outside 0..100 are ignored; the value is used only when currentLevel is 2, with
        // the remainder going to the other level.
        if ((percent >= 0) && (percent <= 100)) {
            this.defaultHighestLevelPercentage = percent;
            log.info("BlockBinFileManager - highest level allocation percentage set to:{}",
                     percent);
        }
    }

    public void setDefaultMinimumBlockbinCountPerlevel(long count) {
        // Non-positive counts are ignored.
        if (count > 0) {
            this.defaultMinimumBlockBinCountPerlevel = count;
            log.info("BlockBinFileManager - minimum blockbin count per level set to:{}", count);
        }
    }

    public void setDirMaxEntries(int count) {
        // Writes the static field, so the change reaches every instance and the DirFileSequences
        // wrap point.
        if (count > 0) {
            this.dirMaxEntries = count;
            log.info("BlockBinFileManager - max entries per directory set to:{}", count);
        }
    }

    /**
     * Returns false only when initializeFileSystem does; a read-only device that is still
     * initializing returns right after the permission step and skips the selector registration
     * below.
     */
    public boolean processFileSystem() throws IOException, ObjectControllerException {

        log.info("Processing filesystem {} for level {}", deviceController.getDeviceId(), dirTable.getLevel());

        // Key of the device-level record; its value is decoded as SSInfoValue to read the device
        // state.
        SSTableKey ssLevelEntryKey = SSTableKey.createDeviceEntryKey(deviceId.toString());
        IndexValue ssLevelEntryValue = dirTable.get(ssLevelEntryKey);
        // Fresh map on each run, so partitions from an earlier run are not written again.
        partitionCacheMap = new HashMap<>();

        if (ssLevelEntryValue != null) {
            SSTableRecord.SsState currentState = null;
            currentState = SSTableRecord.SSInfoValue.parseFrom(ssLevelEntryValue.serializeToByteString()).getState();
            // Any state other than initializing means the tree already exists; control still falls
            // through to the selector setup, so partitions are registered again on each call.
            if (currentState != SSTableRecord.SsState.SS_INITIALIZING) {
                log.info("FileSystem entry {} has already been initialized, nothing to do. Current state:{} in SS table",
                         deviceId, currentState);
            } else if (isDeviceReadOnly) {
                return initializeReadOnlyFileSystem();
            } else {
                if (!initializeFileSystem()) {
                    return false;
                }
            }

            // The selector is keyed by the device id string and is created at most once, with a
            // checker that reports everything as up and healthy.
            PartitionSelector partitionSelector = ssTable.getStorageStats().getSelector(deviceController.getDeviceId().toString());
            if (partitionSelector == null) {
                ssTable.getStorageStats().addNewSelector(deviceController.getDeviceId().toString(),
                                                         new StateChecker() {

                    @Override
                    public boolean isInitialized() {
                        return true;
                    }

                    @Override
                    public boolean isServerUp() {
                        return true;
                    }

                    @Override
                    public boolean isPartitionUp(String partitionId) {
                        return true;
                    }

                    @Override
                    public boolean isBlockBinUp(String partitionId,
                                                String blockBinId
                                                ) {

                        return true;
                    }

                    @Override
                    public ClientCmSsmMessages.BlockStatus getBlockBinState(String partitionId,
                                                                            String blockBinId) {
                        return ClientCmSsmMessages.BlockStatus.HEALTHY;
                    }

                },
                                                         ssTable.getStubSSStatsContainer("deviceId = "
                                                                                         + deviceId));
                // Fetched again after registration so the loop below adds partitions to the
                // instance the stats now hold.
                partitionSelector = ssTable.getStorageStats().getSelector(deviceController.getDeviceId().toString());
            }
            // Paged listing: a null token starts at the beginning, and each result's token is
            // passed back until it comes back null.
            IndexKey token = null;
            do {
                DirectoryTableListResult listResult = ssTable.listPDRecords(deviceId.toString(), token);
                for (Map.Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {
                    SSTableKey key = (SSTableKey) entry.getKey();
                    // Only PARTITION records are used; other record types in the listing, such as
                    // blockbin and free-block entries, are skipped.
                    switch (key.getSSTableRecordKey().getType()) {
                        case PARTITION:
                            SchemaKeyRecords.SSTablePartitionEntryKey partitionEntryKey = SchemaKeyRecords.SSTablePartitionEntryKey.parseFrom(key.getSSTableRecordKey()
                                    .getSubKey());
                            partitionSelector.addPartition(partitionEntryKey.getPartitionId(),
                                                           null);
                            break;

                        default:
                            break;
                    }
                }
                token = listResult.token;
            } while (token != null);

        } else {
            // A missing device-level record is treated as an internal error, not as an empty
            // device.
            log.error("Can't process file system device {} when there is no device level entry for it in the SS table {}",
                      deviceId, dirTable.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                                                "No device level record in SS table");
        }

        return true;
    }

    /**
     * Enables sudo with ids 0, 0 and runs a recursive chmod from the export root (the empty path).
     * An NFS error is only logged, so the method returns true even when permissions could not be
     * changed, and the device state is not moved to SS_UP here.
     */
    private boolean initializeReadOnlyFileSystem() throws IOException,
            ObjectControllerException {
        // For read only file system, we need to have the read permission
        // set.
        deviceController.getNfs().enableSudo(0, 0);
        try {
            log.info("Attempting to Update file/dir permissions for read-only device {}",
                     deviceController.getDeviceId());

            try {
                deviceController.chmodRecursive("");
            } catch (Nfs3Exception ex) {
                log.warn("Attempt to add read permissions on read only filesystem failed for device {}",
                         deviceId);
            }

        } finally {
            // Runs in finally, so sudo is turned off even when chmod throws something other than
            // Nfs3Exception.
            deviceController.getNfs().disableSudo();
        }
        return true;
    }

    /**
     * Order matters: the size check runs before anything touches the disk, the repository root is
     * prepared under sudo, then the base and first leaf directories are created, then files, then
     * partition records, and the device state change comes last.
     */
    private boolean initializeFileSystem() throws IOException, ObjectControllerException {
        String reposDirStr;
        // Computed first, so an undersized device throws before any directory or file exists.
        long fileCount = calculateNumFiles();

        // Starts numbering from all zeros, so a rerun recreates the same paths and
        // createBlockBinFile can recognise files that already exist.
        latestSequences = resetSequences();
        log.debug("Initializing LatestSequences for {}", latestSequences.getRelativePath());

        NfsFile reposDir = null;
        try {
            deviceController.getNfs().enableSudo(0, 0);
            reposDirStr = FileKeyUtils.getReposRootDir(null);
            reposDir = deviceController.createFile(reposDirStr);

            if (!reposDir.exists()) {
                reposDir = deviceController.createDirectory(reposDirStr, false);
                // Gives ownership to the process's effective user and group rather than the ids
                // used under sudo, before sudo is turned off.
                reposDir.changeOwner(NativeAccess.geteuid(), NativeAccess.getegid());
            }
            // Clean Up Repository directory incase of level 2
            else if (currentLevel == 2 && deviceInfoValue.getState() == SSTableRecord.SsState.SS_INITIALIZING) {
                // Reached only for level 2 on a device still initializing; other levels keep an
                // existing tree, and its files are picked up by the existing-file check in
                // createBlockBinFile.
                log.info("Repo dir exists, hence cleaning it up for device {}", deviceId);
                deviceController.removeDirectory(reposDirStr);
                reposDir = deviceController.createDirectory(reposDirStr, false);
                reposDir.changeOwner(NativeAccess.geteuid(), NativeAccess.getegid());
            }
        } finally {
            // Runs in finally, so sudo is disabled even if directory creation or removal throws.
            deviceController.getNfs().disableSudo();
        }
        log.info("BlockBinFileManager: created reposDir:{}", reposDir.getPath());

        // baseDir becomes reposDir/data/lvl<currentLevel>, for example .../data/lvl2.
        baseDir = deviceController.createDirectory(reposDir, FileKeyUtils.joinPath(
                                                                                  BlockBinFileManager.REPOSITORY_BASE_DIR,
                                                                                  BlockBinFileManager.LEVEL + currentLevel), false);
        log.info("mountPoint:{} deviceId:{}", mountPoint, deviceId.toString());
        log.info("reposDir:{} baseDir:{}", reposDir.getAbsolutePath(), baseDir.getAbsolutePath());

        // Creates 00000000/00000000/ ahead of time, because nextFileInSequence creates a directory
        // only when the file counter wraps to 0, and the first file (counter 1) needs this one.
        deviceController.createDirectory(baseDir, latestSequences.getRelativeDirPath(), false);

        // Create the blockbin files for this level
        for (int i = 0; i < fileCount; i++) {
            // Each call advances latestSequences by one file; with dirMaxEntries 200, the first
            // leaf directory gets files 1..199 and each later one gets 0..199.
            log.debug("device:{} Processing blockbin:{} of {} for level:{}",
                      deviceId, i, fileCount - 1, currentLevel);
            NfsFile blockBinFile = createBlockBinFile(true);
            log.debug("device:{} Processed  blockbin:{} file:{}", deviceId, i, blockBinFile.getPath());
        }

        // Create Partition entries
        for (String partition : partitionCacheMap.keySet()) {
            // One partition record per leaf directory that received a newly registered blockbin,
            // written as PARTITION_UP with 0 and the current time.
            SSTableKey partitionEntryKey = SSTableKey.createPartitionEntryKey(deviceId.toString(),
                                                                              partition);
            SSTableRecord.PartitionInfoValue partitionLevelEntryValue = SSTableRecordHandler.constructPartitionInfoValue(SSTableRecord.PartitionState.PARTITION_UP,
                                                                                                           0L,
                                                                                                           System.currentTimeMillis(),
                                                                                                           null,
                                                                                                           null);
            dirTable.put(partitionEntryKey, new ByteIndexValue(partitionLevelEntryValue.toByteString()), "");
        }
        // The checker keeps every field of the stored device record except the state, which
        // becomes SS_UP; this runs only after all blockbin and partition records are written.
        ssTable.putSSRecordConditional(deviceId.toString(), new SSTable.SSRecordConditionChecker() {

            @Override
            public SSTableRecord.SSInfoValue check(SSTableRecord.SSInfoValue exitingValue) {
                return exitingValue.toBuilder().setState(SSTableRecord.SsState.SS_UP).build();
            }

        }, null);
        log.info("processFileSystem: finished processing device id::{} for dt::{} level::{}",
                 deviceId, dirTable.getDirectoryId(), currentLevel);
        return true;
    }

    // Returns the number of blockbins to create on the device for the current level,
    // based on the device capacity and the blockbin size.
    public long calculateNumFiles() throws IOException, ObjectControllerException {

        long numFiles = 0L;
        // The device must hold the per-level minimum for both levels, so the default of 1 requires
        // 2 bins.
        long minimumDeviceBlockbins = (defaultMinimumBlockBinCountPerlevel * 2);
        long deviceCapacity = deviceController.getCapacityBytes();
        // Integer division drops any partial bin. For example, 100 GiB with 5 GiB bins gives 20;
        // level 2 at 20% gets round(4.0)=4 and level 1 gets 20*80/100=16. Each result is then
        // raised to at least the minimum and capped at 20 minus the minimum, here 19.
        long calculatedRecordCount = (deviceCapacity / defaultBlockBinSizeBytes);

        // Compare the minimum blockbin requirement to the total expected blockbins
        // for the device.
        if (calculatedRecordCount < minimumDeviceBlockbins) {
            // For example, 9 GiB with 5 GiB bins gives 1 bin, which is below the 2 required, so
            // nothing is created.
            log.error("calculateNumFiles for device:{} capacity:{} is too small for the minimum number of blockbins ({}) of size {} to be created",
                      deviceId, deviceCapacity, minimumDeviceBlockbins, defaultBlockBinSizeBytes);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_RANGE,
                                                "calculateNumFiles for %s: capacity %s is too small for the minimum number of blockbins (%s) of size %s to be created",
                                                deviceId, deviceCapacity, minimumDeviceBlockbins, defaultBlockBinSizeBytes);
        }

        // Determine how many of the blockbins go on this level
        if (currentLevel == 2) {
            // Set the level 2 file count to the defaultHighestLevelPercentage of the total blockbins
            numFiles = Math.round(calculatedRecordCount * defaultHighestLevelPercentage / 100.00);
        } else {
            // Set the level 1 file count to (100 - default) percentage of the total
            numFiles = (calculatedRecordCount * (100 - defaultHighestLevelPercentage)) / 100;
        }

        // Make sure that we have the defaultMinimumBlockBinCountPerlevel for this level, otherwise increase
        numFiles = Math.max(defaultMinimumBlockBinCountPerlevel, numFiles);
        // Make sure that the blockbin count on the device leaves the defaultMinimumBlockBinCountPerlevel for the other level,
        // otherwise reduce the count for this level
        numFiles = Math.min(calculatedRecordCount - defaultMinimumBlockBinCountPerlevel, numFiles);

        // Level 2 rounds while other levels truncate, so the two shares may not add up to the
        // total: with 7 bins, level 2 gets round(1.4)=1 and level 1 gets 7*80/100=5.
        log.info("Device:{} has capacity:{} calculated blockbins for level {}:{} size:{} ratio:{} min per level:{} total blockbins for device:{}",
                 deviceId, deviceCapacity, currentLevel, numFiles, defaultBlockBinSizeBytes, defaultHighestLevelPercentage, defaultMinimumBlockBinCountPerlevel,
                 calculatedRecordCount);

        return numFiles;
    }

    /**
     * Sets every directory counter to 0 (numDirLevels of them) and the file counter to 0, which is
     * the path 00000000/00000000/00000000; the first created file is ...00000001 because
     * nextFileInSequence increments before use.
     */
    protected DirFileSequences resetSequences() throws IOException {
        return new DirFileSequences(DirFileSequences.getInitialDirSequence(numDirLevels),
                                    DirFileSequences.getInitialFileSequence());
    }

    /*
     * Files are organized as a tree of numbered dirs inside the baseDir, e.g.
     * - baseDir/<dir-0>/<dir-1>/<file>
     *
     * Each dir holds at most dirMaxEntries entries.
     */
    protected synchronized NfsFile nextFileInSequence() throws IOException {
        // Advances a copy so that, if directory creation throws, latestSequences still points at
        // the last good position and a retry computes the same path; synchronized so that
        // concurrent callers get distinct paths.
        DirFileSequences copySequences = latestSequences.createCopy();

        // A file counter of 0 after incrementing means a new leaf directory; with dirMaxEntries
        // 200, [0,0]/199 becomes [0,1]/0 and 00000000/00000001/ is created.
        if (0 == copySequences.increment().getFileSequence().intValue()) { // Create dirs only if current directory is full
            deviceController.createDirectory(baseDir, copySequences.getRelativeDirPath(), false);
        }

        // Only if the new dir for latest sequence is successfully created
        latestSequences = copySequences;

        // This gives a handle only; createBlockBinFile creates the file itself with createNewFile.
        NfsFile file = deviceController.createFile(baseDir, latestSequences.getRelativePath());

        return file;
    }

    protected static String sequence2Str(int sequence) {
        // For example, 255 becomes 000000ff.
        return String.format(SEQUENCE_STR_FORMAT, sequence);
    }

    protected int str2Sequence(String s) {
        // Inverse of sequence2Str; any text that is not valid hex throws NumberFormatException.
        return Integer.parseInt(s, SEQUENCE_RADIX);
    }

    private String joinPath(String path1, String path2) {
        // Joins the parts with the platform's separator; used only to build the directory path in
        // the out-of-space log.
        return new File(path1, path2).toString();
    }

    /**
     * Returns the next file in sequence whether it was just created or already existed, and
     * registers it unless its partition already has a free-block record. A new file is opened once
     * in rws mode and closed, and its bin is described by a blockbin record (online, 0) and one
     * free-block record at offset 0 that spans the whole bin.
     */
    private NfsFile createBlockBinFile(boolean syncSubmit) throws IOException, ObjectControllerException {

        try {
            NfsFile file = nextFileInSequence();

            long blockSize = defaultBlockBinSizeBytes;
            long startCreate = System.currentTimeMillis();

            boolean createEntry = false;
            if (file.createNewFile() && file.length() == 0) {
                byte[] oneByte = { 0 };
                RandomAccessNfsFile randomAccessFile =
                        new RandomAccessNfsFile(deviceController.getNfs(), file.getAbsolutePath(), REPOSITORY_FILE_DEFAULT_OPEN_MODE);
                randomAccessFile.close();
                createEntry = true;
            }

            long finishCreate = System.currentTimeMillis() - startCreate;
            // Path relative to the mount point; the partition is its directory part from "data",
            // for example data/lvl1/00000000/00000000, the same rule as
            // parsePartitionFromBlockBinPath.
            String blockBin = deviceController.getRelativePath(file.getAbsolutePath());
            String partition = blockBin.substring(blockBin.indexOf(BlockBinFileManager.REPOSITORY_BASE_DIR),
                                                  blockBin.lastIndexOf("/"));

            long startRegistration = System.currentTimeMillis();

            if (createEntry == false) {
                // This is an existing file, lets make sure we created a FB entry for it.
                log.info("Blockbin previously craeted, checking to see if it needs to be craated again SS {} partition {} blockbin {}",
                         deviceId, partition, blockBin);
                SSTableKey prefix = SSTableKey.createFreeBlockEntryListingPrefixKey(deviceId.toString(), partition);
                // A limit of 1 is enough, since only the presence of a record matters; the check
                // is per partition, so one free-block record anywhere in the partition causes this
                // file to be skipped.
                DirectoryTableListResult listResult = dirTable.list(prefix, null, 1, null);
                if (listResult.entryList.isEmpty()) {
                    log.info("blockbin::{} file exists but no FB record found, marking for creation", blockBin);
                    createEntry = true;
                }
            }
            if (createEntry) {
                long offset = 0;

                // The free-block key includes the current time along with the device, partition,
                // bin and offset.
                SSTableKey fbKey = SSTableKey.createFreeBlockEntryKey(deviceId.toString(),
                                                                      partition, blockBin, offset, System.currentTimeMillis());
                SSTableKey blockBinKey = SSTableKey.createBlockBinEntryKey(deviceId.toString(),
                                                                           partition, blockBin);
                SSTableRecord.BlockInfoValue blockInfoValue = SSTableRecordHandler.constructBlockInfoValue(null, blockSize,
                                                                                             null);
                SSTableRecord.BlockBinInfoValue blockBinEntryValue = SSTableRecordHandler.constructBlockBinInfoValue(SSTableRecord.BlockBinState.BLOCKBIN_ONLINE,
                                                                                                       0L);
                // The blockbin record is written before its free-block record.
                dirTable.put(blockBinKey, new ByteIndexValue(blockBinEntryValue.toByteString()), "");
                dirTable.put(fbKey, new ByteIndexValue(blockInfoValue.toByteString()), "");
                // Collected here so initializeFileSystem can write one partition record for each
                // partition after all files are created.
                if (!partitionCacheMap.containsKey(partition)) {
                    partitionCacheMap.put(partition, null);
                }
                log.info(
                         "registering new block bin::{} size::{} offset::{} block size::{} key::{} into dt::{} create::{}ms put::{}ms",
                         blockBin, defaultBlockBinSizeBytes, offset, blockSize, blockBinKey.toString(),
                         dirTable.getDirectoryId(), finishCreate, (System.currentTimeMillis() - startRegistration));
            } else {
                log.debug("blockbin::{} already registered in DT, skipping", blockBin);
            }

            return file;
        } catch (IOException e) {
            // Quota and no-space errors are logged with the directory being filled; every
            // IOException, out-of-space or not, is rethrown.
            if (isOutOfSpace(e)) {
                log.error("Out of space - failed to create repository file under {}",
                          joinPath(baseDir.getPath(), latestSequences.getRelativeDirPath()), e);
            }
            throw e;
        }
    }

    public static boolean isOutOfSpace(IOException e) {
        // True only for an Nfs3Exception carrying the quota-exceeded or no-space code; every other
        // IOException gives false.
        if (e instanceof Nfs3Exception) {
            return ((Nfs3Exception) e).getError().equals(Nfs3Exception.NfsErrorCode.NFS3ERR_DQUOT)
                   || ((Nfs3Exception) e).getError().equals(Nfs3Exception.NfsErrorCode.NFS3ERR_NOSPC);
        }

        return false;
    }

    // Maintains Sequence numbers for Repository Files
    private static class DirFileSequences {

        private Integer[] _dirSequences; // e.g. [0, 100] => 00000000/00000064/
        private Integer _fileSequence; // e.g. 0 => 00000000

        /**
         * Suffix for the scratch file that persist writes before renaming it into place.
         */
        private static final String _TMP_POST_FIX = ".tmp";

        // Used in load and createCopy
        private DirFileSequences() {
        }

        /**
         * Keeps the given array itself, so increment and decrement change the caller's array too.
         */
        public DirFileSequences(Integer[] dirSequences, Integer fileSequence) {
            this._dirSequences = dirSequences;
            this._fileSequence = fileSequence;
        }

        /**
         * With a null file counter, paths name directories only and increment advances the
         * directory counters directly.
         */
        public DirFileSequences(Integer[] dirSequences) {
            this(dirSequences, null);
        }

        /**
         * The argument is the number of directory levels, not the device level; for example, 2
         * gives [0, 0].
         */
        public static Integer[] getInitialDirSequence(int level) {
            Integer[] dirSeq = new Integer[level];
            Arrays.fill(dirSeq, Integer.valueOf(0));
            return dirSeq;
        }

        public static Integer getInitialFileSequence() {
            return Integer.valueOf(0);
        }

        /**
         * Reads the whole file into a buffer sized to its length, parses it as a DirFileSequence
         * message, and copies its directory list and file counter into a new instance.
         */
        public static DirFileSequences load(NfsFile nfsFile) throws IOException {

            byte[] buf = new byte[(int) nfsFile.length()];
            RandomAccessNfsFile rfile = new RandomAccessNfsFile(nfsFile, "r");
            rfile.readFully(buf);

            SealedRepoMarker.DirFileSequence sealedMarker = SealedRepoMarker.DirFileSequence.parseFrom(buf);

            DirFileSequences instance = new DirFileSequences();
            instance._dirSequences = new Integer[sealedMarker.getDirSeqCount()];
            int i = 0;
            for (int dirSeq : sealedMarker.getDirSeqList()) {
                instance._dirSequences[i] = dirSeq;
                i++;
            }
            instance._fileSequence = sealedMarker.getFileSeq();

            return instance;
        }

        /**
         * Serialises the counters, writes them to dstAbsolutePath plus .tmp, then renames that
         * file over the destination, so the bytes appear under the final name only after they have
         * been written.
         */
        public void persist(Nfs nfs, String dstAbsolutePath) throws IOException {

            SealedRepoMarker.DirFileSequence.Builder builder = SealedRepoMarker.DirFileSequence.newBuilder();
            SealedRepoMarker.DirFileSequence dirFileSequence = builder.setFileSeq(_fileSequence).addAllDirSeq(Arrays.asList(_dirSequences)).build();

            NfsFile tmp = new NfsFile(nfs, dstAbsolutePath + _TMP_POST_FIX);
            RandomAccessNfsFile rfile = new RandomAccessNfsFile(tmp, "rws");

            rfile.write(dirFileSequence.toByteArray());

            tmp.rename(dstAbsolutePath);
        }

        /**
         * Copies the array element by element, so incrementing the copy leaves this instance
         * alone, which nextFileInSequence relies on.
         */
        public DirFileSequences createCopy() {
            DirFileSequences cloneSequences = new DirFileSequences();
            cloneSequences._dirSequences = new Integer[this._dirSequences.length];
            for (int i = 0; i < this._dirSequences.length; i++) {
                cloneSequences._dirSequences[i] = this._dirSequences[i];
            }
            cloneSequences._fileSequence = this._fileSequence;

            return cloneSequences;
        }

        public Integer[] getDirSequences() {
            return this._dirSequences;
        }

        public Integer getFileSequence() {
            return this._fileSequence;
        }

        @Override
        public boolean equals(Object op) {
            if (op instanceof DirFileSequences) {
                return (Arrays.equals(this._dirSequences, ((DirFileSequences) op).getDirSequences())
                        && this._fileSequence.equals(((DirFileSequences) op).getFileSequence()));
            }

            return false;
        }

        /**
         * Works like an odometer. With dirMaxEntries 200: [0,0]/5 becomes [0,0]/6; [0,0]/199
         * becomes [0,1]/0; [0,199]/199 becomes [1,0]/0; and [199,199]/199 wraps all the way back
         * to [0,0]/0.
         */
        public DirFileSequences increment() {

            if (this._fileSequence != null) {
                this._fileSequence = this._fileSequence + 1;
                if (this._fileSequence < dirMaxEntries) {
                    return this;
                }
                this._fileSequence = 0;
            }

            for (int i = this._dirSequences.length - 1; i >= 0; i--) {
                this._dirSequences[i] = this._dirSequences[i] + 1;
                if (this._dirSequences[i] < dirMaxEntries) {
                    return this;
                } else {
                    this._dirSequences[i] = 0;
                }
            }

            return this;
        }

        /**
         * Borrows in the opposite direction: a file counter that goes below 0 is set to 0 and the
         * borrow moves to the directories, where a counter below 0 becomes dirMaxEntries - 1. For
         * example, [1,0]/0 becomes [0,199]/0.
         */
        private DirFileSequences decrement() {
            if (this._fileSequence != null) {
                this._fileSequence = this._fileSequence - 1;
                if (this._fileSequence >= 0) {
                    return this;
                }
                this._fileSequence = 0;
            }

            for (int i = this._dirSequences.length - 1; i >= 0; i--) {
                this._dirSequences[i] = this._dirSequences[i] - 1;
                if (this._dirSequences[i] >= 0) {
                    return this;
                } else {
                    this._dirSequences[i] = dirMaxEntries - 1;
                }
            }

            return this;
        }

        /**
         * Each directory counter becomes eight hex digits followed by File.separator, trailing
         * separator included; for example, [0,100] gives 00000000/00000064/ on a system that uses
         * '/'.
         */
        public String getRelativeDirPath() {
            StringBuilder pathBuilder = new StringBuilder();

            for (int i = 0; i < this._dirSequences.length; i++) {
                pathBuilder.append(sequence2Str(_dirSequences[i])).append(File.separator);
            }

            return pathBuilder.toString();
        }

        /**
         * Appends the file name only when a file counter is set; for example, [0,1]/5 gives
         * 00000000/00000001/00000005.
         */
        public String getRelativePath() {
            StringBuilder pathBuilder = new StringBuilder();

            pathBuilder.append(getRelativeDirPath());
            if (this._fileSequence != null) {
                pathBuilder.append(sequence2Str(_fileSequence));
            }

            return pathBuilder.toString();
        }
    };
}
