/*
 * Reads a chaos properties file from the classpath and, when its flags allow, deletes listed block
 * keys from this SSTable's directory table and inserts other listed keys, then rewrites the file
 * so each handled entry becomes a commented footer line. scan drives each pass: processDeleteKeys
 * runs first, then processCreateKeys, and updateConfig runs last. Both process methods go through
 * buildDeviceKeyMap, which uses generateKey to parse each string into a KeyInfo grouped by device.
 * findMatchingKeysByDevice then keeps only keys on this SSTable's devices, and deleteKeys or
 * createKeys apply them under a block-level lock. A static lock lets only one instance in the JVM
 * read, change and save the file at a time.
 */
package com.emc.storageos.data.ssmanager.sstable.task;

import com.emc.storageos.data.object.Scanner;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.file.directoryTable.DirTableOperation;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ObjectLockUtil;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecordHandler;
import com.emc.storageos.data.ssmanager.stats.BlockConsistencyChecker;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.text.StrTokenizer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * This class represents all the tasks associated with performing a chaos scan of an SSTable. The chaos scan is split into two types of
 * scans, a delete scan and create key scan. The delete scan runs through the list of deleted keys defined in ssm-chaos.properties under the
 * variable "delete.key". Each delete key in the "delete.key" variable is deleted from the ssTable. The create key scan runs through the
 * list of create keys conditionally on the level. There is a "ss.1.create.key" list for level 1 SSTables and a
 * "ss.2.create.key" for all other levels.
 */
public class BlockConsistencyChaosScanner extends Scanner {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(BlockConsistencyChaosScanner.class);

    /**
     * Static, so it is shared by every scanner instance; scan holds it from reading the file
     * through saving it, so two scanners cannot rewrite the same properties file at once.
     */
    protected static Object lock = new Object();

    /**
     * Loaded through getFile, so the resource has to resolve to a real file on disk; config.save
     * later writes back to that same file.
     */
    protected static final String CHAOS_PROPERTIES = "ssm-chaos.properties";
    /**
     * The enabled, delete, create and test-mode flags are each read with a default of false, so a
     * file that lacks a flag turns that feature off.
     */
    protected static final String CHAOS_ENABLED = "chaos.enabled";
    protected static final String CHAOS_DELETE_ENABLED = "chaos.delete.enabled";
    protected static final String CHAOS_CREATE_ENABLED = "chaos.create.enabled";
    protected static final String CHAOS_TEST_MODE = "chaos.test.mode";
    /**
     * These three properties hold lists of key strings; a key is removed from its list once it has
     * been applied.
     */
    protected static final String DELETE_KEY = "delete.key";
    protected static final String CREATE_KEY_L1 = "ss.1.create.key";
    protected static final String CREATE_KEY_L2 = "ss.2.create.key";

    /**
     * Token counts after splitting a key string on spaces; the busy-block minimum of 12 covers
     * indices up to 11, and the free-block minimum of 14 covers indices up to 13.
     */
    protected static final int MINIMUM_TOKENIZED_FIELDS = 12;
    /**
     * A free-block key needs two more tokens than the common minimum because its block offset sits
     * at index 13.
     */
    protected static final int MINIMUM_FREE_TOKENIZED_FIELDS = 14;
    // Key elements of the key as tokenized by spaces
    // [FREE_BLOCK] [, device =] [ 10.247.169.15] [,SSTable partition =] [RAW0000] [,partition offset =] [0] [, block bin =] [512] [,
    // freed time =] [1393546054490] [,block offset =] [33177600] [,length =] [1048576]
    // [BUSY_BLOCK] [, device =] [ 10.247.169.15] [,SSTable partition =] [RAW0000] [,partition offset =] [0] [,block bin =] [512]
    // [,block offset =] [34603008] [, bucket chunk =] [0104e8ce-15e2-41bd-bf83-c01524231dbf/obj0/multipart-obj0-1398412334125-6] [,length
    // =] [1048576] [, BUSY_ACTIVE]
    protected static final int KEY_TYPE_INDEX = 3;

    /**
     * Device and partition sit at the same token positions for both key types.
     */
    protected static final int DEVICE_INDEX = 5;
    protected static final int PARTITION_INDEX = 7;

