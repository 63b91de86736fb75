/*
 * Partition state for a transient-down partition: entry and each run refresh availability, record
 * statistics, send requested notifications and check the sequence number through the record
 * holder. An up event returns to PARTITION_UP, down and removed events both go to
 * PARTITION_PERMANENT_DOWN, and a repeated suspect event stays here. Every transition goes through
 * the context; PARTITION_REMOVED is reachable only through changeState, and only while the base
 * class reports the partition missing.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states;

import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.bnstatemachine.BlockBinsHandler;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateContext;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.statistics.PDStateStatistics;

public class PDStateTransientDown extends AbstractPDAvailableState {

    private final PDStateStatistics _pdStateStatistics;

    public PDStateTransientDown(PDStateContext context, BlockBinsHandler blockBinsHandler, PDStateStatistics pdStateStatistics,
                                long missingTimeout) {
        // Passes PARTITION_PERMANENT_DOWN together with missingTimeout to the base class, where
        // PDStateUp passes PARTITION_TRANSIENT_DOWN instead.
        super(context, SSTableRecord.PartitionState.PARTITION_TRANSIENT_DOWN, missingTimeout,
                SSTableRecord.PartitionState.PARTITION_PERMANENT_DOWN);
        _pdStateStatistics = pdStateStatistics;
    }

    @Override
    public void enterState() throws StateException {
        handleAvailable();

        // Statistics are switched and the timer started only after handleAvailable returns, so an
        // exception there leaves the timer stopped.
        _pdStateStatistics.changeState(SSTableRecord.PartitionState.PARTITION_TRANSIENT_DOWN);
        _pdStateStatistics.timeInState.start();
    }

    @Override
    public boolean runState()  throws StateException {
        // Send requested notifications; drop the notifier if sending fails
        if( _context.areNotificationsRequested() && !_context.sendNotifications(_context.getNotifiedThread(), false))  {
            _context.removeNotifier();
        }
        _context.getPDRecordHolder().checkSequenceNumber();

        return true;
    }

    @Override
    public boolean exitState() throws StateException {
        _pdStateStatistics.timeInState.stop();
        // Leaving this state lowers the suspect-partition count, not the up-partition count that
        // PDStateUp lowers.
        _pdStateStatistics.ssStatistics.numberSUSPECTPartition.decrement();
        return true;
    }

    @Override
    public void handlePartition(long sequenceNumber, PartitionInfo pdInfo) throws StateException {
        super.handlePartition(sequenceNumber, pdInfo);
    }

    @Override
    public void handleUp(long sequenceNumber) throws StateException {
        _context.changeStateWithNotifications(SSTableRecord.PartitionState.PARTITION_UP, sequenceNumber);
    }

    @Override
    public void handleSuspect(long sequenceNumber) throws StateException {
        // A repeated suspect event causes no transition; it only refreshes availability and stores
        // the event's sequence number.
        handleAvailable();
        _context.getPDRecordHolder().updateSequenceNumber(sequenceNumber);
    }

    @Override
    public void handleDown(long sequenceNumber) throws StateException {
        _context.changeStateWithNotifications(SSTableRecord.PartitionState.PARTITION_PERMANENT_DOWN, sequenceNumber);
    }

    @Override
    public void handleRemoved(long sequenceNumber) throws StateException {
        _context.changeStateWithNotifications(SSTableRecord.PartitionState.PARTITION_PERMANENT_DOWN, sequenceNumber);
    }

    @Override
    public void interrupt(String reason) {
        _context.removeNotifier();
    }

    @Override
    public boolean changeState(SSTableRecord.PartitionState state) throws StateException {
        if( state == SSTableRecord.PartitionState.PARTITION_REMOVED && isMissing() ) {
            // No event supplies a sequence number on this path, so the record holder's current one
            // is reused.
            _context.changeStateWithNotifications(SSTableRecord.PartitionState.PARTITION_REMOVED,
                    _context.getPDRecordHolder().getSequenceNum() );
            return true;
        }

        _context.getLogger().info(_context.getLogFormatter().fmt("Cannot change partition state from %s to %s, is missing %s",
                getPartitionState(), state, isMissing()));
        return false;
    }
}
