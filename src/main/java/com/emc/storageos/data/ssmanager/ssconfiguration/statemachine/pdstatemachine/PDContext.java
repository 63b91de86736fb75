/*
 * Holds the persisted per-partition data (state, sequence number, last-update time, notification
 * token, key and request flag) and converts it to and from a PartitionInfoValue protobuf. A
 * context is made empty, copied from another context, or parsed from a stored record, and
 * toPartitionInfoValue writes it back in the form the parsing constructor reads.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine;

import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

import java.io.IOException;

/**
 * Persistent data for a PDStateMachine
 */
public class PDContext {
    public SSTableRecord.PartitionState _state;
    public long _currentSequenceNum;
    public long _lastUpdated;
    public IndexKey _lastNotifiedToken;
    public boolean _notificationsRequested;
    public SSTableKey _lastNotifiedKey;

    /**
     * Constructor - do not call directly, use PDStateMachine.INITIAL_CONTEXT
     */
    public PDContext() {
    }

    /**
     * Copy constructor
     * @param other an instance of PDContext to copy
     */
    public PDContext(PDContext other) {
        // A shallow copy: the token and key objects are shared with the source, so callers change
        // the copy by reassigning fields, not by mutating those objects.
        _state = other._state;
        _currentSequenceNum = other._currentSequenceNum;
        _lastUpdated = other._lastUpdated;
        _lastNotifiedToken = other._lastNotifiedToken;
        _notificationsRequested = other._notificationsRequested;
        _lastNotifiedKey = other._lastNotifiedKey;
    }

    /**
     * Construct actual context from the given serialized value
     * @param sourceValue serialization of this context
     */
    public PDContext(SSTableRecord.PartitionInfoValue sourceValue) throws StateException {
        _state = sourceValue.getState();
        _currentSequenceNum = sourceValue.getSequenceNumber();
        _lastUpdated = sourceValue.getLastUpdated();
        // An absent entry yields null. A present but unparsable entry fails the whole construction
        // with a StateException rather than leaving a partly filled context.
        if (sourceValue.hasLastNotifiedTokenEntry()) {
            try {
                // The token uses the same SchemaKey byte encoding as the key entry, so it is
                // rebuilt as an SSTableKey even though the field is typed IndexKey.
                _lastNotifiedToken = SSTableKey.createSSTableKey(SchemaKeyRecords.SchemaKey.parseFrom(sourceValue.getLastNotifiedTokenEntry()));
            } catch (IOException e) {
                throw new StateException("Could not parse the LastNotifiedEntry field", e);
            }
        } else {
            _lastNotifiedToken = null;
        }
        if (sourceValue.hasLastNotifiedKeyEntry()) {
            try {
                _lastNotifiedKey = SSTableKey.createSSTableKey(SchemaKeyRecords.SchemaKey.parseFrom(sourceValue.getLastNotifiedKeyEntry()));
            } catch (IOException e) {
                throw new StateException("Could not parse the LastNotifiedChunkEntry field", e);
            }
        } else {
            _lastNotifiedKey = null;
        }
        _notificationsRequested = sourceValue.getNotificationsRequested();
    }

    /**
     * Serialize this context
     * @return protobuf representation of this context
     */
    public SSTableRecord.PartitionInfoValue toPartitionInfoValue() {
        SSTableRecord.PartitionInfoValue.Builder builder = SSTableRecord.PartitionInfoValue.newBuilder();
        builder.setSequenceNumber(_currentSequenceNum);
        builder.setState(_state);
        builder.setLastUpdated(_lastUpdated);
        // A null key or token is cleared instead of set, so the has-entry checks in the parsing
        // constructor see it as absent and restore null. Round-tripping a context therefore keeps
        // nulls as nulls.
        if (_lastNotifiedKey == null) {
            builder.clearLastNotifiedKeyEntry();
        } else {
            builder.setLastNotifiedKeyEntry(_lastNotifiedKey.serializeToByteString());
        }
        if (_lastNotifiedToken == null) {
            builder.clearLastNotifiedTokenEntry();
        } else {
            builder.setLastNotifiedTokenEntry(_lastNotifiedToken.serializeToByteString());
        }
        builder.setNotificationsRequested(_notificationsRequested);
        return builder.build();
    }
}
