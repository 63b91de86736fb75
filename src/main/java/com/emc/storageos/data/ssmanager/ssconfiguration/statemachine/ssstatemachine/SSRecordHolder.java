package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine;

import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection.NotifierThread;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateMachinesHolder;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds the SS record in DB and also updates the record in DB
 * In order to avoid too frequent access to DB, the update will be done in batch.
 */
public class SSRecordHolder {
    private static final Logger log = LoggerFactory.getLogger(SSRecordHolder.class);

    /**
     * Batch size. The record is written once the sequence number gets this far past the last
     * written value.
     */
    private final long SEQUENCE_NUMBER_THRESHOLD;
    private final long RECORD_UPDATE_PERIOD;


    private final SSTable _ssTable;
    private final String _ssId;
    private SSContext _ssContext = new SSContext();

    /**
     * Both flags are loaded from the stored record in init. updateRecord does not set them, so the
     * setters change only this in-memory copy.
     */
    private boolean isLowerLevelNotified;
    private boolean areHigherLevelsNotified;

    // current sequence number for the latest SS state,
    // projected sequence number will be _sequenceNum + SEQUENCE_NUMBER_THRESHOLD
    private long _sequenceNum;
    // projected sequence number will be projected to avoid too frequent DB access.
    private long _sequenceNumProjected;
    // last record update time; the record is also updated once
    // RECORD_UPDATE_PERIOD has passed since then. This is to avoid missing update.
    private long _lastUpdateTimestamp;

    private PDStateMachinesHolder _pdStateMachineHolder;

    /**
     * @param ssTable                  SS table in DB
     * @param ssId                     id of SS
     * @param sequenceNumThreshold     defines the batch size
     * @param recordUpdatePeriod       max time in ms between record updates
     */
    public SSRecordHolder(SSTable ssTable, String ssId,
                          long sequenceNumThreshold,
                          long recordUpdatePeriod,
                          PDStateMachinesHolder pdStateMachinesHolder) {
        _ssTable = ssTable;
        _ssId = ssId;

        SEQUENCE_NUMBER_THRESHOLD = sequenceNumThreshold;
        RECORD_UPDATE_PERIOD = recordUpdatePeriod;

        _pdStateMachineHolder = pdStateMachinesHolder;
    }

    /**
     * read record from SSTable and init state machines for PDs
     */
    public void init() throws StateException {
        // Get the stored SS record
        SSTableRecord.SSInfoValue value = readRecord();
        log.info("init state - read value for {} is {}", _ssId, value);
        // With no stored record, the context stays empty, no PD state machines are started and
        // nothing is written. _sequenceNumProjected stays 0.
        if (value == null) {
            return;
        }

        _ssContext = new SSContext(value);

        // initialize PD state machines holder
        initPDStateMachines();

        // Jump ahead by one batch. Numbers below the projection may have been used without being
        // written. Example: stored 100 with threshold 50 allows up to 149 unwritten, so the
        // restart resumes at 150.
        _ssContext._currentSequenceNum += SEQUENCE_NUMBER_THRESHOLD;
        _sequenceNum = _ssContext._currentSequenceNum;
        // Set before updateRecord, which adds now minus this timestamp to _timeInState. The time
        // the process was down is therefore not counted.
        _lastUpdateTimestamp = System.currentTimeMillis();

        // store notifier state
        isLowerLevelNotified = value.getIsLowerLevelNotified();
        areHigherLevelsNotified = value.getAreHigherLevelsNotified();

        // Persists the advanced sequence number and sets the next projection.
        updateRecord();
    }

