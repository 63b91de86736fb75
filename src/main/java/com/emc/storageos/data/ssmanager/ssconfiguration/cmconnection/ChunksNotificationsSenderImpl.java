/*
 * Turns busy-block index entries into block status reports and delivers them through the CM client
 * in batches grouped per chunk owner. sendNotifications builds the reports, groups them with
 * splitRequestByOwners and hands the groups to updateChunkStatusInfo. updateChunkStatusInfo locks
 * each owner key, sends that owner's batches, and refills the shared reports list with whatever
 * could not be sent. Retries regroup the leftovers with splitRequestByDirectoryTable and sleep
 * between rounds. Lookup and send failures are both recorded in lastException, which is thrown
 * once the retry limit is reached.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection;

import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableBusyBlockEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableRecordKey.Type;
import com.emc.storageos.data.object.utils.ObjectLockUtil;
import com.emc.storageos.data.object.utils.ObjectLockUtil.ObjectLock;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusReport;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusUpdateRequest;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.StateMachineProperties;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateChecker;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockInfoValue;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Implementation of Sender interface for updating chunks info to CM,
 * providing fail-safety of update attempts.
 */
public class ChunksNotificationsSenderImpl implements NotifierThread.Sender {

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ChunksNotificationsSenderImpl.class);

    /**
     * Sentinel group for reports whose owner lookup failed; updateChunkStatusInfo compares against
     * it by identity. Its hash is a plain Object that equals only itself, so it never merges with
     * a real owner, and its lockKey is null, so it is never locked.
     */
    private static final Owner NULL_OWNER = new Owner(new Object(), null);

    /**
     * Map key for one batch group: equals and hashCode use only hash, while toString returns
     * lockKey, which updateChunkStatusInfo uses as the lock key. Two owners with different hash
     * values can therefore be separate map entries that share one lock key.
     */
    private static class Owner {
        private final Object hash;
        private final String lockKey;

        public Owner(Object hash, String lockKey) {
            this.hash = hash;
            this.lockKey = lockKey;
        }

        @Override
        public String toString() {
            return lockKey;
        }

        @Override
        public boolean equals(Object that) {
            if (!(that instanceof Owner)) {
                return false;
            }
            return hash.equals(((Owner) that).hash);
        }

        @Override
        public int hashCode() {
            return hash.hashCode();
        }
    }

    /**
     * Most recent send or lookup failure, thrown once the retry limit is reached. It is kept across calls
     * and never reset.
     */
    private ObjectControllerException lastException = null;

    private final CmClient _cmClient;
    private StateChecker _stateChecker;
    private final int _level;
    private final URI _vPool;
    private final int _retryCount;
    private final long _retryTimeout;
    private final StateMachineProperties _stateMachineProperties;
    private final ObjectLockUtil _objectLockUtil;

    /**
     * Constructor.
     * 
     * @param cmClient
     * @param stateChecker
     * @param vPool
     * @param level
     * @param retryCount
     * @param retryTimeout
     * @param stateMachineProperties
     * @param objectLockUtil
     */
    public ChunksNotificationsSenderImpl(CmClient cmClient,
            StateChecker stateChecker,
            URI vPool,
            int level,
            int retryCount,
            long retryTimeout,
            StateMachineProperties stateMachineProperties,
            ObjectLockUtil objectLockUtil) {
        _cmClient = cmClient;
        _stateChecker = stateChecker;
        _vPool = vPool;
        _level = level;
        _retryCount = retryCount;
        _retryTimeout = retryTimeout;
        _stateMachineProperties = stateMachineProperties;
        _objectLockUtil = objectLockUtil;
    }

    /**
     * Groups reports by the object getChunkOwner returns and splits each group into builders of at
     * most maxNotificationsPerRequest reports. With a limit of 2 and five reports for one owner,
     * the list ends up with builders holding 2, 2 and 1 reports. A failed lookup puts the report
     * in the NULL_OWNER group and records the exception in lastException.
     */
    private Map<Owner, List<BlockStatusUpdateRequest.Builder>> splitRequestByOwners(List<BlockStatusReport> reports,
            URI vPool,
            int level) {
        long maxNotificationsPerRequest = _stateMachineProperties.getMaxNotificationsPerRequest();
        Map<Owner, List<BlockStatusUpdateRequest.Builder>> buildersMap = new HashMap<>();
        // split notifications batch by owners
        for (BlockStatusReport report : reports) {
            Owner owner = NULL_OWNER;
            try {
                Object chunkOwner = _cmClient.getChunkOwner(report.getChunkId(), vPool, level);
                owner = new Owner(chunkOwner, chunkOwner.toString());
            } catch (ObjectControllerException ex) {
                _log.warn("Owner not found for chunk {}, vPool {}, level {}", report.getChunkId(), vPool, level, ex);
                lastException = ex;
            }
            List<BlockStatusUpdateRequest.Builder> builders;
            builders = buildersMap.get(owner);
            if (builders == null) {
                builders = new ArrayList<>();
                builders.add(BlockStatusUpdateRequest.newBuilder());
                buildersMap.put(owner, builders);
            }
            // Only the last builder in the list can still have room, because earlier ones were
            // closed when they reached the limit.
            BlockStatusUpdateRequest.Builder builder = builders.get(builders.size() - 1);
            if (builder.getReportsCount() >= maxNotificationsPerRequest) {
                builder = BlockStatusUpdateRequest.newBuilder();
                builders.add(builder);
            }
            builder.addReports(report);
        }
        return buildersMap;
    }

    /**
     * Same batching as splitRequestByOwners, but keyed by the chunk table id, while the lock key
     * is still the chunk owner's string. The parameter named _vPool hides the field of the same
     * name; the caller passes the field.
     */
    private Map<Owner, List<BlockStatusUpdateRequest.Builder>> splitRequestByDirectoryTable(List<BlockStatusReport> reports,
            URI _vPool,
            int level) {
        long maxNotificationsPerRequest = _stateMachineProperties.getMaxNotificationsPerRequest();
        Map<Owner, List<BlockStatusUpdateRequest.Builder>> buildersMap = new HashMap<>();
        // split notifications batch by directories
        for (BlockStatusReport report : reports) {
            Owner owner = NULL_OWNER;
            try {
                // Both lookups run before the Owner is built. If either throws, including the
                // owner lookup after a successful table-id lookup, the report falls into the
                // NULL_OWNER group.
                owner = new Owner(_cmClient.getChunkTableIdForChunk(_vPool, level, report.getChunkId()),
                        _cmClient.getChunkOwner(report.getChunkId(), _vPool, level).toString());
            } catch (ObjectControllerException ex) {
                _log.warn("Directory id not found for chunk {}, vPool {}, level {}", report.getChunkId(), _vPool, level, ex);
                lastException = ex;
            }
            List<BlockStatusUpdateRequest.Builder> builders;
            builders = buildersMap.get(owner);
            if (builders == null) {
                builders = new ArrayList<>();
                builders.add(BlockStatusUpdateRequest.newBuilder());
                buildersMap.put(owner, builders);
            }
            BlockStatusUpdateRequest.Builder builder = builders.get(builders.size() - 1);
            if (builder.getReportsCount() >= maxNotificationsPerRequest) {
                builder = BlockStatusUpdateRequest.newBuilder();
                builders.add(builder);
            }
            builder.addReports(report);
        }
        return buildersMap;
    }

    @Override
    public void sendNotifications(Map<SSTableKey, IndexValue> entryList, long sequenceNum)
            throws InvalidProtocolBufferException, ObjectControllerException, InterruptedException {
        // The capacity is an upper bound, since entries that are not busy blocks are dropped.
        List<BlockStatusReport> reports = new ArrayList<BlockStatusReport>(entryList.size());
        for (Entry<SSTableKey, IndexValue> entry : entryList.entrySet()) {
            // The value is parsed before the type check, so a value that fails to parse throws
            // InvalidProtocolBufferException even for an entry that would have been skipped.
            BlockInfoValue value = BlockInfoValue.parseFrom(entry.getValue().serializeToByteString());
            String chunkId = value.getChunkId();

            SSTableKey tableKey = entry.getKey();
            if (tableKey.getSSTableRecordKey().getType() != Type.BUSY_BLOCK) {
                // only busy block entries are reported
                continue;
            }

            // The busy-block subkey supplies the device, partition, block bin and offset. The
            // status comes from the state checker for that partition and block bin, and
            // sequenceNum is stamped on every report.
            SSTableBusyBlockEntryKey busyBlockEntryKey =
                    SSTableBusyBlockEntryKey.parseFrom(tableKey.getSSTableRecordKey().getSubKey());
            BlockStatusReport.Builder builder = BlockStatusReport.newBuilder()
                    .setChunkId(chunkId)
                    .setFilename(busyBlockEntryKey.getBlockBinId())
                    .setOffset(busyBlockEntryKey.getOffset())
                    .setPartitionId(busyBlockEntryKey.getPartitionId())
                    .setStatusSn(sequenceNum)
                    .setSsId(busyBlockEntryKey.getDeviceId())
                    .setStatus(_stateChecker.getBlockBinState(busyBlockEntryKey.getPartitionId(), busyBlockEntryKey.getBlockBinId()));
            _log.trace("Chunk status update, chunk id {}, state {}, sequence num {}, ssId {}, pdId {}, blockbin {}, offset {}, size {}",
                    chunkId, builder.getStatus().name(), sequenceNum, busyBlockEntryKey.getDeviceId(),
                    busyBlockEntryKey.getPartitionId(), busyBlockEntryKey.getBlockBinId(),
                    busyBlockEntryKey.getOffset(), value.getSize());
            reports.add(builder.build());
        }

        int tryCount = 0;

        // updateChunkStatusInfo clears reports and refills it with the reports that were not
        // delivered. The same list is therefore both the input for grouping and the output of
        // failures, and the loop below runs only while something is still undelivered.
        updateChunkStatusInfo(splitRequestByOwners(reports, _vPool, _level), reports);
        while (!reports.isEmpty()) {
            tryCount++;
            // A _retryCount of zero or less means retrying without limit. With _retryCount 3, the
            // initial send and two retries happen; after the third failure tryCount reaches 3 and
            // the exception is thrown. With _retryCount 1, the first failure throws at once.
            if (_retryCount > 0 && tryCount >= _retryCount) {
                _log.warn("Failed updating status for {} chunks, vPool {}, level {}, try count reached limit {}, throwing the last exception",
                        reports.size(), _vPool, _level, tryCount);
                throw lastException;
            }
            _log.warn("Failed updating status for {} chunks, vPool {}, level {}, try count {}, will retry after {} ms",
                    reports.size(), _vPool, _level, tryCount, _retryTimeout);
            Thread.sleep(_retryTimeout);
            // Retries group by chunk table id instead of by owner, so batches are split per table,
            // and each table's batches are sent under its own lock on the owner key.
            updateChunkStatusInfo(splitRequestByDirectoryTable(reports, _vPool, _level), reports);
        }
    }

    /**
     * Loops over the groups until the map is empty. NULL_OWNER reports are moved into reports
     * without being sent. Every other group is locked by its owner key, and its builders are sent
     * in order with an optional delay after each one. A group whose lock cannot be taken stays in
     * the map for the next pass, and passes repeat immediately with no wait.
     */
    private void updateChunkStatusInfo(Map<Owner, List<BlockStatusUpdateRequest.Builder>> splitRequestBuilders,
            List<BlockStatusReport> reports) throws InterruptedException {
        long notificationDelay = _stateMachineProperties.getNotificationDelayIntervalInMillis();
        // Clearing first makes reports hold only this round's undelivered entries.
        reports.clear();
        do {
            for (Iterator<Entry<Owner, List<BlockStatusUpdateRequest.Builder>>> iterator = splitRequestBuilders.entrySet().iterator(); iterator
                    .hasNext();) {
                Entry<Owner, List<BlockStatusUpdateRequest.Builder>> entry = iterator.next();
                if (entry.getKey() == NULL_OWNER) {
                    for (BlockStatusUpdateRequest.Builder builder : entry.getValue()) {
                        reports.addAll(builder.getReportsList());
                    }
                    iterator.remove();
                } else {
                    ObjectLock lock = null;
                    String key = entry.getKey().toString();
                    try {
                        _log.debug("Locking {}", key);
                        lock = _objectLockUtil.lock(key);
                        // A null lock means another holder has the key. The entry stays in the
                        // map, and finally has nothing to unlock.
                        if (lock == null) {
                            _log.info("Conflict while locking {}, skipping", entry.getKey());
                            continue; // Will try again in next iteration
                        }
                        for (BlockStatusUpdateRequest.Builder builder : entry.getValue()) {
                            try {
                                _log.info("Sending updateBlockStatus message to {}, chunks number {}, vPool {}, level {}",
                                        entry.getKey(), builder.getReportsList().size(), _vPool, _level);
                                _cmClient.updateBlockStatus(builder.build(), _vPool, _level);
                            } catch (ObjectControllerException ex) {
                                // An interruption wrapped in ObjectControllerException is
                                // unwrapped and propagates out of sendNotifications as
                                // InterruptedException. The remaining groups are not sent, and
                                // reports holds only what had been collected so far; finally still
                                // releases the lock.
                                if (ex.getCause() instanceof InterruptedException) {
                                    _log.warn("Interrupted while sending update status request to {}, chunks number {}, vPool {}, level {}",
                                            entry.getKey(), builder.getReportsList().size(), _vPool, _level, ex);
                                    throw (InterruptedException) ex.getCause();
                                } else {
                                    _log.warn("Failed while sending update status request to {}, chunks number {}, vPool {}, level {}",
                                            entry.getKey(), builder.getReportsList().size(), _vPool, _level, ex);
                                    // The failed batch is queued for the caller's retry loop, and
                                    // the remaining builders for this owner are still attempted.
                                    reports.addAll(builder.getReportsList());
                                    lastException = ex;
                                }
                            }
                            // The delay also follows failed sends and the last builder of a group,
                            // so it spaces out all calls to the CM client.
                            if (notificationDelay > 0) {
                                _log.debug("Sleeping between notifications: {}ms", notificationDelay);
                                Thread.sleep(notificationDelay);
                            }
                        }
                        // The group is removed even when some of its batches failed, because those
                        // reports are already in reports. Leaving it would make the do-while
                        // resend the batches that succeeded.
                        iterator.remove();
                    } finally {
                        // The lock is released on every exit path, including the interruption
                        // rethrow, as long as it was acquired.
                        if (lock != null) {
                            _log.debug("Unlocking {}", key);
                            _objectLockUtil.unlock(lock, key);
                        }
                    }
                }
            }
        } while (!splitRequestBuilders.isEmpty()); // repeat for owners skipped on lock conflicts
    }
}