    // freed block
    protected static final int FREEDTIME_INDEX_FREE = 9;
    /**
     * For a free block, the freed time sits at 9, so bin and offset move two places later than in
     * a busy key.
     */
    protected static final int BLOCKBIN_INDEX_FREE = 11;
    protected static final int OFFSET_INDEX_FREE = 13;
    /**
     * Index 15 is optional: with 14 or 15 tokens a free key has no size, and with 16 or more the
     * size is read from token 15.
     */
    protected static final int OFFSET_SIZE_FREE = 15;

    // busy block
    protected static final int BLOCKBIN_INDEX_BUSY = 9;
    /**
     * For a busy block, 13, 15 and 17 are optional. A chunk id needs at least 14 tokens, a size
     * needs 16 and a block state needs 18.
     */
    protected static final int OFFSET_INDEX_BUSY = 11;
    protected static final int OFFSET_CHUNKID_BUSY = 13;
    protected static final int OFFSET_SIZE_BUSY = 15;
    protected static final int OFFSET_STATE_BUSY = 17;

    /**
     * Shared holder that may still be empty when this scanner is built; getSSTable waits until it
     * holds a table.
     */
    AtomicReference<SSTable> ssTableReference;
    /**
     * Cached copy of the table once it has been read from the reference, so later calls skip the
     * wait.
     */
    SSTable _ssTable;

    /**
     * Supplies the list of devices that belong to the SSTable, which limits which configured keys
     * apply here.
     */
    protected BlockConsistencyChecker blockConsistencyChecker;
    protected static Random random;

    /**
     * Only stores its arguments and never reads the reference, so the scanner can be built before
     * the SSTable is ready.
     */
    public BlockConsistencyChaosScanner(BlockConsistencyChecker blockConsistencyChecker, AtomicReference<SSTable> ssTableReference) {
        this.blockConsistencyChecker = blockConsistencyChecker;
        this.ssTableReference = ssTableReference;
    }

    @Override
    protected long idleMillis() {
        return TimeUnit.MINUTES.toMillis(1);
    }

    /**
     * Polls every 1 ms until the reference is set, then caches it. If interrupted, it restores the
     * interrupt flag and stops waiting, so it may return null and a later call will wait again.
     */
    SSTable getSSTable() {
        if (_ssTable == null) {
            while (this.ssTableReference.get() == null) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            _ssTable = this.ssTableReference.get();
        }
        return _ssTable;
    }

    @Override
    protected String scannerId() {
        // Calls getSSTable, so building the id blocks until the SSTable reference is set.
        return "BLOCK_CONSISTENCY_CHAOS_SCANNER-" + getSSTable().getDirectoryTable().getDirectoryId();
    }

