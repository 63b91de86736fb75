/*
 * Partition state for a partition that is up: entry and each run refresh availability, record
 * statistics, send requested notifications and check the sequence number through the record
 * holder. A suspect event moves the partition to PARTITION_TRANSIENT_DOWN, while down and removed
 * events both go straight to PARTITION_PERMANENT_DOWN; a repeated up event stays here and only
 * records its sequence number. Every transition goes through the context, which sends
 * notifications as part of the change. Moving to PARTITION_REMOVED is allowed only through
 * changeState while the base class reports the partition missing.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states;

import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.bnstatemachine.BlockBinsHandler;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateContext;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.statistics.PDStateStatistics;

public class PDStateUp extends AbstractPDAvailableState {

    private final PDStateStatistics _pdStateStatistics;

    public PDStateUp(PDStateContext context, BlockBinsHandler blockBinsHandler, PDStateStatistics pdStateStatistics,
                     long missingTimeout) {
        // PARTITION_TRANSIENT_DOWN is handed to the base class with missingTimeout, matching the
        // target of handleSuspect.
        super(context, SSTableRecord.PartitionState.PARTITION_UP, missingTimeout,
                SSTableRecord.PartitionState.PARTITION_TRANSIENT_DOWN);
        _pdStateStatistics = pdStateStatistics;
    }

    @Override
    public void enterState() throws StateException {
        handleAvailable();

        _pdStateStatistics.changeState(SSTableRecord.PartitionState.PARTITION_UP);
        _pdStateStatistics.timeInState.start();
    }

    @Override
    public boolean runState()  throws StateException {
        // Send requested notifications; drop the notifier if sending fails
        if( _context.areNotificationsRequested() && !_context.sendNotifications(_context.getNotifiedThread(), true))  {
            _context.removeNotifier();
        }
        _context.getPDRecordHolder().checkSequenceNumber();

        return true;
    }

    @Override
    public boolean exitState() throws StateException {
        _pdStateStatistics.timeInState.stop();
        // Leaving up lowers the up-partition count; the count for the next state is not touched
        // here.
        _pdStateStatistics.ssStatistics.numberUPartition.decrement();
        return true;
    }

    @Override
    public void handlePartition(long sequenceNumber, PartitionInfo pdInfo) throws StateException {
        super.handlePartition(sequenceNumber, pdInfo);
    }

    @Override
    public void handleUp(long sequenceNumber) throws StateException {
        // An up event while already up makes no transition; it refreshes availability and stores
        // the sequence number with the record holder.
        handleAvailable();
        _context.getPDRecordHolder().updateSequenceNumber(sequenceNumber);
    }

    @Override
    public void handleSuspect(long sequenceNumber) throws StateException {
        _context.changeStateWithNotifications(SSTableRecord.PartitionState.PARTITION_TRANSIENT_DOWN, sequenceNumber);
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
            // No event carries a sequence number on this path, so the record holder's current one
            // is reused for the transition.
            _context.changeStateWithNotifications(SSTableRecord.PartitionState.PARTITION_REMOVED,
                    _context.getPDRecordHolder().getSequenceNum() );
            return true;
        }

        _context.getLogger().info(_context.getLogFormatter().fmt("Cannot change partition state from %s to %s, is missing %s",
                getPartitionState(), state, isMissing()));
        return false;
    }

}
