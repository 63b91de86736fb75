/*
 * Runs one state machine per SS id and level on an executor thread, moving the SS record through
 * initializing, up, transient down pending, permanent down pending and permanent down. It also
 * owns the holders for the per-partition state machines and the notifier threads, which share its
 * lock. Configuration tracker events and notifier completions arrive on other threads. They act on
 * the current state under the lock and wake the run loop with notifyLock. The run loop rebuilds
 * the states, applies pending contexts, takes one step and waits for more work; a failure is kept
 * in _throwable, retried after a delay and passed to handleExit when the loop ends.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine;

import com.emc.storageos.data.object.directoryclient.AlertsHandler;
import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.protocol.client_cm_ssm.ClientCmSsmMessages.BlockStatus;
import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.GlobalContext;
import com.emc.storageos.data.ssmanager.ssconfiguration.SSConfigurationTracker;
import com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection.NotifierThread;
import com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection.NotifierThreadsHolder;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.StateMachineProperties;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.AbstractStepStateMachine;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.LogFormatter;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateChecker;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateMachinesHolder;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.states.SSStateInit;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.states.SSStatePermanentDown;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.states.SSStatePermanentDownPending;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.states.SSStateTransientDownPending;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.states.SSStateUp;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.PartitionState;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.SsState;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * State machine provider for a particular {@link com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord}
 */
