package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.states;

import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateMachinesHolder;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSContext;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateContext;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;

import java.util.Map;

/**
 * Init state.
 */
public class SSStateInit extends BasicSSState {

    /**
     * The PD state machines holder.
     */
    private final PDStateMachinesHolder _pdStateMachinesHolder;

    /**
     * ss statistics
     */
    private final SSStatistics _ssStatistics;

    /**
     * First time initialization.
     * NOTE: If false, the state was resumed in a state other than initializing.
     */
    private boolean _firstTimeInit;

    /**
     * Constructor.
     * @param context the context.
     * @param pdStateMachinesHolder the pdStateMachinesHolder.
     * @param ssStatistics statistics information about the ss
     */
    public SSStateInit(final SSStateContext context, final PDStateMachinesHolder pdStateMachinesHolder, final SSStatistics ssStatistics) {
        super(context);
        _pdStateMachinesHolder = pdStateMachinesHolder;
        _ssStatistics = ssStatistics;
    }

    @Override
    public void enterState() throws StateException {
        // The record holder is initialized before its stored context is read.
        _context.getSSRecordHolder().init();
        // This is a copy of the stored context. Its _state is null only when the SS has never been
        // registered.
        final SSContext ssContext = new SSContext(_context.getSSRecordHolder().getSSContext());
        if (ssContext._state != null) {
            // The state was resumed from the record.
            if (ssContext._state == SSTableRecord.SsState.SS_INITIALIZING) {
                // normal case.
                _ssStatistics.changeState(SSTableRecord.SsState.SS_INITIALIZING);
                _ssStatistics.timeInState.start();
                _context.getLogger().info(_context.getLogFormatter().fmt("Resumed in initalizing state"));

            } else {
                // Resumed in a later state: jump straight there. With _firstTimeInit false,
                // exitState starts the pinger instead of stopping the init timer, and the pinger
                // is not started here.
                _context.changeStateInitial(ssContext._state);
                _ssStatistics.changeState(ssContext._state);
                _firstTimeInit = false;
                return;
            }
        } else {
            // First time registration
            ssContext._state = SSTableRecord.SsState.SS_INITIALIZING;
            _context.updateContext(ssContext);
            _ssStatistics.changeState(SSTableRecord.SsState.SS_INITIALIZING);
            // The time-in-state timer is started on first registration and when resuming in
            // initializing.
            _ssStatistics.timeInState.start();
        }
        _firstTimeInit = true;
        // The pinger starts here only when the machine stays in init.
        _context.startPinger("SSStateInit enter");
    }

    @Override
    public boolean runState() throws StateException {
        _context.getSSRecordHolder().checkSequenceNumber();
        _pdStateMachinesHolder.doStep();
        return true;
    }

    @Override
    public boolean exitState() throws StateException {
        if (_firstTimeInit) {
            _ssStatistics.timeInState.stop();
        } else {
            _context.startPinger("SSStateInit exit");
        }
        // False only when init was passed through on resume.
        return _firstTimeInit;
    }

    @Override
    public void handleSSUp(final long sequenceNumber, final Map<String, PartitionInfo> partitions) throws StateException {
        // Send the configuration to PD statemachines holder.
        _pdStateMachinesHolder.handleConfiguration(sequenceNumber, partitions);
        // Up is entered only after every PD machine reports initialized. Until then each up event
        // just feeds the PD holder and the state stays init.
        if (_pdStateMachinesHolder.isInitialized()) {
            _context.getLogger().info(_context.getLogFormatter().fmt("Partitions are initialized, moving into Up state"));
            // Partition statemachines are initialized, we can move on.
            _context.changeStateNoNotifications(SSTableRecord.SsState.SS_UP, sequenceNumber);
        }
    }

    @Override
    public void handleSSDown(final long sequenceNumber) throws StateException {
        // In this state, not allowed to go to down state.
        _context.getSSRecordHolder().updateSequenceNumber(sequenceNumber);
    }
}
