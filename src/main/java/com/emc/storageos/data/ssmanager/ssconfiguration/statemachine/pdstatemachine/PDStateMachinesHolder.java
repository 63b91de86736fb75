package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine;

import com.emc.storageos.data.object.directoryclient.AlertsHandler;
import com.emc.storageos.data.protocol.client_cm_ssm.ClientCmSsmMessages.BlockStatus;
import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.sscontrolclient.PartitionInfo.State;
import com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection.NotifierThreadsHolder;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.StateMachineProperties;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.bnstatemachine.BlockBinsHandler;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.PartitionState;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps one state machine per partition. New machines wait in a pending map until doStep moves
 * them into the counted map, and only counted machines get configuration, steps and queries.
 */
public class PDStateMachinesHolder {

    /**
     * Contains partition state machines that are starting and not yet moved to the main map.
     */
    private final Map< String, PDStateMachine> _stateMachinesPending =
        new ConcurrentHashMap< String, PDStateMachine>();

    /**
     * Contains state machines for all partitions.
     */
    private final Map< String, PDStateMachine> _stateMachines =
        new ConcurrentHashMap< String, PDStateMachine>();

    private final PDStateMachineFactory _stateMachineFactory;

    private final Object _lock;

    /**
     * Set by interrupt() and cleared at the start of every doStep. The doStep loop tests and
     * clears it in one compareAndSet, so one interrupt ends only the current pass.
     */
    private AtomicBoolean _interrupted = new AtomicBoolean( false);

    /**
     * Creates instance of holder with given state machine factory and lock.
     */
    private PDStateMachinesHolder( PDStateMachineFactory stateMachineFactory, Object lock) {
        _stateMachineFactory = stateMachineFactory;
        this._lock = lock;
    }

    public PDStateMachinesHolder( Object lock,
                                  final StateMachineProperties stateMachineProperties,
                                  final String ssId, final int level, final SSTable ssTable,
                                  final NotifierThreadsHolder notifierThreadsHolder,
                                  final SSStatistics ssStatistics, final AlertsHandler alertsHandler) {
        this( new PDStateMachineFactory() {

            // A single block-bin handler factory serves every machine this holder creates.
            private final BlockBinsHandler.PDBlockBinsHandlerFactory bnHandlerFactory =
                new BlockBinsHandler.PDBlockBinsHandlerFactoryImpl( lock, ssTable, stateMachineProperties);

            @Override
            public PDStateMachine create( String pdId) {
                return new PDStateMachine( lock, ssTable, ssId, level, pdId, stateMachineProperties,
                                           bnHandlerFactory.create( ssId, pdId),
                                           notifierThreadsHolder, ssStatistics.createPDStateMachinesStatistics( pdId),
                                           alertsHandler);
            }
        }, lock);
    }

    /**
     * Temporarily interrupt all active state machines
     * 
     * @param reason reason why interrupting
     */
    public void interrupt( String reason) {
        synchronized (_lock) {
            // Only counted machines are interrupted. Pending machines are not in _stateMachines
            // yet.
            _interrupted.set( true);
            for ( Entry< String, PDStateMachine> sm : _stateMachines.entrySet()) {
                sm.getValue().interrupt( reason);
            }
        }
    }

