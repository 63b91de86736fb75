package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine;

import com.emc.storageos.data.object.directoryclient.AlertsHandler;
import com.emc.storageos.data.protocol.client_cm_ssm.ClientCmSsmMessages;
import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection.NotifierThreadsHolder;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.StateMachineProperties;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.AbstractStepStateMachine;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.LogFormatter;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.bnstatemachine.BlockBinsHandler;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states.PDStateInit;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states.PDStatePermanentDown;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states.PDStateRemoved;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states.PDStateTransientDown;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states.PDStateUp;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.statistics.PDStateStatistics;

import java.util.HashMap;
import java.util.Map;

/**
 * This state machine is responsible for doing most of the work relating to PD management
 */
public class PDStateMachine extends
        AbstractStepStateMachine<PDContext,PDState> {

    /**
     * Shared by every machine and recognised by identity in getState. Its fields must not be
     * modified, and a copy of it is not treated as initial.
     */
    public final static PDContext INITIAL_CONTEXT = new PDContext();
    private final PDStateContext _pdStateContext;
    private final BlockBinsHandler _blockBinsHandler;
    private PDState _stateInit;
    private Map<SSTableRecord.PartitionState, PDState> _states = new HashMap<>();
    private final NotifierThreadsHolder _notifierThreadsHolder;
    private final PDStateStatistics _pdStateStatistics;

    /**
     * This is the constructor for all usage
     */
    public PDStateMachine(Object globalLock,
                          SSTable ssTable,
                          String ssId, int level, String pdId,
                          StateMachineProperties stateMachineProperties,
                          BlockBinsHandler blockBinsHandler,
                          NotifierThreadsHolder notifierThreadsHolder,
                          PDStateStatistics pdStateStatistics,
                          AlertsHandler alertsHandler) {
        super(globalLock, new LogFormatter(String.format("PDStateMachine[%s-%d-%s]", ssId, level, pdId)));
        init(INITIAL_CONTEXT);
        _blockBinsHandler = blockBinsHandler;
        _notifierThreadsHolder = notifierThreadsHolder;
        _pdStateStatistics = pdStateStatistics;
        // The threshold from properties sets how often the record holder persists the sequence
        // number.
        _pdStateContext = new PDStateContext(this, new PDRecordHolder(ssTable,  ssId, pdId,
                stateMachineProperties.getSequenceNumberThreshold(), _blockBinsHandler, pdStateStatistics), 
                _notifierThreadsHolder, alertsHandler);
        initStates(stateMachineProperties);
    }

    @Override
    public void handlePendingContext() throws StateException {
        synchronized (lock()) { // re-entrant, but taken here to be sure
            super.handlePendingContext();
        }
    }

    /**
     * Forward partition data to the current state
     * @throws StateException
     */
    public void handlePartition(long sequenceNumber, PartitionInfo pdInfo) throws StateException {
        synchronized (lock()) {
            PDState state = getCurrentState();
            // Before a current state exists, partition updates are dropped.
            if (null != state) {
                state.handlePartition(sequenceNumber, pdInfo);
            }
        }
    }

    /**
     * Tell the current state that the partition is missing
     * @param sequenceNumber
     * @throws StateException
     */
    public void handleMissingPartition(long sequenceNumber) throws StateException {
        synchronized (lock()) {
            PDState state = getCurrentState();
            if (null != state) {
                state.handleMissing(sequenceNumber);
            }
        }
    }

    @Override
    public boolean checkPending() {
        synchronized (lock()) {
            return super.checkPending();
        }
    }

    /**
     * Map a context to its state; a non-initial context is also recorded
     * @param context to get the correct state for this context
     */
    @Override
    public PDState getState(PDContext context) throws StateException {
        // Identity check: a separately built empty PDContext takes the else branch. Its null
        // _state finds no map entry, so null is returned.
        if (context == INITIAL_CONTEXT) {
            return _stateInit;
        } else {
            // Mapping a non-initial context writes it to the store. This is where pending state
            // changes are persisted, before the state is looked up.
            _pdStateContext.updateContext(context);
            // A partition state without an entry in _states yields null, and the forwarding
            // methods then do nothing.
            return _states.get(context._state);
        }
    }

    private void initStates(StateMachineProperties stateMachineProperties) {
        // All states share one PDStateContext. The permanent-down and removed states get no
        // BlockBinsHandler.
        _stateInit = new PDStateInit(_pdStateContext, _blockBinsHandler, _pdStateStatistics);
        _states.put(SSTableRecord.PartitionState.PARTITION_UP,
                new PDStateUp(_pdStateContext, _blockBinsHandler, _pdStateStatistics, stateMachineProperties.getPDMissingTimeoutInMillis()));
        _states.put(SSTableRecord.PartitionState.PARTITION_TRANSIENT_DOWN,
                new PDStateTransientDown(_pdStateContext, _blockBinsHandler, _pdStateStatistics, stateMachineProperties.getPDMissingTimeoutInMillis()));
        _states.put(SSTableRecord.PartitionState.PARTITION_PERMANENT_DOWN,
                new PDStatePermanentDown(_pdStateContext, _pdStateStatistics));
        _states.put(SSTableRecord.PartitionState.PARTITION_REMOVED,
                new PDStateRemoved(_pdStateContext, _pdStateStatistics,
                        stateMachineProperties.getDTRecordsCheckPeriodInMillis()));
    }

    /**
     * @return true if currentState is not Init.  Tells us if we've gotten enough info from CM to
     * make a determination of the status of this partition.
     */
    public boolean isInitialized() throws StateException {
        // A null current state does not equal the init state, so it counts as initialized.
        if (_stateInit.equals(getCurrentState())) {
            getLogger().info(getLogFormatter().fmt("Initialization incomplete, still in init state"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return true if partition state is up and the up state is not missing
     */
    public boolean isPartitionUp() {
        // Reads the persisted context state, not the current state object. It takes no lock.
        return _pdStateContext.getPDRecordHolder().getPDContext()._state == SSTableRecord.PartitionState.PARTITION_UP
                && !_states.get(SSTableRecord.PartitionState.PARTITION_UP).isMissing();
    }
    
    // public methods forwarding information or delegating to other objects (blockBinsHandler)

    /**
     * @return HEALTHY/SUSPICIOUS/BAD block state of the block being managed based on partition state only
     */
    public ClientCmSsmMessages.BlockStatus getStatus() {
        SSTableRecord.PartitionState pdState = _pdStateContext.getPDRecordHolder().getPDContext()._state;
        ClientCmSsmMessages.BlockStatus blockStatus = null;

        switch (pdState) {
            case PARTITION_UP: blockStatus = ClientCmSsmMessages.BlockStatus.HEALTHY;
                break;
            case PARTITION_TRANSIENT_DOWN: blockStatus = ClientCmSsmMessages.BlockStatus.SUSPICIOUS;
                break;
            // Falls through: permanent down and removed both map to BAD.
            case PARTITION_PERMANENT_DOWN:

            case PARTITION_REMOVED: blockStatus = ClientCmSsmMessages.BlockStatus.BAD;
                break;
            // Any other state is logged and returns null.
            default: {
                getLogger().error(getLogFormatter().fmt("Unexpected state %s", pdState));
            }
        }
        return blockStatus;
    }

    /**
     * A block bin is considered up when its partition is up
     * @param blockBinId - the child block
     * @return true if the partition is up. This doesn't recognize specific block bin states.
     */
    public boolean isBlockBinUp(String blockBinId) {
        // blockBinId is ignored; every block bin reports its partition's status.
        return isPartitionUp();
    }

    /**
     * Someone is letting us know about this BN device.
     * @param blockBinId id of a bn-chunk to put on the managed list
     */
    public void startManagingBlockBin(String blockBinId) {
        _blockBinsHandler.addBlockBinsToManagedList(blockBinId);
    }

    /**
     * Changes the state of this PD, basically overriding what's there.  Mostly for emergencies
     * @param state - new state wired in
     * @return null if no current state, the state you set if it changed, otherwise the current partition state
     * @throws StateException - if exceptions are raised by the state call
     */
    public SSTableRecord.PartitionState setPartitionState(SSTableRecord.PartitionState state)throws StateException {
        synchronized (lock()) {
            PDState currentState = getCurrentState();
            // null distinguishes "no state yet" from any partition state.
            if (null == currentState) return null;
            // When nothing changed, the current partition state is returned, which may differ from
            // the one requested.
            if (currentState.changeState(state)) {
                return state;
            } else {
                return currentState.getPartitionState();
            }
        }
    }

}
