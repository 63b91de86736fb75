/*
 * Initial partition state, which loads the persisted partition record and decides where the
 * machine starts. If the record holds a stored state, enterState hands off to it directly and
 * starts partition statistics. If not, the state waits for the first configuration report, whose
 * UP, SUSPECT or DOWN value picks PARTITION_UP, PARTITION_TRANSIENT_DOWN or
 * PARTITION_PERMANENT_DOWN without notifications. Missing or REMOVED reports are rejected with
 * IllegalStateException.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states;

import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.bnstatemachine.BlockBinsHandler;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateContext;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.PartitionState;
import com.emc.storageos.data.ssmanager.statistics.PDStateStatistics;

public class PDStateInit extends BasicPDState {

    private final PDStateStatistics _pdStateStatistics;

    private boolean _firstTimeInit;

    public PDStateInit( PDStateContext context, BlockBinsHandler blockBinsHandler, PDStateStatistics pdStateStatistics) {
        super( context, null);
        _pdStateStatistics = pdStateStatistics;
    }

    @Override
    public void enterState() throws StateException {
        _context.getPDRecordHolder().init();
        PartitionState state = _context.getPDRecordHolder().getPDContext()._state;
        // A null stored state means no earlier state exists for this partition; this flag decides
        // both which statistics are started here and what exitState returns.
        _firstTimeInit = (state == null);
        if ( _firstTimeInit) {
            _pdStateStatistics.changeState( null);
            _pdStateStatistics.timeInState.start();
        } else {
            _context.getPDRecordHolder().startPartitionStats();
            _context.changeStateInitial( state);
            _pdStateStatistics.changeState( state);
        }
    }

    @Override
    public boolean exitState() throws StateException {
        if ( _firstTimeInit) {
            _pdStateStatistics.timeInState.stop();
        }
        // Timing is stopped only when enterState started it, keeping the start and stop calls
        // paired.
        return _firstTimeInit;
    }

    @Override
    public void handlePartition( long sequenceNumber, PartitionInfo pdInfo) throws StateException {
        // The superclass dispatch runs first, so the state change is requested before the new
        // partition record is processed and its statistics started.
        super.handlePartition( sequenceNumber, pdInfo);
        _context.getPDRecordHolder().processNewPartition( pdInfo);
        _context.getPDRecordHolder().startPartitionStats();
    }

    @Override
    public void handleUp( long sequenceNumber) throws StateException {
        _context.changeStateNoNotifications( PartitionState.PARTITION_UP, sequenceNumber);
    }

    @Override
    public void handleSuspect( long sequenceNumber) throws StateException {
        _context.changeStateNoNotifications( PartitionState.PARTITION_TRANSIENT_DOWN, sequenceNumber);
    }

    @Override
    public void handleDown( long sequenceNumber) throws StateException {
        _context.changeStateNoNotifications( PartitionState.PARTITION_PERMANENT_DOWN, sequenceNumber);
    }

    @Override
    public void handleMissing( long sequenceNumber) {
        throw new IllegalStateException( "Partition cannot be missing in Initial state");
    }

    @Override
    public void handleRemoved( long sequenceNumber) {
        throw new IllegalStateException( "Partition cannot be removed in Initial state");
    }
}