    /**
     * Checks if there are any state machine pending.
     * 
     * @return true if a state machine is in transition and pending.
     */
    public boolean checkPending() {
        synchronized (_lock) {
            // Any machine still waiting to be moved makes the holder pending, whatever the counted
            // machines report.
            if ( !_stateMachinesPending.isEmpty()) {
                return true;
            }
            for ( Entry< String, PDStateMachine> stateMachine : _stateMachines.entrySet()) {
                if ( stateMachine.getValue().checkPending()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Checks if there are any new or changed partition records that need to be handled.
     * 
     * @param sequenceNumber new synchronization sequence number
     * @param pDList partition records, contains partitions belonging to the state machines holder and might contain both new and changed
     *            records
     * @throws StateException if handling configuration fails
     */
    public void handleConfiguration( long sequenceNumber, Map< String, PartitionInfo> pDList) throws StateException {
        synchronized (_lock) {
            // A counted partition absent from pDList is reported missing on every configuration
            // round until it comes back or its machine leaves.
            Set<String> missingPartitions = new HashSet<String>( _stateMachines.keySet());
            missingPartitions.removeAll( pDList.keySet());
            for ( String missingPartition : missingPartitions) {
                _stateMachines.get( missingPartition).handleMissingPartition( sequenceNumber);
            }

            Set<String> newPartitions = new HashSet<String>();
            for ( Entry< String, PartitionInfo> newPartition : pDList.entrySet()) {
                PDStateMachine stateMachine = _stateMachines.get( newPartition.getKey());
                if ( stateMachine != null) {
                    stateMachine.handlePartition( sequenceNumber, newPartition.getValue());
                } else {
                    // No machine is started for a partition whose first report is REMOVED.
                    if ( newPartition.getValue().STATE != State.REMOVED) {
                        newPartitions.add( newPartition.getKey());
                    }
                }
            }

            // Skips the wait when there is nothing new.
            if ( newPartitions.isEmpty()) {
                return;
            }

            for ( String newPartition : newPartitions) {
                startStateMachine( newPartition);
            }

            // Blocks until doStep has moved every pending machine into _stateMachines. wait()
            // releases _lock so doStep can take it. Only after this does the lookup below find the
            // new machines.
            waitForPendingMachines();

            for ( String newPartition : newPartitions) {
                PDStateMachine stateMachine = _stateMachines.get( newPartition);
                // A new machine gets its first report only after it is counted, so the report
                // reaches its initial state.
                stateMachine.handlePartition( sequenceNumber, pDList.get( newPartition));
            }
        }
    }

    /**
     * Starts new partition state machine and puts it in transient state machines map. Must be called from locked block.
     * 
     * @param pdId partition id
     */
    public void startStateMachine( String pdId) {

        // An earlier pending machine with the same id is replaced. Caller must hold _lock.
        _stateMachinesPending.put( pdId, _stateMachineFactory.create( pdId));
    }

    /**
     * Waits for transient state machines to stabilize. Must be called from locked block.
     */
    private void waitForPendingMachines() throws StateException {
        // Reentrant: callers already hold _lock. The loop re-checks after every wakeup, and thread
        // interruption becomes a StateException.
        synchronized (_lock) {
            while ( !_stateMachinesPending.isEmpty()) {
                _lock.notifyAll();
                try {
                    _lock.wait();
                } catch (InterruptedException ex) {
                    throw new StateException( "Interrupted while waiting for pending state machines", ex);
                }
            }
        }
    }

    /**
     * Handles state machine context at the end of handling all incoming changes,
     * i.e. updates persistent state and if context contains notification requests add it to the notifier
     * 
     * @throws StateException
     */
    public void handlePendingContext() throws StateException {
        synchronized (_lock) {
            for ( Entry< String, PDStateMachine> stateMachine : _stateMachines.entrySet()) {
                stateMachine.getValue().handlePendingContext();
            }
        }
    }

    /**
     * Runs transition step on all counted state machines
     */
    public void doStep() throws StateException {
        // Machines are moved under _lock, and each step takes _lock in turn so interrupt() can run
        // between steps. The ConcurrentHashMap iterator tolerates concurrent changes.
        _interrupted.set( false);
        synchronized (_lock) {
            // First, move all pending state machines to the set of counted state machines.
            _stateMachines.putAll( _stateMachinesPending);
            _stateMachinesPending.clear();
            _lock.notifyAll();
        }
        Iterator< Entry< String, PDStateMachine>> iterator = _stateMachines.entrySet().iterator();
        while ( iterator.hasNext() && !_interrupted.compareAndSet( true, false)) {
            synchronized (_lock) {
                Entry< String, PDStateMachine> stateMachine = iterator.next();
                if ( !stateMachine.getValue().doStep()) {
                    // A machine whose step returns false is dropped from the holder.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * True when there are no counted machines. Pending machines are not checked.
     */
    public boolean isInitialized() throws StateException {
        synchronized (_lock) {
            for ( Entry< String, PDStateMachine> stateMachine : _stateMachines.entrySet()) {
                if ( stateMachine.getValue().isInitialized() == false) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Get status of specified partition
     * 
     * @param pdId partition id
     * @return status of the partition
     */
    public BlockStatus getPartitionStatus( String pdId) {
        // pdId must have a counted machine; otherwise the lookup yields null and this throws
        // NullPointerException.
        return _stateMachines.get( pdId).getStatus();
    }

    /**
     * These lookups take no lock. An unknown partition gives false, does nothing, or gives null.
     */
    public boolean isPartitionUp( String partitionId) {
        PDStateMachine pdStateMachine = _stateMachines.get( partitionId);
        return pdStateMachine != null && pdStateMachine.isPartitionUp();
    }

    public boolean isBlockBinUp( String partitionId, String blockBinId) {
        PDStateMachine pdStateMachine = _stateMachines.get( partitionId);
        return pdStateMachine != null && pdStateMachine.isBlockBinUp( blockBinId);
    }

    public void startManagingBlockBin( String partitionId, String blockBinId) {
        PDStateMachine pdStateMachine = _stateMachines.get( partitionId);
        if ( pdStateMachine != null) {
            pdStateMachine.startManagingBlockBin( blockBinId);
        }
    }

    public PartitionState setPartitionState( final String partitionId, final PartitionState partitionState)
        throws StateException {
        PDStateMachine pdStateMachine = _stateMachines.get( partitionId);
        if ( pdStateMachine == null) {
            // Null means there is no machine for the partition, which is distinct from a state
            // result.
            return null;
        }
        return pdStateMachine.setPartitionState( partitionState);
    }

    public interface PDStateMachineFactory {

        PDStateMachine create( String partitionId);

    }
}