@SuppressWarnings("ClassWithTooManyFields")
public abstract class SSStateMachine
        extends AbstractStepStateMachine<SSContext, SSState>
        implements SSConfigurationTracker.EventsHandler, Runnable {

    /**
     * Sentinel matched by identity in getState, so only this exact instance maps to the init
     * state.
     */
    public static final SSContext INITIAL_CONTEXT = new SSContext();

    private final SSTable _ssTable;
    private final String _ssId;
    private final int _level;
    private final SSConfigurationTracker _ssConfigurationTracker;
    private final PDStateMachinesHolder _pdStateMachinesHolder;
    private final GlobalContext _globalContext;
    private final StateMachineProperties _stateMachineProperties;
    private final StateChecker _stateChecker;
    private final NotifierThread.EventsHandler _notifierEventsHandler;

    private SSState _stateInit;
    private Map<SSTableRecord.SsState, SSState> _states;
    private SSStateContext _ssStateContext;
    private Future<?> _stateMachineThreadFuture;
    /**
     * Set by stop from another thread and read by the run loop on each iteration.
     */
    private volatile boolean _stopped;
    /**
     * Set by event handlers and by run-loop failures. It is rethrown by the run loop, reported by
     * waitForInitializationComplete and reset on each restart.
     */
    private volatile Throwable _throwable;

    private final NotifierThreadsHolder _notifierThreadsHolder;

    // This flag must be read within the lock
    private volatile boolean _notifierThreadFinished;
    private final SSStatistics _ssStatistics;
    private final long _stateMachineRetryTimeout;

    // For raising an alert if state changes
    private final AlertsHandler _alertsHandler;

    /**
     * State objects and the state context are not built here; they are created in initStateMachine
     * on the state machine thread, so _stateInit and _ssStateContext stay null until that thread
     * runs.
     */
    @SuppressWarnings("OverlyLongMethod")
    public SSStateMachine(Object lock, SSTable ssTable, String ssId, int level, SSConfigurationTracker ssConfigurationTracker,
                          StateMachineProperties stateMachineProperties, CmClient cmClient,
                          GlobalContext globalContext,
                          SSStatistics ssStatistics,
                          AlertsHandler alertsHandler) {
        super(lock, new LogFormatter(String.format("SSStateMachine[%s-%d]", ssId, level)));
        _ssTable = ssTable;
        _ssId = ssId;
        _level = level;
        _ssConfigurationTracker = ssConfigurationTracker;
        _globalContext = globalContext;
        _stateMachineProperties = stateMachineProperties;
        _ssStatistics = ssStatistics;
        _alertsHandler = alertsHandler;
        _stateChecker = new StateCheckerImpl();
        _notifierEventsHandler = new NotifierThreadEventsHanlderImpl();
        _notifierThreadsHolder = new NotifierThreadsHolder(_stateChecker, _notifierEventsHandler, ssTable, cmClient,
                stateMachineProperties.getListChunksSize(), stateMachineProperties.getCmClientRetryCount(),
                stateMachineProperties.getCmClientRetryTimeout(),
                stateMachineProperties);
        _pdStateMachinesHolder = new PDStateMachinesHolder(
                lock, _stateMachineProperties, ssId, level, ssTable, _notifierThreadsHolder,
                _ssStatistics,
                _alertsHandler);
        _stateMachineRetryTimeout = stateMachineProperties.getSSStateMachineRetryTimeout();
    }

    @Override
    public void handleConfiguration(long sequenceNumber, Map<String, PartitionInfo> newPartitions) {
        synchronized (lock()) {
            SSState state = null;
            try {
                state = getCurrentState();
                if (state != null) {
                    state.handleSSUp(sequenceNumber, newPartitions);
                }
            } catch (Throwable e) {
                getLogger().warn(getLogFormatter().fmt("handleConfiguration failed"), e);
                _throwable = e;
                if (state != null) {
                    state.interrupt(e.getMessage());
                }
            }
            notifyLock();
        }

    }

    @Override
    public void serverOffline(long sequenceNumber, Exception exception) {
        synchronized (lock()) {
            SSState state = null;
            try {
                state = getCurrentState();
                if (state != null) {
                    state.handleSSDown(sequenceNumber);
                }
            } catch (Throwable e) {
                getLogger().warn(getLogFormatter().fmt("serverOffline handling failed"), e);
                _throwable = e;
                if (state != null) {
                    state.interrupt(e.getMessage());
                }
            }
            notifyLock();
        }
    }

    public void startPinger(String msg, long sequenceNumber) throws UnknownHostException {
        // register returns false when this machine is already registered for the SS id, so
        // repeated starts only log.
        if (_ssConfigurationTracker.register(this, _ssId, this, sequenceNumber, _ssStatistics)) {
            getLogger().info("Started pinger for ssId {}, level {}, {}", _ssId, _level, msg);
        } else {
            getLogger().info("Pinger is already running for ssId {}, level {}, {}", _ssId, _level, msg);
        }
    }

    public void stopPinger(String msg) {
        if (_ssConfigurationTracker.unregister(this, _ssId)) {
            getLogger().info("Stopped pinger for ssId {}, level {}, {}", _ssId, _level, msg);
        } else {
            getLogger().warn("Pinger is already stopped for ssId {}, level {}, {}", _ssId, _level, msg);
        }
    }

    @Override
    public SSState getState(SSContext context) throws StateException {
        if (context == INITIAL_CONTEXT) {
            return _stateInit;
        }
        _ssStateContext.updateContext(context);
        return _states.get(context._state);
    }

    /**
     * Each call builds a fresh record holder and fresh state objects, so a retry does not reuse
     * state from the failed attempt. The context must exist before initStates because every state
     * object receives it.
     */
    private void initStateMachine() {
        init(INITIAL_CONTEXT);
        _throwable = null;
        _ssStateContext = new SSStateContext(
                this,
                new SSRecordHolder(_ssTable, _ssId,
                        _stateMachineProperties.getSequenceNumberThreshold(),
                        _stateMachineProperties.getGetSSRecordUpdatePeriodInMillis(),
                        _pdStateMachinesHolder
                ),
                _notifierThreadsHolder, _alertsHandler
        );
        initStates(_stateMachineProperties);
    }

    private void initStates(StateMachineProperties stateMachineProperties) {
        _states = new HashMap<SSTableRecord.SsState, SSState>();

        _stateInit = new SSStateInit(_ssStateContext, _pdStateMachinesHolder, _ssStatistics);
        _states.put(SSTableRecord.SsState.SS_INITIALIZING, _stateInit);

        _states.put(SSTableRecord.SsState.SS_UP, new SSStateUp(_ssStateContext, _pdStateMachinesHolder, _ssStatistics));

        _states.put(SSTableRecord.SsState.SS_TRANSIENT_DOWN_PENDING,
                new SSStateTransientDownPending(_ssStateContext,
                        stateMachineProperties.getTransientDownTimeoutInMillis(),
                        _pdStateMachinesHolder,
                        _ssStatistics
                ));

        // The permanent-down-pending state waits only for the time left after the transient
        // timeout. For example, 600000 ms permanent and 60000 ms transient gives 540000 ms. A
        // negative result throws IllegalArgumentException, which the run loop catches as a
        // Throwable and retries after the delay.
        long permanentDownTimeout = stateMachineProperties.getPermanentDownTimeoutInMillis() - stateMachineProperties
                .getTransientDownTimeoutInMillis();
        if (permanentDownTimeout < 0) {
            throw new IllegalArgumentException("Incorrect settings: permanent down timeout is shorter than transient");
        }
        _states.put(SSTableRecord.SsState.SS_PERMANENT_DOWN_PENDING,
                new SSStatePermanentDownPending(_ssStateContext, permanentDownTimeout, _ssStatistics));

        _states.put(SSTableRecord.SsState.SS_PERMANENT_DOWN,
                new SSStatePermanentDown(_ssStateContext, _ssStatistics));
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {
        try {
            while (!_stopped) {
                try {
                    initStateMachine();
                    try {
                        while (!_stopped) {
                            if(_throwable!=null){
                                /* Rethrow a failure reported by an event handler */
                                throw _throwable;
                            }
                            handlePendingContext();
                            // Cleared before the step so that a notifier completion signalled
                            // during the step is seen by the wait check below.
                            _notifierThreadFinished = false;
                            if (!doStep()) {
                                getLogger().info(getLogFormatter().fmt("State machine finished"));
                                stopPinger("State machine finished");
                                return;
                            }
                            synchronized (lock()) {
                                // The check and the wait happen under the lock that
                                // handleConfiguration, serverOffline and setPartitionState hold
                                // while calling notifyLock. A wakeup from them therefore cannot
                                // fall between the check and the wait.
                                if (!_notifierThreadFinished && !checkPending()) {
                                    try {
                                        waitLock();
                                    } catch (InterruptedException ex) {
                                        throw new StateException("Interrupted while waiting for pending events");
                                    }
                                }
                            }
                        }
                    } catch (StateException ex) {
                        // The pinger is stopped before the delay; after the sleep, the outer loop
                        // reinitializes the machine, and the new initial state can start the
                        // pinger again.
                        _throwable = ex;
                        getLogger().warn(getLogFormatter().fmt("State machine exception, to be retried in %s msec", _stateMachineRetryTimeout), ex);
                        stopPinger("State Machine exception");
                        waitBeforeRetry();
                        // Falling through to retry
                    }
                } catch (Throwable ex) {
                    _throwable = ex;
                    getLogger().error(getLogFormatter().fmt("State machine unexpected exception, to be retried in %s msec",
                            _stateMachineRetryTimeout), ex);
                    stopPinger("State machine unexpected exception");
                    waitBeforeRetry();
                    // Falling through to retry
                }
            }
            getLogger().info(getLogFormatter().fmt("State machine was stopped"));
            stopPinger("State machine was stopped");
        } finally {
            // Receives the last recorded failure, which may come from an earlier retry, or null if
            // none was recorded since the last reset.
            handleExit(_throwable);
        }
    }

    /**
     * An interrupted sleep is only logged; the outer loop then rechecks _stopped before retrying.
     */
    private void waitBeforeRetry() {
        try {
            Thread.sleep(_stateMachineRetryTimeout);
        } catch (InterruptedException ex) {
            getLogger().warn(getLogFormatter().fmt("State machine retry delay was interrupted"), ex);
            // Falling through to retry
        }
    }

    @Override
    public void handlePendingContext() throws StateException {
        getLogger().info(getLogFormatter().fmt("Starting handle pending context"));
        synchronized (lock()) {
            super.handlePendingContext();
            _pdStateMachinesHolder.handlePendingContext();
        }
        getLogger().info(getLogFormatter().fmt("Completed handle pending context"));
    }

    @Override
    public boolean checkPending() {
        synchronized (lock()) {
            // Reports pending work if either this machine or the partition machines holder has
            // any.
            return super.checkPending() || _pdStateMachinesHolder.checkPending();
        }
    }

    protected abstract void handleExit(Throwable throwable);

    /**
     * A second call while a future exists does nothing. The flags are reset before submission so
     * that the new run does not see an old stop or failure.
     */
    public void start(ExecutorService executorService) {
        if (_stateMachineThreadFuture == null) {
            getLogger().info(getLogFormatter().fmt("Submitting state machine thread"));
            _stopped = false;
            _throwable = null;
            _stateMachineThreadFuture = executorService.submit(this);
        }
    }

    /**
     * cancel(false) does not interrupt a running thread; the loop ends once it observes _stopped.
     * Clearing the future lets start submit the machine again.
     */
    public void stop() {
        if (_stateMachineThreadFuture != null) {
            getLogger().info(getLogFormatter().fmt("Cancelling state machine thread"));
            _stopped = true;
            interrupt("State machine stopped");
            _stateMachineThreadFuture.cancel(false);
            _stateMachineThreadFuture = null;
        }
    }

    /**
     * Re-checks after every wakeup and fails as soon as a failure has been recorded or the machine
     * has been stopped.
     */
    public void waitForInitializationComplete() throws Exception {
        synchronized (lock()) {
            while (!isInitialized()) {
                waitLock();
                if (_throwable != null) {
                    throw new Exception(_throwable);
                }
                if (_stopped) {
                    throw new IllegalStateException("SSStateMachine was stopped during");
                }
            }
        }
        getLogger().info(getLogFormatter().fmt("Initialization complete"));
    }

    /**
     * Initialization counts as complete once the thread has built the states and the current state
     * is no longer the init state.
     */
    private boolean isInitialized() throws StateException {
        if (_stateInit == null) {
            getLogger().info(getLogFormatter().fmt("SS initialization incomplete, state machine thread not yet running"));
            return false;
        }
        if (_stateInit.equals(getCurrentState())) {
            getLogger().info(getLogFormatter().fmt("SS initialization incomplete, UP state is not reached"));
            return false;
        }
        return true;
    }

    public GlobalContext getGlobalContext() {
        return _globalContext;
    }

    public String getSSId() {
        return _ssId;
    }

    public StateChecker getStateChecker() {
        return _stateChecker;
    }

    public void startManagingBlockBin(String partitionId, String blockBinId) {
        _pdStateMachinesHolder.startManagingBlockBin(partitionId, blockBinId);
    }

    @SuppressWarnings("synthetic-access")
    public PartitionState setPartitionState(String partitionId, PartitionState state) throws Exception {
        synchronized (lock()) {
            try {
                return _pdStateMachinesHolder.setPartitionState(partitionId, state);
            } catch (StateException e) {
                getLogger().error(getLogFormatter().fmt("Could not set state for disk %s", partitionId), e);
                throw e;
            } finally {
                notifyLock();
            }
        }
    }

    /**
     * Up, up pending and transient down pending map to HEALTHY, permanent down pending maps to
     * SUSPICIOUS and permanent down maps to BAD. Any other state, such as initializing, is logged
     * and yields null.
     */
    private BlockStatus getSSStatus() {
        BlockStatus status = null;
        SsState ssCurrentState = _ssStateContext.getSSRecordHolder().getSSContext()._state;
        switch (ssCurrentState) {
            case SS_UP: {
                status = BlockStatus.HEALTHY;
                break;
            }
            case SS_UP_PENDING: {
                status = BlockStatus.HEALTHY;
                break;
            }
            case SS_TRANSIENT_DOWN_PENDING: {
                status = BlockStatus.HEALTHY;
                break;
            }
            case SS_PERMANENT_DOWN_PENDING: {
                status = BlockStatus.SUSPICIOUS;
                break;
            }
            case SS_PERMANENT_DOWN: {
                status = BlockStatus.BAD;
                break;
            }
            default:{
                getLogger().error(getLogFormatter().fmt("Unexpected state %s",ssCurrentState));
                break;
            }
        }
        return status;
    }

    private class StateCheckerImpl implements StateChecker {

        @Override
        public boolean isInitialized() {
            // Both checks return false before the state machine thread has created the state
            // context.
            return (_ssStateContext != null) && (_ssStateContext.getSSRecordHolder().getSSContext()._state != SsState.SS_INITIALIZING);
        }

        @Override
        public boolean isServerUp() {
            return (_ssStateContext != null) && (_ssStateContext.getSSRecordHolder().getSSContext()._state==SsState.SS_UP);
        }

        @Override
        public boolean isPartitionUp(String partitionId) {
            return _pdStateMachinesHolder.isPartitionUp(partitionId);
        }

        @Override
        public boolean isBlockBinUp(String partitionId, String blockBinId) {
            return _pdStateMachinesHolder.isBlockBinUp(partitionId, blockBinId);
        }

        @Override
        public BlockStatus getBlockBinState(String partitionId, String blockBinId) {
            // The result is the worse of the partition and SS statuses, with BAD over SUSPICIOUS
            // over HEALTHY. For example, a HEALTHY partition on an SS in permanent down pending
            // gives SUSPICIOUS.
            BlockStatus partitionStatus = _pdStateMachinesHolder.getPartitionStatus(partitionId);
            BlockStatus ssStatus = getSSStatus();
            if (partitionStatus.equals(BlockStatus.BAD) || ssStatus.equals(BlockStatus.BAD)) {
                return BlockStatus.BAD;
            }
            if (partitionStatus.equals(BlockStatus.SUSPICIOUS) || ssStatus.equals(BlockStatus.SUSPICIOUS)) {
                return BlockStatus.SUSPICIOUS;
            }
            return BlockStatus.HEALTHY;
        }
    }

    /**
     * Marks that a notifier finished and wakes the run loop, so it takes another step instead of
     * waiting.
     */
    private class NotifierThreadEventsHanlderImpl implements NotifierThread.EventsHandler {
        @Override
        public void handle() {
            _notifierThreadFinished = true;
            notifyLock();
        }
    }

    public SSTable getSSTable() {
        return _ssTable;
    }
}
