package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.states;

import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateMachinesHolder;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateContext;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;

import java.util.Map;

/**
 * Transient down pending state.
 */
public class SSStateTransientDownPending extends BasicSSState {

    /**
     * Maximum time SS can be in transient down pending state.
     */
    private final long _transientDownTimeout;

    /**
     * PD statemachine holder.
     */
    private final PDStateMachinesHolder _pdStateMachinesHolder;

    /**
     * ss statistics
     */
    private final SSStatistics _ssStatistics;

    /**
     * Constructor.
     * @param context the context.
     * @param transientDownTimeout maximum time SS can be in transient down pending state.
     * @param pdStateMachinesHolder the pdStateMachineHolder.
     * @param ssStatistics statistics information about the ss
     */
    public SSStateTransientDownPending(final SSStateContext context, final long transientDownTimeout,
            final PDStateMachinesHolder pdStateMachinesHolder, final SSStatistics ssStatistics) {
        super(context);
        _transientDownTimeout = transientDownTimeout;
        _pdStateMachinesHolder = pdStateMachinesHolder;
        _ssStatistics = ssStatistics;
    }

    @Override
    public void enterState() throws StateException {
        _ssStatistics.changeState(SSTableRecord.SsState.SS_TRANSIENT_DOWN_PENDING);
        _ssStatistics.timeInState.start();
    }

    @Override
    public boolean runState() throws StateException {
        _context.getSSRecordHolder().checkSequenceNumber();
        // PD machines keep stepping while transient down, as in Init and Up. The permanent states
        // do not step them.
        _pdStateMachinesHolder.doStep();
        return true;
    }

    @Override
    public boolean exitState() throws StateException {
        _ssStatistics.timeInState.stop();
        return true;
    }

    @Override
    public void handleSSUp(final long sequenceNumber, final Map<String, PartitionInfo> partitions) throws StateException {
        // Change the state first, then pass the configuration to the PD state machines.
        _context.changeStateNoNotifications(SSTableRecord.SsState.SS_UP, sequenceNumber);
        // Unlike Init, the state goes up without waiting for the PD machines to report
        // initialized.
        _pdStateMachinesHolder.handleConfiguration(sequenceNumber, partitions);

    }

    @Override
    public void handleSSDown(final long sequenceNumber) throws StateException {
        // Check the time in state.
        final long timeInState = _context.getSSRecordHolder().getTimeInState();
        // Strictly greater, as in permanent down pending. This escalates to permanent down
        // pending, whose own timeout leads to permanent down. Notifications are started here,
        // while Up entered this state without them.
        if (timeInState > _transientDownTimeout) {
            _context.changeStateWithNotifications(SSTableRecord.SsState.SS_PERMANENT_DOWN_PENDING, sequenceNumber);
        } else {
            _context.getSSRecordHolder().updateSequenceNumber(sequenceNumber);
        }
    }

    @Override
    public void interrupt(final String reason) {
        // Only the PD machines are interrupted. This state never sends notifications itself.
        _pdStateMachinesHolder.interrupt(reason);
    }
}
