/*
 * Keeps ownership records for directory tables in ZooKeeper key-value tables, one table for each
 * cos-and-rg part of a directory id, and caches the table handles in a concurrent map. Each public
 * operation resolves the table from the directory id and builds a DTOwnerIndexKey from the type
 * and id. It then reads or writes an OwnershipInfoRecord, stored as a ByteIndexValue of its
 * toByteString bytes and read back with parseFrom. Inserts and updates read without a lock, take a
 * named inter-process lock, and read again before writing, so work done meanwhile by another node
 * is seen. Listing by type first reloads every ownership table the store reports.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecordsHandler;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.DTOwnerIndexKey;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.zkstore.ZkKVStore;
import com.emc.storageos.data.object.zkstore.impl.ZkKVStoreImpl;
import com.emc.storageos.objcontrol.object.shared.LockUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.springframework.beans.factory.annotation.Autowired;

public class OwnershipZkClient {
    private static final ViprLogger log = ViprLoggerFactory.getLogger(OwnershipZkClient.class);

    /**
     * Used both to build table ids in getTableId and to pick ownership tables out of the store's
     * config tables by substring match.
     */
    private static final String ZK_OWNERSHIP_TABLE_TYPE_NAME = "ZkOwnershipTable";
    private static final String OBJECT_LOCK_NAME_PREFIX = "objectlock/";
    private static final int LOCK_ACQUIRE_TIMEOUT_SECS= 5;

    /**
     * Shared cache from table id to handle, filled only through getTable and iterated by the
     * public getOwnershipInfoForTypes.
     */
    private ConcurrentMap<URI, DirectoryTableInterface> zkOwnershipTables =
            new ConcurrentHashMap<URI, DirectoryTableInterface>();

    @Autowired
    private ZkKVStore zkKVStore;

    @Autowired
    private LockUtils lockUtils;

    /**
     * Load failures are logged and swallowed, so startup continues with whatever tables were
     * cached before the error. Missing tables are still created on demand by getTable.
     */
    @PostConstruct
    public void init() {
        try {
            loadAllTables();
        } catch (ObjectControllerException oce) {
            log.error("load ZkOwnershipTable error, ", oce);
        }
    }

    private void loadAllTables() throws ObjectControllerException {
        // The cast requires the injected store to be a ZkKVStoreImpl, because listConfigTables and
        // createConfigTable are called on that type. Any other implementation fails here with
        // ClassCastException.
        ZkKVStoreImpl zkKVStoreImpl = (ZkKVStoreImpl)zkKVStore;
        List<URI> tables = zkKVStoreImpl.listConfigTables();
        for (URI tableId : tables) {
            if (tableId.toString().contains(ZK_OWNERSHIP_TABLE_TYPE_NAME)) {
                // Routes through getTable so each matching id ends up cached exactly once.
                getTable(tableId);
            }
        }
    }

    private URI getTableId(String directoryId) {
        // table id is based on cos and rg
        String cosAndRg = OwnershipUtil.getCosAndRgPartFromDirectoryId(directoryId);
        // If the cos-and-rg part is "X", the id is "urn:storageos:ZkOwnershipTable:X:" with a
        // trailing colon. The substring test in loadAllTables matches such ids.
        String dtTypeId = String.format("urn:storageos:%1$s:%2$s:", ZK_OWNERSHIP_TABLE_TYPE_NAME, cosAndRg);
        return URI.create(dtTypeId);
    }

    private DirectoryTableInterface createTable(URI ownershipTableId) throws ObjectControllerException {
        log.info("create zk table {}", ownershipTableId);

        ZkKVStoreImpl zkKVStoreImpl = (ZkKVStoreImpl)zkKVStore;
        DirectoryTableInterface ownershipTable = zkKVStoreImpl.createConfigTable(null, ownershipTableId, null, 3, null);
        return ownershipTable;
    }

    private DirectoryTableInterface getTable(String directoryId) throws ObjectControllerException {
        URI ownershipTableId = getTableId(directoryId);
        return getTable(ownershipTableId);
    }

    private DirectoryTableInterface getTable(URI ownershipTableId) throws ObjectControllerException {
        // create or get directory table based on cosid and rgid
        DirectoryTableInterface ownershipTable = zkOwnershipTables.get(ownershipTableId);
        // Two threads can both miss and both call createTable. putIfAbsent keeps the first handle
        // and the other thread switches to it, so every caller ends up sharing one instance per
        // id.
        if (ownershipTable == null) {
            ownershipTable = createTable(ownershipTableId);
            DirectoryTableInterface oldTable = zkOwnershipTables.putIfAbsent(ownershipTableId, ownershipTable);
            if (oldTable != null) {
                ownershipTable = oldTable;
            }
        }

        return ownershipTable;
    }

    private static String generateObjectLockName(String objectKey) {
        return OBJECT_LOCK_NAME_PREFIX + objectKey;
    }

    public OwnershipInfoRecord insertOwnershipInfo(String dt, String dtId, OwnershipInfoRecord ownershipInfo)
            throws ObjectControllerException {
        DirectoryTableInterface zkOwnershipTable = getTable(dtId);
        IndexKey ownershipKey = DTOwnerIndexKey.createDTOwnerKey(dt, dtId);

        InterProcessLock lock = null;
        try {
            // The unlocked read lets an existing record be returned without waiting on the lock.
            IndexValue ownershipValue = zkOwnershipTable.get(ownershipKey);
            if (ownershipValue == null) {
                // The lock name is the prefix plus the key string, the same name
                // updateOwnershipInfo uses, so inserts and updates on one key exclude each other.
                lock = lockUtils.tryAcquireLock(generateObjectLockName(ownershipKey.toString()),
                        LOCK_ACQUIRE_TIMEOUT_SECS);

                // re-check to verify if ownership value already exist after acquired the lock
                ownershipValue = zkOwnershipTable.get(ownershipKey);
                if (ownershipValue == null) {
                    ownershipValue = new ByteIndexValue(ownershipInfo.toByteString());
                    // The putIfAbsent result is not inspected; the value returned afterwards is
                    // the one built from the caller's record.
                    zkOwnershipTable.putIfAbsent(ownershipKey, ownershipValue, null);
                    log.info("successfully inserted ownership info for {}", dtId);
                }
            } else {
                log.info("ownership info already exists for {}", dtId);
            }
            // Returns the stored record when one already existed, otherwise the record just
            // written.
            return OwnershipInfoRecord.parseFrom(ownershipValue.serialize());
        } catch (Exception e) {
            log.error("failed to insert ownership info for {}", dtId);
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e,
                    "OwnershipZkClient insertOwnershipInfo failure %s ", ownershipKey);
        } finally {
            if (lock != null) {
                lockUtils.releaseLock(lock);
            }
        }
    }

    public void removeOwnershipInfo(String dt, String dtId)
            throws ObjectControllerException {
        DirectoryTableInterface zkOwnershipTable = getTable(dtId);
        IndexKey ownershipKey = DTOwnerIndexKey.createDTOwnerKey(dt, dtId);

        try {
            // Removal goes straight to the table without taking the object lock.
            // updateOwnershipInfo treats a record found missing as already handled and returns
            // null.
            zkOwnershipTable.remove(ownershipKey);
            log.info("successfully removed ownership info for {}", dtId);
        } catch (Exception e) {
            log.error("failed to remove ownership info for {}", dtId);
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e,
                    "OwnershipZkClient removeOwnershipInfo failure %s ", ownershipKey);
        }
    }

    public OwnershipInfoRecord getOwnershipInfo(String dt, String dtId) throws ObjectControllerException {
        DirectoryTableInterface zkOwnershipTable = getTable(dtId);
        IndexKey ownershipKey = DTOwnerIndexKey.createDTOwnerKey(dt, dtId);

        try {
            IndexValue ownershipValue = zkOwnershipTable.get(ownershipKey);
            log.debug("successfully get ownership info {}", dtId);
            // A missing record yields null rather than an exception.
            return (ownershipValue == null) ? null : OwnershipInfoRecord.parseFrom(ownershipValue.serialize());
        } catch (Exception e) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e,
                    "OwnershipZkClient getOwnershipInfo failure %s ", ownershipKey);
        }
    }

    public List<OwnershipInfoRecord> getOwnershipInfoForTypes(List<String> dtList) throws ObjectControllerException {
        // Reloads the table list first so that tables registered in the store since startup are
        // also scanned. Load errors propagate to the caller.
        loadAllTables();
        List<OwnershipInfoRecord> ownershipInfoList = new ArrayList<OwnershipInfoRecord>();
        // Results from every cached table are concatenated in map iteration order.
        for (DirectoryTableInterface zkOwnershipTable : zkOwnershipTables.values()) {
            ownershipInfoList.addAll(getOwnershipInfoForTypes(dtList, zkOwnershipTable));
        }

        return ownershipInfoList;
    }

    private List<OwnershipInfoRecord> getOwnershipInfoForTypes(List<String> dtList, DirectoryTableInterface zkOwnershipTable)
            throws ObjectControllerException {
        List<OwnershipInfoRecord> ownershipInfoList = new ArrayList<OwnershipInfoRecord>();
        IndexKey ownershipKey = null;
        DirectoryTableListResult result = null;

        try {
            // An empty type list means every record in the table is returned.
            if (dtList.isEmpty()) {
                result = zkOwnershipTable.list((IndexKey) null, 0);
                for (IndexValue ownershipValue : result.entryList.values()) {
                    ownershipInfoList.add(OwnershipInfoRecord.parseFrom(ownershipValue.serialize()));
                }
                return ownershipInfoList;
            }

            for (String dt : dtList) {
                // For each type, a key with an empty id is passed as the listing start. Records
                // are appended per type in dtList order, so a type listed twice in dtList
                // contributes its records twice.
                ownershipKey = DTOwnerIndexKey.createDTOwnerKey(dt, "");
                result = zkOwnershipTable.list(ownershipKey, null, 0, null);
                log.debug("successfully get {} ownership info for type {}, ", result.entryList.values().size(), dt);

                for (IndexValue ownershipValue : result.entryList.values()) {
                    ownershipInfoList.add(OwnershipInfoRecord.parseFrom(ownershipValue.serialize()));
                }
            }
            return ownershipInfoList;
        } catch (Exception e) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e,
                    "OwnershipZkClient getOwnershipInfoForTypes failure %s ",
                    ownershipKey == null ? "" : ownershipKey.toString());
        }
    }

    /**
     * isUpdated is an output flag. It is set true when the record was written or is already gone.
     * It stays false when ownershipChanged reports that another node moved the record first, in
     * which case the current record is returned for the caller to inspect.
     */
    public OwnershipInfoRecord updateOwnershipInfo(String dt, String dtId,
            String expectedOwner, String expectedZkEpoch, String newOwner, String zkEpoch, Integer version,
            Boolean creationCompleted, MutableBoolean isUpdated) throws ObjectControllerException {
        log.info("updateOwnershipInfo: DT id {}, expected owner {}, expectedZkEpoch {}, new owner {}, zkEpoch {}, version {}, creationCompleted {}",
                dtId, expectedOwner, expectedZkEpoch, newOwner, zkEpoch, version, creationCompleted);
        DirectoryTableInterface zkOwnershipTable = getTable(dtId);
        IndexKey ownershipKey = DTOwnerIndexKey.createDTOwnerKey(dt, dtId);

        InterProcessLock lock = null;
        String tag = null;
        try {
            // Reset first so every early return and every exception leaves false unless a later
            // step sets true.
            isUpdated.setValue(false);

            // always get value with tag first,
            // and then decide if ownership need to be update
            // with lock or not
            Pair<String, IndexValue> zkOwnershipValueTag = zkOwnershipTable.getTag(ownershipKey);
            if (zkOwnershipValueTag == null) {
                // ownership info have been remove from DT, no need to update again
                log.info("ownership info has been removed from zkOwnershipTable {}", ownershipKey);
                isUpdated.setValue(true);
                return null;
            }

            // The first check is made without the lock, so a caller whose expectation is already
            // stale returns without contending for the lock.
            OwnershipInfoRecord ownershipInfo = OwnershipInfoRecord.parseFrom(
                    zkOwnershipValueTag.getRight().serialize());
            // check if ownership changed
            if (OwnershipClientHelper.ownershipChanged(expectedOwner, expectedZkEpoch, ownershipInfo)) {
                // other node already update the ownership
                return ownershipInfo;
            }

            // acquire lock first
            lock = lockUtils.tryAcquireLock(generateObjectLockName(ownershipKey.toString()),
                    LOCK_ACQUIRE_TIMEOUT_SECS);

            // re-check to verify if ownership has updated after acquired the lock
            zkOwnershipValueTag = zkOwnershipTable.getTag(ownershipKey);
            // The record may have been removed between the unlocked read and acquiring the lock,
            // since removeOwnershipInfo does not lock.
            if (zkOwnershipValueTag == null) {
                // ownership info have been remove from DT, no need to update again
                log.info("ownership info has been removed from zkOwnershipTable {}", ownershipKey);
                isUpdated.setValue(true);
                return null;
            }

            ownershipInfo = OwnershipInfoRecord.parseFrom(
                    zkOwnershipValueTag.getRight().serialize());
            // The tag from the locked read is the one handed to put, so the write is tied to the
            // version of the record that was just checked.
            tag = zkOwnershipValueTag.getLeft();
            // check if ownership changed
            if (OwnershipClientHelper.ownershipChanged(expectedOwner, expectedZkEpoch, ownershipInfo)) {
                // other node already update the ownership
                return ownershipInfo;
            }

            // update ownership
            ownershipInfo = OwnershipInfoRecordsHandler.updateOwnershipInfoRecord(ownershipInfo, newOwner, zkEpoch,
                    version, creationCompleted);
            // If put throws, isUpdated stays false and the lock is still released in the finally
            // block.
            zkOwnershipTable.put(ownershipKey, new ByteIndexValue(ownershipInfo.toByteString()), tag, null);

            log.info("successfully updated ownership info in dt: DT id {}, expected owner {}, expectedZkEpoch {}, new owner {}, "
                    +"zkEpoch {}, version {}, creationCompleted {}, updateSequence {}, tag {}",
                    dtId, expectedOwner, expectedZkEpoch, newOwner, zkEpoch, version, creationCompleted,
                    ownershipInfo.getUpdateSequence(), tag);

            isUpdated.setValue(true);
            return ownershipInfo;

        } catch (ObjectControllerException oce) {
            log.error("failed to update ownership info for {}, tag {}, ", dtId, tag, oce);
            // TODO: more detailed exception should be logged to speed up the trouble-shooting process
            throw new ObjectControllerException(Error.ERROR_UPDATE_OWNERSHIP_RECORD_TIMEOUT, oce,
                    "OwnershipZkClient updateOwnershipInfo failure %s ", ownershipKey);
        } catch (Exception e) {
            log.error("failed to update ownership info for {}, tag {}, ", dtId, tag, e);
            // TODO: more detailed exception should be logged to speed up the trouble-shooting process
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e,
                    "OwnershipZkClient updateOwnershipInfo failure %s ", ownershipKey);
        } finally {
            if (lock != null) {
                lockUtils.releaseLock(lock);
            }
        }
    }
}
