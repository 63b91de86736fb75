package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.sscontrolclient.BlockBinInfo;
import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.SSManagerUtils;
import com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection.NotifierThread;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.bnstatemachine.BlockBinsHandler;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.statistics.PDStateStatistics;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This one holds PD Context data used by a PDStateMachine.
 * Consolidate access to persistent data and wrap exceptions into StateException.
 * Also hide sequence number update strategy here.
 */
public class PDRecordHolder {
    private static final Logger log = LoggerFactory.getLogger(PDRecordHolder.class);

    private final SSTable _ssTable;
    private final String _ssId;
    private final String _pdId;
    private final PDStateStatistics _pdStateStatistics;
    // this is the expensive persistent data - persist only when required in a controlled way
    private PDContext _pdContext;
    /**
     * Minimum advance of the in-memory sequence number before checkSequenceNumber forces a record
     * write.
     */
    private final long SEQUENCE_NUMBER_THRESHOLD; // sequence number advance between record writes
    private long _sequenceNum;
    /**
     * Starts at 0, so the first checkSequenceNumber call with a non-negative sequence number
     * always writes the record.
     */
    private long _sequenceNumProjected; // trigger update when sequence number >= sequenceNumProjected

    public PDRecordHolder(SSTable ssTable, String ssId, String pdId,
                          long sequenceNumberThreshold, BlockBinsHandler blockBinsHandler,
                          PDStateStatistics pdStateStatistics) {
        _pdContext = new PDContext();
        _ssTable = ssTable;
        _ssId = ssId;
        _pdId = pdId;
        _pdStateStatistics = pdStateStatistics;
        SEQUENCE_NUMBER_THRESHOLD = sequenceNumberThreshold;
    }

    /**
     * Read the record from the persistent store
     * @throws com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException
     *   (wraps IOException and ObjectControllerException on read)
     */
    public void init() throws StateException {
        SSTableRecord.PartitionInfoValue recordCurrent = readRecord();
        log.info("init state - read value for {} {} is {}", _ssId, _pdId, recordCurrent);
        // No stored record: the context stays the empty one built in the constructor, and the
        // sequence number stays 0.
        if (recordCurrent == null) {
            return;
        }
        _pdContext = new PDContext(recordCurrent);
        // undo potential lower sequence number due to crash - few lost increments won't harm
        // recovery once we reach the number of increments in one update cycle
        _pdContext._currentSequenceNum += SEQUENCE_NUMBER_THRESHOLD;
        // _sequenceNumProjected is still 0 here, so the next checkSequenceNumber writes the bumped
        // number.
        _sequenceNum = _pdContext._currentSequenceNum;
    }

    /**
     * Read PartitionInfoValue record for ssId:pdId
     * @return null if no record
     * @throws StateException if ObjectControllerException or IOException is thrown
     */
    private SSTableRecord.PartitionInfoValue readRecord() throws StateException {
        try {
            SSTableRecord.PartitionInfoValue recordCurrent = _ssTable.getPDRecord(_ssId, _pdId);
            return recordCurrent;
        } catch (IOException |ObjectControllerException ex) {
            throw new StateException(String.format("Could not read PD record for SS %s, PD %s", _ssId, _pdId), ex);
        }
    }

    public PDContext getPDContext() {
        return _pdContext;
    }

    /**
     * Save the notifier
     * @param token pointer to updates for notifier
     * @throws StateException if updateRecord() throws StateException
     */
    public void saveToken(IndexKey token) throws StateException {
        // The in-memory context is changed before the write. If updateRecord throws, memory holds
        // the new token while the store keeps the old one.
        _pdContext._lastNotifiedToken = token;
        updateRecord();
    }

    /**
     * Save last notified token and key
     * @param token - pointer to updates for notifier
     * @param key - user-specified starting point
     * @throws StateException if updateRecord() throws StateException
     */
    public void saveTokenAndLastKey(IndexKey token, SSTableKey key) throws StateException {
        _pdContext._lastNotifiedToken = token;
        _pdContext._lastNotifiedKey = key;
        updateRecord();
    }

