/*
 * Partition state for a partition reported permanently down. UP and SUSPECT reports leave it with
 * notifications, while DOWN and REMOVED reports keep it here, clear the missing flag and advance
 * the sequence number. Absence from configuration is tracked by the inherited missing logic with
 * no timeout fallback. changeState to PARTITION_REMOVED is allowed only while the partition is
 * missing. Leaving the state stops its timer and decrements the DOWN partition counter.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states;

import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateContext;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.PartitionState;
import com.emc.storageos.data.ssmanager.statistics.PDStateStatistics;

public class PDStatePermanentDown extends AbstractPDAvailableState {

    private final PDStateStatistics _pdStateStatistics;

    /**
     * Constructor
     * 
     * @param context partition state machine context
     * @param pdStateStatistics partition state machine statistics
     */
    public PDStatePermanentDown( PDStateContext context, PDStateStatistics pdStateStatistics) {
        // Uses the constructor without a missing timeout, so handleMissing here only flags absence
        // and updates the sequence number.
        super( context, PartitionState.PARTITION_PERMANENT_DOWN);
        _pdStateStatistics = pdStateStatistics;
    }

    @Override
    public void enterState() throws StateException {
        handleAvailable();
        _pdStateStatistics.changeState( PartitionState.PARTITION_PERMANENT_DOWN);
        _pdStateStatistics.timeInState.start();
    }

    @Override
    public boolean runState() throws StateException {
        // This is not a transient state, once notification are done, return
        if ( _context.areNotificationsRequested() && !_context.sendNotifications( _context.getNotifiedThread(), false)) {
            _context.removeNotifier();
        }
        _context.getPDRecordHolder().checkSequenceNumber();
        return true;
    }

    @Override
    public boolean exitState() throws StateException {
        _pdStateStatistics.timeInState.stop();
        _pdStateStatistics.ssStatistics.numberDOWNPartition.decrement();
        return true;
    }

    @Override
    public void handleUp( long sequenceNumber) throws StateException {
        _context.changeStateWithNotifications( PartitionState.PARTITION_UP, sequenceNumber);
    }

    @Override
    public void handleSuspect( long sequenceNumber) throws StateException {
        _context.changeStateWithNotifications( PartitionState.PARTITION_TRANSIENT_DOWN, sequenceNumber);
    }

    @Override
    public void handleDown( long sequenceNumber) throws StateException {
        // Stay in Down state
        handleAvailable();
        _context.getPDRecordHolder().updateSequenceNumber( sequenceNumber);
    }

    @Override
    public void handleRemoved( long sequenceNumber) throws StateException {
        // Stay in Down state
        handleAvailable();
        _context.getPDRecordHolder().updateSequenceNumber( sequenceNumber);
    }

    @Override
    public void interrupt( String reason) {
        _context.removeNotifier();
    }

    @Override
    public boolean changeState( PartitionState state) throws StateException {
        // Example: a partition absent from configuration (isMissing true) can be moved to
        // PARTITION_REMOVED using the record's current sequence number; any other target, or a
        // partition still present, is logged and refused.
        if ( state == PartitionState.PARTITION_REMOVED && isMissing()) {
            _context.changeStateWithNotifications( PartitionState.PARTITION_REMOVED,
                                                   _context.getPDRecordHolder().getSequenceNum());
            return true;
        }
        _context.getLogger().info( _context.getLogFormatter().fmt( "Cannot change partition state from %s to %s, is missing %s",
                                                                  getPartitionState(), state, isMissing()));
        return false;
    }
}
