/*
 * Default partition state: handlePartition dispatches on the reported partition state to one hook
 * per state. Every hook, plus enterState, interrupt and handleMissing, does nothing unless a
 * subclass overrides it, runState returns true, and changeState refuses by returning false. A
 * subclass therefore overrides only the events it reacts to.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states;

import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDState;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateContext;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.PartitionState;

public abstract class BasicPDState implements PDState {

    /**
     * May be null, as the initial state passes null; getPartitionState is final so subclasses
     * cannot report a different value.
     */
    private final PartitionState _partitionState;

    protected final PDStateContext _context;

    protected BasicPDState( PDStateContext context, PartitionState partitionState) {
        this._partitionState = partitionState;
        this._context = context;
    }

    @Override
    public void handlePartition( long sequenceNumber, PartitionInfo pdInfo) throws StateException {
        // Reported states other than DOWN, REMOVED, SUSPECT and UP reach the default branch and
        // are ignored.
        switch ( pdInfo.STATE) {
        case DOWN:
            handleDown( sequenceNumber);
            break;
        case REMOVED:
            handleRemoved( sequenceNumber);
            break;
        case SUSPECT:
            handleSuspect( sequenceNumber);
            break;
        case UP:
            handleUp( sequenceNumber);
            break;
        default:
            break;
        }
    }

    @Override
    public void handleMissing( long sequenceNumber) throws StateException {
    }

    @Override
    public boolean isMissing() {
        return false;
    }

    public void handleUp( long sequenceNumber) throws StateException {
    }

    public void handleSuspect( long sequenceNumber) throws StateException {
    }

    public void handleDown( long sequenceNumber) throws StateException {
    }

    public void handleRemoved( long sequenceNumber) throws StateException {
    }

    @Override
    public void enterState() throws StateException {
    }

    @Override
    public boolean runState() throws StateException {
        return true;
    }

    @Override
    public void interrupt( String reason) {
    }

    @Override
    public final PartitionState getPartitionState() {
        return this._partitionState;
    }

    @Override
    public boolean changeState( PartitionState state) throws StateException {
        // Do nothing by default
        return false;
    }
}
