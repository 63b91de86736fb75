/*
 * Mutable in-memory copy of an SS record's fields, with public fields and no logic beyond
 * construction. SSRecordHolder builds one from the stored SSInfoValue during init, keeps it as its
 * cached context, updates its fields as notifications progress, and writes every field back
 * through a conditional put. A context can also be copied or replaced wholesale through
 * updateContext.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine;

import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

import java.io.IOException;

/**
 * This class is used to represent the SS record which is persistent in DB
 */
public class SSContext {
    public SSTableRecord.SsState _state;

    public long _currentSequenceNum;
    public long _lastUpdated;
    public IndexKey _lastNotifiedToken;
    public SSTableKey _lastNotifiedKey;
    public boolean _notificationsRequested;
    public long _timeInState;
    public long _size;

    public SSContext() {
    }

    /**
     * The copy is shallow: only the references are copied, so the token and key objects themselves
     * are shared with the source.
     */
    public SSContext(SSContext other) {
        _state = other._state;
        _currentSequenceNum = other._currentSequenceNum;
        _lastUpdated = other._lastUpdated;
        _lastNotifiedToken = other._lastNotifiedToken;
        _lastNotifiedKey = other._lastNotifiedKey;
        _notificationsRequested = other._notificationsRequested;
        _timeInState = other._timeInState;
        _size = other._size;
    }

    public SSContext(SSTableRecord.SSInfoValue record) throws StateException {
        _state = record.getState();

        _currentSequenceNum = record.getSequenceNumber();
        _lastUpdated = record.getLastUpdated();

        // Optional fields are stored as serialized schema keys; an absent entry becomes null,
        // which updateRecord turns back into a cleared entry.
        if (record.hasLastNotifiedTokenEntry()) {
            try {
                _lastNotifiedToken = SSTableKey.createSSTableKey(
                        SchemaKeyRecords.SchemaKey.parseFrom(record.getLastNotifiedTokenEntry()));
            } catch (IOException e) {
                // A malformed entry fails the whole construction instead of leaving the token
                // null.
                throw new StateException("Could not parse the LastNotifiedEntry field", e);
            }
        } else {
            _lastNotifiedToken = null;
        }

        if (record.hasLastNotifiedKeyEntry()) {
            try {
                _lastNotifiedKey = SSTableKey.createSSTableKey(
                        SchemaKeyRecords.SchemaKey.parseFrom(record.getLastNotifiedKeyEntry()));
            } catch (IOException e) {
                throw new StateException("Could not parse the LastNotifiedChunkEntry field", e);
            }
        } else {
            _lastNotifiedKey = null;
        }

        _notificationsRequested = record.getNotificationsRequested();

        // Records without these optional fields load as zero.
        _timeInState = record.hasTimeInState() ? record.getTimeInState() : 0;
        _size = record.hasSize() ? record.getSize() : 0;
    }
}