    /**
     * Generate a key object from the parsed key string. Key can be for a BusyBlock or FreeBlock cf-entry See
     * SSTableKey.createBusyBlockEntryKey(...) See SSTableKey.createFreeBlockEntryKey(...) There is an optional block size that is stored
     * in the value of the cf-entry. For FreeBlocks it is the last field. For BusyBlocks it is the second to last field.
     * 
     * @param keyString The string representation of the key
     * @return KeyInfo null if the key is too short, of an unsupported type, or a number can't be parsed.
     */
    protected KeyInfo generateKey(String keyString) {
        KeyInfo keyInfo = null;
        try {
            // StrTokenizer splits on single spaces and drops empty tokens by default, so repeated
            // spaces do not shift the fixed token indices.
            StrTokenizer parser = new StrTokenizer(keyString, ' ');
            List<String> tokenList = parser.getTokenList();

            // Any string shorter than 12 tokens is logged and yields null without its type being
            // checked.
            if (tokenList.size() >= MINIMUM_TOKENIZED_FIELDS) {
                String device = tokenList.get(DEVICE_INDEX);
                String partition = tokenList.get(PARTITION_INDEX);
                String type = tokenList.get(KEY_TYPE_INDEX);

                // The type token is compared without regard to case against the enum names
                // FREE_BLOCK and BUSY_BLOCK.
                if (SchemaKeyRecords.SSTableRecordKey.Type.FREE_BLOCK.name().equalsIgnoreCase(type)) {
                    if (tokenList.size() >= MINIMUM_FREE_TOKENIZED_FIELDS) {
                        long freedTime = Long.parseLong(tokenList.get(FREEDTIME_INDEX_FREE));
                        String blockbin = tokenList.get(BLOCKBIN_INDEX_FREE);
                        long offset = Long.parseLong(tokenList.get(OFFSET_INDEX_FREE));
                        keyInfo = new KeyInfo();
                        keyInfo.type = SchemaKeyRecords.SSTableRecordKey.Type.FREE_BLOCK;
                        // The directory key is built from device, partition, bin, offset and freed
                        // time; the optional size belongs to the entry value and not to the key.
                        keyInfo.ssTableKey = SSTableKey.createFreeBlockEntryKey(device, partition, blockbin, offset, freedTime);
                        keyInfo.device = device;
                        keyInfo.keyString = keyString;
                        keyInfo.partition = partition;
                        keyInfo.blockbin = blockbin;
                        keyInfo.freedTime = freedTime;
                        keyInfo.offset = offset;
                        // check for optional block size field
                        if (tokenList.size() > OFFSET_SIZE_FREE) {
                            keyInfo.size = Long.parseLong(tokenList.get(OFFSET_SIZE_FREE));
                        } else {
                            // -1 marks a missing size, which createKeys treats as a reason to skip
                            // the key.
                            keyInfo.size = -1;
                        }
                    } else {
                        _log.warn("generateKey - tokenized string shorter than minimum required fields for FREE_BLOCK key size:{} string:{}",
                                MINIMUM_FREE_TOKENIZED_FIELDS, keyString);
                    }
                } else if (SchemaKeyRecords.SSTableRecordKey.Type.BUSY_BLOCK.name().equalsIgnoreCase(type)) {
                    // No second length check is needed here because indices 9 and 11 already fall
                    // within the 12-token minimum.
                    String blockbin = tokenList.get(BLOCKBIN_INDEX_BUSY);
                    long offset = Long.parseLong(tokenList.get(OFFSET_INDEX_BUSY));
                    keyInfo = new KeyInfo();
                    keyInfo.type = SchemaKeyRecords.SSTableRecordKey.Type.BUSY_BLOCK;
                    keyInfo.ssTableKey = SSTableKey.createBusyBlockEntryKey(device, partition, blockbin, offset);
                    keyInfo.device = device;
                    keyInfo.keyString = keyString;
                    keyInfo.partition = partition;
                    keyInfo.blockbin = blockbin;
                    keyInfo.offset = offset;
                    if (tokenList.size() > OFFSET_CHUNKID_BUSY) {
                        // Strips one leading and one trailing double quote, so a chunk id written
                        // as "abc" is stored as abc.
                        keyInfo.chunkId = tokenList.get(OFFSET_CHUNKID_BUSY).replaceAll("^\"|\"$", ""); // replace quotes around string
                    } else {
                        keyInfo.chunkId = null;
                    }
                    if (tokenList.size() > OFFSET_SIZE_BUSY) {
                        keyInfo.size = Long.parseLong(tokenList.get(OFFSET_SIZE_BUSY));
                    } else {
                        keyInfo.size = -1;
                    }
                    if (tokenList.size() > OFFSET_STATE_BUSY) {
                        // Enum valueOf matches the exact constant name, so a state token whose
                        // case differs throws here.
                        keyInfo.blockState = SSTableRecord.BlockState.valueOf(tokenList.get(OFFSET_STATE_BUSY));
                    } else {
                        keyInfo.blockState = null;
                    }
                } else {
                    _log.warn("generateKey - found unsupported key type:{} string:{}", type, keyString);
                }
            } else {
                _log.warn("generateKey - tokenized string shorter than minimum required fields :{} string:{}",
                        MINIMUM_TOKENIZED_FIELDS, keyString);
            }
        } catch (IllegalArgumentException ex) {
            _log.error("generateKey - error parsing key:" + keyString, ex);
        }

        return keyInfo;

    }