    /**
     * list all PDs for the SS node and start state machine for each PD
     * @throws StateException when listing PDs failed, throw StateException
     */
    private void initPDStateMachines() throws StateException {
        try {
            IndexKey token = null;
            // Pages through the PD records until the listing returns no continuation token.
            do {
                DirectoryTableListResult listResult = _ssTable.listPDRecords(_ssId, token);
                for (Map.Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {
                    SSTableKey ssTableKey = (SSTableKey) entry.getKey();
                    // Only partition entries start a state machine; other record types in the
                    // listing are skipped.
                    if (ssTableKey.getSSTableRecordKey().getType() !=
                            SchemaKeyRecords.SSTableRecordKey.Type.PARTITION)
                        continue;

                    SchemaKeyRecords.SSTablePartitionEntryKey partitionEntryKey =
                            SchemaKeyRecords.SSTablePartitionEntryKey.parseFrom(
                                    ssTableKey.getSSTableRecordKey().getSubKey());
                    _pdStateMachineHolder.startStateMachine(partitionEntryKey.getPartitionId());
                }
                token = listResult.token;
            } while (token != null);

            return;
        } catch (Exception e) {
            // Any failure is wrapped, including a sub-key that fails to parse.
            throw new StateException("Could not list the existing Partitions", e);
        }
    }

    /**
     * read record from SSTable
     *
     * @return SSInfoValue
     * @throws StateException when read SSTable failed, throw StateException
     */
    public SSTableRecord.SSInfoValue readRecord() throws StateException {
        try {
            SSTableRecord.SSInfoValue currentValue = _ssTable.getSSRecord(_ssId);
            return currentValue;
        } catch (IOException | ObjectControllerException e) {
            throw new StateException(String.format("Could not read SS record for %s", _ssId), e);
        }
    }

    /**
     * Get the latest context cached in SSRecordHolder
     *
     * @return SSContext
     */
    public SSContext getSSContext() {
        return _ssContext;
    }

    /**
     * Get the time in current state
     *
     * @return long - time in ms
     */
    public long getTimeInState() {
        // Stored time plus time since the last write. Example: 5000 ms stored and 2000 ms since
        // the write gives 7000 ms.
        return _ssContext._timeInState + System.currentTimeMillis() - _lastUpdateTimestamp;
    }

    public void saveToken(IndexKey token) throws StateException {
        _ssContext._lastNotifiedToken = token;
        updateRecord();
    }

    public void saveTokenAndLastKey(IndexKey token, SSTableKey lastKey) throws StateException {
        _ssContext._lastNotifiedToken = token;
        _ssContext._lastNotifiedKey = lastKey;
        updateRecord();
    }

    /**
     * complete the notification request, set token to null
     * @param limited when true, we set last key to EMPTY_KEY,
     *                otherwise, the last key is left unchanged
     */
    public void completeNotifications(boolean limited) throws StateException {
        if (limited) {
            _ssContext._lastNotifiedKey = NotifierThread.EMPTY_KEY;
        }
        _ssContext._lastNotifiedToken = null;
        _ssContext._notificationsRequested = false;
        updateRecord();
    }

    /**
     * set current size for the SS. if it is the same, then do nothing
     * @param size current size of the SS node
     * @throws StateException when update record failed, throw StateException
     */
    public void setSize(long size) throws StateException {
        log.info("Set size {}, SS {}", size, _ssId);
        // An unchanged size skips the DB write.
        if (size == _ssContext._size)
            return;

        _ssContext._size = size;
        updateRecord();
    }

    /**
     * Completely update SS record cached in SSRecordHolder with the new context.
     * @param newContext new context to be cached in SSRecordHolder
     * @throws StateException when update record failed, throw StateException
     */
    public void updateContext(SSContext newContext) throws StateException {
        _ssContext = newContext;
        // Reset before writing, so time accrued under the old context is not added to the new
        // context's _timeInState.
        _lastUpdateTimestamp = System.currentTimeMillis();

        updateRecord();
    }

    public void updateSequenceNumber(long sequenceNum) throws StateException {
        // Kept in memory only. It is persisted on the next updateRecord, for instance from
        // checkSequenceNumber.
        _sequenceNum = sequenceNum;
    }

    public void checkSequenceNumber() throws StateException {
        // Writes when the sequence number reaches the projection or RECORD_UPDATE_PERIOD ms have
        // passed. Example: last written 100 with threshold 50 triggers a write at 150.
        if (_sequenceNum >= _sequenceNumProjected ||
                _lastUpdateTimestamp + RECORD_UPDATE_PERIOD < System.currentTimeMillis()) {
            updateRecord();
        }
    }

    public SSTable getSsTable() {
        return _ssTable;
    }

    public void setLowerLevelNotified(boolean lowerLevelNotified) {
        isLowerLevelNotified = lowerLevelNotified;
    }

    public void setAreHigherLevelsNotified(boolean areHigherLevelsNotified) {
        this.areHigherLevelsNotified = areHigherLevelsNotified;
    }

    public boolean getIsLowerLevelNotified() {
        return isLowerLevelNotified;
    }

    public boolean getAreHigherLevelsNotified() {
        return areHigherLevelsNotified;
    }

    /**
     * implement conditional modification for SS record
     */
    private void updateRecord() throws StateException {
        try {
            _ssContext._currentSequenceNum = _sequenceNum;

            long currentTimestamp = System.currentTimeMillis();
            final long timeInState = _ssContext._timeInState + currentTimestamp - _lastUpdateTimestamp;

            // The new value is built from the stored one, so fields not set below, such as the
            // notifier flags, keep their stored values.
            _ssTable.putSSRecordConditional(_ssId, new SSTable.SSRecordConditionChecker() {
                @Override
                public SSTableRecord.SSInfoValue check(SSTableRecord.SSInfoValue exitingValue) {
                    SSTableRecord.SSInfoValue.Builder builder = exitingValue.toBuilder();

                    builder.setSequenceNumber(_ssContext._currentSequenceNum);
                    builder.setState(_ssContext._state);
                    builder.setLastUpdated(_ssContext._lastUpdated);
                    builder.setTimeInState(timeInState);
                    builder.setNotificationsRequested(_ssContext._notificationsRequested);

                    // A null token or key clears the entry, so reading it back yields null again.
                    if (_ssContext._lastNotifiedToken == null) {
                        builder.clearLastNotifiedTokenEntry();
                    } else {
                        builder.setLastNotifiedTokenEntry(_ssContext._lastNotifiedToken.serializeToByteString());
                    }

                    if (_ssContext._lastNotifiedKey == null) {
                        builder.clearLastNotifiedKeyEntry();
                    } else {
                        builder.setLastNotifiedKeyEntry(_ssContext._lastNotifiedKey.serializeToByteString());
                    }

                    builder.setSize(_ssContext._size);

                    return builder.build();
                }
            }, null);

            // Advanced only after a successful write. After a failure the next check tries again.
            _sequenceNumProjected = _ssContext._currentSequenceNum + SEQUENCE_NUMBER_THRESHOLD;
            _ssContext._timeInState = timeInState;
            _lastUpdateTimestamp = currentTimestamp;
        } catch (IOException | ObjectControllerException e) {
            throw new StateException(String.format("Could not update SS record for %s", _ssId), e);
        }

    }

    public long getSequenceNum() {
        return _sequenceNum;
    }

    public String getSSId() {
        return _ssId;
    }
}