    /**
     * Complete one group of notifications
     * @param limited if true, the last notified key is reset to the empty key
     * @throws StateException if updateRecord() throws StateException
     */
    public void completeNotifications(boolean limited) throws StateException {
        if (limited) {
            // When limited, the key becomes the notifier's EMPTY_KEY rather than null, so it is
            // stored as a present field. When not limited, the last key is left as is.
            _pdContext._lastNotifiedKey = NotifierThread.EMPTY_KEY;
        }
        // Clearing the token and the request flag together, in one record write, marks the
        // notification group as finished.
        _pdContext._lastNotifiedToken = null;
        _pdContext._notificationsRequested = false;
        updateRecord();
    }

    /**
     * Update context (and record)
     * @param context new context to record
     * @throws StateException if updateRecord() throws StateException
     */
    public void updateContext(PDContext context) throws StateException {
        _pdContext = context;
        updateRecord();
    }

    /**
     * Has recovery been completed for the partition
     * @return true if the partition has no busy blocks.
     * Presence of a busy block implies recovery not completed.
     */
    public boolean isRecoveryComplete() throws StateException {
        try {
            return !_ssTable.hasBusyBlocks(_ssId, _pdId);
        } catch (IOException | ObjectControllerException ex) {
            throw new StateException(String.format("Could not check for busy blocks for SS %s, PD %s", _ssId, _pdId), ex);
        }
    }

    /**
     * Delete all internal records - expected to be used on a failed/removed partition
     */
    public void removeRecords() throws StateException {
        // Deletes run in this order and stop at the first failure. Earlier deletes stay done, and
        // the PD record outlives the block and bin records until they are gone.
        try {
            _ssTable.deleteAllFreeBlockRecords(_ssId, _pdId);
            _ssTable.deleteAllBnRecords(_ssId, _pdId);
            _ssTable.deletePDRecord(_ssId, _pdId);
            // Counterpart of startPartitionStats.
            _ssTable.getStorageStats().getSelector(_ssId).removePartition(_pdId);
        } catch (IOException | ObjectControllerException ex) {
            throw new StateException(String.format("Could not remove PD record for SS %s, PD %s", _ssId, _pdId), ex);
        }
    }

    /**
     * Approach to update sequence number - prevents us from writing the record too often.
     * Update sequence number for every new partition but write record only when sequence reaches threshold.
     * On recovery add threshold to saved sequence number and start from there - behaves as if we kept incrementing.
     * @param sequenceNum current sequence number for the partition
     */
    public void updateSequenceNumber(long sequenceNum) throws StateException {
        // Memory only; whether this reaches the store is decided by checkSequenceNumber or by the
        // next write of any kind.
        _sequenceNum = sequenceNum;
    }

    /**
     * Make sequence number hold within threshold. Update record if sequence number is too high.
     */
    public void checkSequenceNumber() throws StateException {
        // Every record write resets the projection, so the threshold counts from the last write,
        // whatever caused it.
        if (_sequenceNum >= _sequenceNumProjected) {
            updateRecord();
        }
    }

    /**
     * Write PartitionInfoValue record for ssId:pdId
     * @throws StateException if ObjectControllerException or IOException is thrown
     */
    private void updateRecord() throws StateException {
        try {
            // Every write stamps the holder's live sequence number into the context. This replaces
            // any _currentSequenceNum a caller set on a context passed to updateContext.
            _pdContext._currentSequenceNum = _sequenceNum;
            _ssTable.putPDRecord(_ssId, _pdId, _pdContext.toPartitionInfoValue());
            // The projection only advances after a successful put, so a failed write is retried on
            // the next check.
            _sequenceNumProjected = _pdContext._currentSequenceNum + SEQUENCE_NUMBER_THRESHOLD;
        } catch (IOException | ObjectControllerException ex) {
            throw new StateException(String.format("Could not update PD record for SS %s, PD %s", _ssId, _pdId), ex);
        }
    }

    public List<BlockBinInfo> processNewPartition(PartitionInfo pdInfo) throws StateException {
        try {
            return SSManagerUtils.handleNewPartition(_ssTable, _ssTable.getDirectoryTable(), _ssId, pdInfo);
        } catch (IOException | ObjectControllerException ex) {
            throw new StateException(String.format("Could not update PD record for SS %s, PD %s", _ssId, _pdId), ex);
        }
    }

    public void startPartitionStats() {
        _ssTable.getStorageStats().getSelector(_ssId).addPartition(_pdId, _pdStateStatistics);
    }

    public long getSequenceNum() {
        return _sequenceNum;
    }

    public String getSSId() {
        return _ssId;
    }

    public String getPDId() {
        return _pdId;
    }

}
