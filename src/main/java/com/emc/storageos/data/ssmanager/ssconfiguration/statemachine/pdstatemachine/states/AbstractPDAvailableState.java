/*
 * Base for partition states that track how long a partition has been absent from incoming
 * configuration. The first handleMissing call records a timestamp and sets a flag. Later calls
 * either only advance the record's sequence number or, once the configured timeout has elapsed,
 * move the context to a fallback state with notifications. Subclasses clear the flag through
 * handleAvailable when the partition is reported again, so isMissing reflects only the current
 * absence.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states;

import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateContext;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.PartitionState;

public abstract class AbstractPDAvailableState extends BasicPDState {

    private final long _missingTimeout;
    private final PartitionState _missingState;
    /**
     * Wall-clock time in ms of the first missing report in the current absence; meaningful only
     * while _isPDMissing is true.
     */
    private long _pdMissingTimestamp;
    private boolean _isPDMissing;

    /**
     * Constructor
     * 
     * @param context partition state machine context
     * @param state partition state
     */
    protected AbstractPDAvailableState( PDStateContext context, PartitionState state) {
        super( context, state);
        // With no fallback state the timeout is never consulted, because handleMissing checks
        // _missingState before comparing elapsed time.
        _missingTimeout = Long.MAX_VALUE;
        _missingState = null;
    }

    /**
     * Constructor
     * 
     * @param context partition state machine context
     * @param state partition state
     * @param missingTimeout time to wait for state machine to return from missing state
     * @param missingState state to change to once the missing timeout expires
     */
    protected AbstractPDAvailableState( PDStateContext context, PartitionState state, long missingTimeout,
                                        PartitionState missingState) {
        super( context, state);
        _missingTimeout = missingTimeout;
        _missingState = missingState;
    }

    protected void handleAvailable() {
        _isPDMissing = false;
    }

    @Override
    public boolean isMissing() {
        return _isPDMissing;
    }

    @Override
    public void handleMissing( long sequenceNumber) throws StateException {
        if ( !_isPDMissing) {
            _context.getLogger().info( _context.getLogFormatter().fmt( "Detected missing partition"));
            _pdMissingTimestamp = System.currentTimeMillis();
            _isPDMissing = true;
        } else if ( _missingState != null) {
            // Example: missing first seen at 1000 ms and timeout 5000 ms; at 4000 ms the elapsed
            // 3000 is below the timeout so the state is kept, at 7000 ms the elapsed 6000 reaches
            // it and the state changes.
            long missingTime = System.currentTimeMillis() - _pdMissingTimestamp;
            if ( missingTime < _missingTimeout) {
                _context.getLogger().info( _context.getLogFormatter().fmt( "Partition is missing, time in state %s ms",
                                                                          missingTime));
                _context.getPDRecordHolder().updateSequenceNumber( sequenceNumber);
            } else {
                _context.getLogger().info( _context.getLogFormatter().fmt( "Missing partition timeout %s ms is expired, time in state %s ms",
                                                                          _missingTimeout, missingTime));
                _context.changeStateWithNotifications( _missingState, sequenceNumber);
            }
        } else {
            _context.getPDRecordHolder().updateSequenceNumber( sequenceNumber);
        }
    }

}