    /**
     * Parsed form of one configured key. The -1 defaults on offset, freedTime and size mean the
     * field was not given, and the null chunkId and blockState mean the same.
     */
    public static class KeyInfo {
        SchemaKeyRecords.SSTableRecordKey.Type type;
        SSTableKey ssTableKey;
        String keyString;
        String device;
        String partition;
        String blockbin;
        long offset = -1;
        long freedTime = -1;
        String chunkId;
        long size = -1;
        SSTableRecord.BlockState blockState;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(" type:").append(type);
            sb.append(" ssTableKey:").append(ssTableKey);
            sb.append(" device:").append(device);
            sb.append(" partition:").append(partition);
            sb.append(" blockbin:").append(blockbin);
            sb.append(" offset:").append(offset);
            // A freed time or size that is 0 or -1 is left out of the text, so busy keys never
            // show a freed time.
            if (freedTime > 0) {
                sb.append(" freedTime:").append(freedTime);
            }
            if (chunkId != null) {
                sb.append(" chunkId:").append(chunkId);
            }
            if (size > 0) {
                sb.append(" size:").append(size);
            }
            if (blockState != null) {
                sb.append(" blockState:").append(blockState);
            }
            sb.append(" raw keyString:").append(keyString);
            return sb.toString();
        }
    }

    /**
     * Deletes Keys
     * 
     * @return List of keyString's that were successfully deleted
     */
    protected List<String> deleteKeys(PropertiesConfiguration config, List<KeyInfo> keysToDelete) {
        // checkArgument throws IllegalArgumentException for a null list; an empty list just
        // returns an empty result.
        Preconditions.checkArgument(keysToDelete != null, "keysToDelete is null");
        final boolean testModeEnabled = config.getBoolean(CHAOS_TEST_MODE, false);
        List<String> deletedKeyStrings = new ArrayList<String>();
        if (keysToDelete.size() > 0) {
            _log.info("deleteKeys - attempting to delete {} keys", keysToDelete.size());
        }
        for (KeyInfo deleteKey : keysToDelete) {
            Pair<ObjectLockUtil.ObjectLock, String> lockPair = null;
            try {
                // In test mode nothing is locked, removed or recorded. The returned list stays
                // empty, so updateConfig keeps these keys in the file.
                if (testModeEnabled) {
                    _log.info("deleteKeys - {}=true simulating delete key:{}", CHAOS_TEST_MODE, deleteKey.ssTableKey);
                } else {
                    // Locks the block addressed by device, partition, bin and offset before
                    // removing it. A null result skips the key without logging, and the key stays
                    // in the file.
                    lockPair = getSSTable().acquireBlockLevelLock(deleteKey.device, deleteKey.partition, deleteKey.blockbin,
                            deleteKey.offset);
                    if (lockPair != null) {
                        _log.info("deleteKeys - attempting to delete key:{}", deleteKey.ssTableKey);
                        getSSTable().getDirectoryTable().remove(deleteKey.ssTableKey);
                        // Added only after remove returns normally; if remove throws, the key is
                        // not reported as deleted and is tried again on a later scan.
                        deletedKeyStrings.add(deleteKey.keyString);
                    }
                }
            } catch (IOException | ObjectControllerException ex) {
                _log.error("deleteKey - error deleting key:" + deleteKey.ssTableKey, ex);
            } finally {
                // The lock is released only when it was taken, including when remove threw.
                if (lockPair != null) {
                    getSSTable().releaseLock(lockPair);
                }
            }
        }
        return deletedKeyStrings;
    }

    /**
     * Create new keys.
     * 
     * @return List of keyString's that were successfully created
     */
    protected List<String> createKeys(PropertiesConfiguration config, List<KeyInfo> keysToCreate) {
        Preconditions.checkArgument(keysToCreate != null, "keysToCreate is null");
        final boolean testModeEnabled = config.getBoolean(CHAOS_TEST_MODE, false);
        // Declared outside the loop and set back to null in finally, so a lock from one key is
        // never released again while the next key is handled.
        Pair<ObjectLockUtil.ObjectLock, String> lockPair = null;
        // Reused for each key and cleared in finally, so each batchExec call carries only the
        // current key's put.
        List<DirTableOperation> dtOps = new ArrayList<DirTableOperation>();
        List<String> createdKeyStrings = new ArrayList<String>();

        for (KeyInfo createKey : keysToCreate) {
            try {
                SSTableRecord.BlockInfoValue blockInfoValue = null;

                if (createKey.type == SchemaKeyRecords.SSTableRecordKey.Type.FREE_BLOCK) {
                    // A free-block value needs only a size, and keys without one are skipped and
                    // left in the file.
                    if (createKey.size < 0) {
                        _log.error("createKeys - cannot put key:{} from chaos.properties, missing size, skipping", createKey.ssTableKey);
                        continue;
                    }
                    blockInfoValue = SSTableRecordHandler.constructBlockInfoValue(null, createKey.size, null);
                } else if (createKey.type == SchemaKeyRecords.SSTableRecordKey.Type.BUSY_BLOCK) {
                    // A busy-block value needs chunk id, size and block state; if any one is
                    // missing, the key is skipped.
                    if (createKey.chunkId == null || createKey.size < 0 || createKey.blockState == null) {
                        _log.error(
                                "createKeys - annot put key:{} from chaos.properties, missing chunkid, size, or blockstate, skipping",
                                createKey.ssTableKey);
                        continue;
                    }
                    blockInfoValue = SSTableRecordHandler.constructBlockInfoValue(createKey.chunkId, createKey.size, createKey.blockState);
                }
                if (testModeEnabled) {
                    _log.info(
                            "createKeys - {}=true simulating create key will not be removed from properties file key:{} value:{}",
                            new Object[] { CHAOS_TEST_MODE, createKey.ssTableKey, blockInfoValue });
                } else {
                    // The put operation is queued before the lock is taken; if the lock fails,
                    // finally clears it without running it.
                    dtOps.add(new DirTableOperation(DirTableOperation.Type.PUT_KEY, createKey.ssTableKey, new ByteIndexValue(
                            blockInfoValue.toByteString())));
                    lockPair = getSSTable().acquireBlockLevelLock(createKey.device, createKey.partition, createKey.blockbin,
                            createKey.offset);
                    if (lockPair != null) {
                        _log.info("createKeys - attempting to create key:{} value:{}", createKey.ssTableKey, blockInfoValue);
                        if (dtOps.size() > 0) {
                            // The batch is labelled with "create" followed by the key; the key
                            // string is recorded only after batchExec returns normally.
                            getSSTable().getDirectoryTable().batchExec(dtOps, "create" + createKey.ssTableKey);
                            createdKeyStrings.add(createKey.keyString);
                        }
                    } else {
                        _log.error("createKeys - could not acquire lock to create key:{} value:{}", createKey.ssTableKey, blockInfoValue);
                    }
                }
            } catch (IOException | ObjectControllerException ex) {
                _log.error("createKeys - error creating key:" + createKey.ssTableKey, ex);
            } finally {
                if (lockPair != null) {
                    getSSTable().releaseLock(lockPair);
                    lockPair = null;
                }
                dtOps.clear();
            }
        }
        return createdKeyStrings;
    }

    /**
     * Find the keys to be deleted or created
     * 
     * @param deviceKeyMap Map of KeyInfo's keyed by device
     * @param findExisting flag controlling if we want to match in SSTable (delete) or take all keys of the SSTable's devices (create)
     * @return the matching keys
     */
    protected List<KeyInfo> findMatchingKeysByDevice(MultiValueMap deviceKeyMap, boolean findExisting) throws IOException,
            ObjectControllerException {

        // The checker supplies the devices that belong to this SSTable; configured keys for any
        // other device are ignored here.
        List<SchemaKeyRecords.SSTableDeviceEntryKey> deviceList = blockConsistencyChecker.getDevices(getSSTable());
        List<KeyInfo> matchingKeys = new ArrayList<KeyInfo>();
        for (SchemaKeyRecords.SSTableDeviceEntryKey sstableDeviceEntry : deviceList) {
            String device = sstableDeviceEntry.getDeviceId();
            if (deviceKeyMap.containsKey(device)) {
                @SuppressWarnings("unchecked")
                ArrayList<KeyInfo> keyInfoEntryList = (ArrayList<KeyInfo>) deviceKeyMap.getCollection(device);
                if (findExisting) {
                    for (KeyInfo keyInfo : keyInfoEntryList) {
                        // For deletes, a key counts only if the directory table returns a value
                        // for it, so keys that are already absent are dropped before any lock is
                        // taken.
                        ByteIndexValue valueBytes = (ByteIndexValue) getSSTable().getDirectoryTable().get(keyInfo.ssTableKey);
                        if (valueBytes != null) {
                            _log.info("found existing key for level:{} device:{} key:{}",
                                    new Object[] { getSSTable().getDirectoryTable().getLevel(), device, keyInfo.ssTableKey });
                            matchingKeys.add(keyInfo);
                        } else {
                            _log.debug("key not found for level:{} device:{} key:{}",
                                    new Object[] { getSSTable().getDirectoryTable().getLevel(), device, keyInfo.ssTableKey });
                        }
                    }
                } else {
                    // For creates, every configured key for a matching device is taken, whether or
                    // not it already exists.
                    matchingKeys.addAll(keyInfoEntryList);
                }
            }
        }
        return matchingKeys;
    }

    @Override
    protected void scan() throws ObjectControllerException, IOException, URISyntaxException, InterruptedException {
        // getSSTable waits for the reference, so this check fails only if that wait was
        // interrupted.
        Preconditions.checkArgument(getSSTable() != null, "sstable is null");
        // only one scan at a time
        URI directoryId = null;
        long scanTime = System.currentTimeMillis();
        try {
            directoryId = getSSTable().getDirectoryTable().getDirectoryId();
            Resource chaosResource = new ClassPathResource(CHAOS_PROPERTIES);
            // A missing file is logged at debug level and the pass ends with no changes.
            if (chaosResource.exists()) {
                PropertiesConfiguration config = null;
                synchronized (lock) {
                    _log.info("scan - reading chaos {}", chaosResource.getURL());
                    // The file is read again on every pass, so edits to it take effect on the next
                    // scan without a restart.
                    config = new PropertiesConfiguration(chaosResource.getFile());
                    final boolean enabled = config.getBoolean(CHAOS_ENABLED, false);

                    if (enabled) {
                        _log.info("BlockConsistencyChaos enabled, begin processing {}", chaosResource.getURL());
                        // Deletes run before creates, so a key listed in both lists is removed
                        // first and then written again.
                        List<String> deletedKeyStrings = processDeleteKeys(config);
                        List<String> createdKeyStrings = processCreateKeys(config);

                        // Runs even when nothing changed; updateConfig saves only if at least one
                        // list actually lost an entry.
                        updateConfig(config, deletedKeyStrings, createdKeyStrings);
                    } else {
                        _log.debug("BlockConsistencyChaos disabled");
                    }
                }
            } else {
                _log.debug("Chaos file not found");
            }
        } catch (Exception ex) {
            _log.error("scan: caught exception:", ex);
        }
    }

    protected List<String> processCreateKeys(PropertiesConfiguration config) throws IOException, ObjectControllerException {
        // begin create keys
        List<String> createdKeyStrings = new ArrayList<String>();
        // Creates are off unless chaos.create.enabled is true, and the result is then an empty
        // list.
        if (config.getBoolean(CHAOS_CREATE_ENABLED, false)) {

            int level = getSSTable().getDirectoryTable().getLevel();

            String createKey = getLevelCreateKey();

            MultiValueMap deviceCreateKeyMap = buildDeviceKeyMap(config, createKey);
            // totalSize counts values across all devices, so two keys for one device and one for
            // another give 3.
            if (deviceCreateKeyMap.totalSize() > 0) {
                _log.info("processCreateKeys found:{} keys to create for level:{}", deviceCreateKeyMap.totalSize(), level);
                List<KeyInfo> keysToCreate = findMatchingKeysByDevice(deviceCreateKeyMap, false);
                createdKeyStrings = createKeys(config, keysToCreate);
            }
        }
        return createdKeyStrings;
    }

    protected String getLevelCreateKey() {
        int level = getSSTable().getDirectoryTable().getLevel();

        String createKey;
        // level 1 has its own list, every other level uses the level 2 list
        if (level == 1) {
            createKey = CREATE_KEY_L1;
        } else {
            createKey = CREATE_KEY_L2;
        }
        return createKey;
    }

    /**
     * scan calls this while holding the static lock, which keeps the read, change and save of the
     * file together.
     */
    public void updateConfig(PropertiesConfiguration config, List<String> deletedKeyStrings, List<String> createdKeyStrings) {
        boolean saveConfig = false;
        String createKey = getLevelCreateKey();
        int level = getSSTable().getDirectoryTable().getLevel();
        final String newLine = System.getProperty("line.separator");

        // Uses the same level-based create list as processCreateKeys, so it removes entries only
        // from the list that was processed.
        List createKeyConfigList = config.getList(createKey);
        List deleteKeyConfigList = config.getList(DELETE_KEY);

        String footer = config.getFooter();
        if (footer == null) {
            footer = "";
        }

        StringBuilder footerSB = new StringBuilder();
        // The existing footer is kept, and handled keys are appended after it.
        footerSB.append(footer).append(newLine);
        // removeAll returns true only if at least one entry was removed. Empty result lists, as in
        // test mode, leave the property unchanged.
        if (deleteKeyConfigList.removeAll(deletedKeyStrings)) {
            saveConfig = true;
            _log.info("Updating properties file, removing newly deleted keys from:{} for level:{}", DELETE_KEY, level);
            // re-write all elements with removed
            config.clearProperty(DELETE_KEY);
            for (Object remainingKeyValue : deleteKeyConfigList) {
                config.addProperty(DELETE_KEY, remainingKeyValue);
            }
            for (String keyString : deletedKeyStrings) {
                // Each handled key is kept as a commented line, such as #delete.key=K for key K,
                // so it stays visible but is not applied again.
                footerSB.append("#").append(DELETE_KEY).append("=").append(keyString).append(newLine);
            }
        }

        if (createKeyConfigList.removeAll(createdKeyStrings)) {
            saveConfig = true;
            _log.info("Updating properties file, removing newly created keys from:{} for level:{}", createKey, level);
            // re-write all elements with removed
            config.clearProperty(createKey);
            for (Object remainingKeyValue : createKeyConfigList) {
                config.addProperty(createKey, remainingKeyValue);
            }
            for (String keyString : createdKeyStrings) {
                footerSB.append("#").append(createKey).append("=").append(keyString).append(newLine);
            }
        }
        // The footer is set and the file saved only when a list changed; a save failure is logged
        // and the in-memory changes are not retried.
        if (saveConfig) {
            config.setFooter(footerSB.toString());
            try {
                config.save();
            } catch (ConfigurationException ex) {
                _log.error("Error saving configuration file:" + config.getFileName(), ex);
            }
        }
    }

    /**
     * Serves both lists: the parameter holds delete.key or a level's create key, whatever its name
     * suggests.
     */
    protected MultiValueMap buildDeviceKeyMap(PropertiesConfiguration config, String createKey) {
        MultiValueMap deviceKeyMap = new MultiValueMap();

        List keyList = config.getList(createKey);
        for (Object item : keyList) {
            // Each list item is cast to String, so the configured values have to be strings.
            String keyString = (String) item;
            KeyInfo keyInfo = generateKey(keyString);
            // Strings that fail to parse are skipped here but stay in the file, so they are parsed
            // again and logged on every scan.
            if (keyInfo == null) {
                continue;
            }
            // Several keys for one device are collected under that device rather than replacing
            // one another.
            deviceKeyMap.put(keyInfo.device, keyInfo);
        }
        return deviceKeyMap;
    }

    protected List<String> processDeleteKeys(PropertiesConfiguration config) throws IOException, ObjectControllerException {
        List<String> deletedKeyStrings = new ArrayList<String>();
        // Deletes are off unless chaos.delete.enabled is true; they use the single delete.key list
        // whatever the table's level.
        if (config.getBoolean(CHAOS_DELETE_ENABLED, false)) {
            MultiValueMap deviceDeleteKeyMap = buildDeviceKeyMap(config, DELETE_KEY);
            if (deviceDeleteKeyMap.totalSize() > 0) {
                _log.info("processDeleteKeys found:{} keys to delete", deviceDeleteKeyMap.totalSize());
                List<KeyInfo> keysToDelete = findMatchingKeysByDevice(deviceDeleteKeyMap, true);
                deletedKeyStrings = deleteKeys(config, keysToDelete);
            }
        }
        return deletedKeyStrings;
    }

}
