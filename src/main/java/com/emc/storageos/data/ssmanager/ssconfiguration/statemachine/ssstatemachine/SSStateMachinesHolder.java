package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine;

import com.emc.storageos.data.object.directoryclient.AlertsHandler;
import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.utils.NamedThreadFactory;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.ssconfiguration.GlobalContext;
import com.emc.storageos.data.ssmanager.ssconfiguration.SSConfigurationTracker;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.StateMachineProperties;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holder of state machines. Startup and shutdown of them is handled here.
 */
public class SSStateMachinesHolder {

    private final ViprLogger _log = ViprLoggerFactory.getLogger(SSStateMachinesHolder.class);
    /**
     * Machines run their work on this cached pool. Once it is shut down, startStateMachine refuses
     * to add new machines.
     */
    private final ExecutorService _threadPool = Executors.newCachedThreadPool(NamedThreadFactory.create(getClass()));

    @Autowired
    private StateMachineProperties _stateMachineProperties;

    @Autowired
    private SSConfigurationTracker _configurationTracker;

    @Autowired
    private CmClient _cmClient;

    @Autowired
    private GlobalContext _globalContext;

    @Autowired
    private AlertsHandler alertsHandler;

    /**
     * Map holding machines, ssTable -> Map<ssId:level, stateMachine>
     */
    private final Map<SSTable, Map<String, SSStateMachine>> _machines = new HashMap<>();

    /**
     * Default constructor.
     */
    public SSStateMachinesHolder() {
    }

    /**
     * Constructor with explicit dependencies.
     * @param stateMachineProperties the properties.
     * @param configurationTracker the configuration tracker.
     * @param cmClient the CM client.
     * @param globalContext the global context.
     */
    protected SSStateMachinesHolder(final StateMachineProperties stateMachineProperties, final SSConfigurationTracker configurationTracker,
            final CmClient cmClient, final GlobalContext globalContext) {
        _stateMachineProperties = stateMachineProperties;
        _configurationTracker = configurationTracker;
        _cmClient = cmClient;
        _globalContext = globalContext;
    }

    /**
     * Start the statemachine for ss. NOTE: If the state machine is already running, it won't be started. Returns immediately unless
     * waitForInit is true, at which time it will wait until the initialization is complete.
     * @param ssId the ss id.
     * @param level the level.
     * @param ssTable the SSTable
     * @param waitForInit wait for initialization.
     * @throws Exception
     */
    public void startStateMachine(final String ssId, final int level, final SSTable ssTable, final boolean waitForInit) throws Exception {
        final SSStateMachine stateMachine;
        synchronized (this) {
            // Checked before anything is registered, so no machine enters the map after shutdown has
            // emptied it.
            if (_threadPool.isShutdown()) {
                _log.warn(String.format("Tried to start state machine after shutdown, ssId [%s], level [%d] ", ssId, level));
                return;
            }
            final SSStatistics ssStatistics = ssTable.getSSStatsContainer(ssId);
            // Null means a machine for this ssId:level is already tracked in this table. In that case
            // nothing is registered or started a second time.
            stateMachine = createStateMachine(ssTable, ssId, level, ssStatistics);
            if (stateMachine == null) {
                _log.warn(String.format("Tried to start state machine second time, ssId [%s], level [%d] ", ssId, level));
                return;
            }
            // The selector is added before the machine starts running on the pool.
            ssTable.getStorageStats().addNewSelector(ssId, stateMachine.getStateChecker(), ssStatistics);
            stateMachine.start(_threadPool);
        }
        // With waitForInit the caller's thread blocks until the machine reports initialization
        // complete. Otherwise this returns right after start.
        if (waitForInit) {
            _log.info("Waiting for initialization, state machine {} level {}", ssId, level);
            stateMachine.waitForInitializationComplete();
            _log.info("Initialization complete, state machine {} level {}", ssId, level);
        }
    }

    /**
     * Stop all the statemachines for the directory table specified.
     * @param ssTable the SSTable.
     */
    public void stopStateMachines(final SSTable ssTable) {
        // Removal happens under the holder lock, and stop runs after the lock is released. A later
        // handleExit then finds no map for this table and removes nothing.
        final Collection<SSStateMachine> machines = removeStateMachines(ssTable);
        if (machines != null) {
            for (final SSStateMachine machine : machines) {
                machine.stop();
            }
        }
    }

    /**
     * Shutdown the state machines.
     */
    public void shutdown() {
        // The pool is shut down first. Any startStateMachine call made while the loop below stops
        // machines then returns at the isShutdown check instead of adding one.
        synchronized (this) {
            _threadPool.shutdown();
        }
        for (final SSStateMachine machine : removeAllStateMachines()) {
            machine.stop();
        }
    }

    /**
     * Create the state machine. If the state machine for provided ssid:level is already existing within that SSTable, returns null
     * immediately. Else creates and adds it to the tracking holder.
     * @param ssTable the SSTable the SS belongs to.
     * @param ssId the ssid.
     * @param level the level in the hierarchy.
     * @return the state machine if successfully created.
     */
    private synchronized SSStateMachine createStateMachine(final SSTable ssTable, final String ssId, final int level,
            final SSStatistics ssStatistics) {
        // The key joins id and level, e.g. "ss1:2". The same id at another level gets its own
        // machine. getStateMachine must build the key in the same format.
        final String key = String.format("%s:%s", ssId, level);
        if (_machines.containsKey(ssTable) && _machines.get(ssTable).containsKey(key)) {
            return null;
        }
        // Each machine gets its own lock object, not shared with other machines.
        final Object lock = new Object();
        final SSStateMachine stateMachine = new SSStateMachine(lock, ssTable, ssId, level, _configurationTracker, _stateMachineProperties,
                _cmClient, _globalContext, ssStatistics, alertsHandler) {
            @Override
            protected void handleExit(final Throwable t) {
                // handleExit runs from the machine itself. It takes the holder lock because the
                // maps are plain HashMaps shared with the synchronized methods.
                synchronized (SSStateMachinesHolder.this) {
                    final Map<String, SSStateMachine> ssTableMachines = _machines.get(ssTable);
                    // Null once stopStateMachines or shutdown has already removed the table. Only
                    // this key is removed, and an emptied per-table map stays in place.
                    if (ssTableMachines != null) {
                        ssTableMachines.remove(key);
                    }
                    getLogger().info(getLogFormatter().fmt("State machine is removed from holder"));
                }
            }
        };
        Map<String, SSStateMachine> ssTableMachines = _machines.get(ssTable);
        if (ssTableMachines == null) {
            ssTableMachines = new HashMap<String, SSStateMachine>();
            _machines.put(ssTable, ssTableMachines);
        }
        ssTableMachines.put(key, stateMachine);
        return stateMachine;
    }

    /**
     * Return the state machine or null.
     * @param ssTable the SSTable the SS belongs to.
     * @param ssId the ssid.
     * @param level the level in the tree.
     * @return the stateMachine or null.
     */
    public synchronized SSStateMachine getStateMachine(final SSTable ssTable, final String ssId, final int level) {
        // Returns null both when the table has no map and when the key is absent.
        final String key = String.format("%s:%s", ssId, level);
        try {
            return _machines.get(ssTable).get(key);
        } catch (final NullPointerException e) {
            return null;
        }
    }

    /**
     * Remove all state machines for the SSTable
     * @param ssTable the SSTable.
     */
    private synchronized Collection<SSStateMachine> removeStateMachines(final SSTable ssTable) {
        final Map<String, SSStateMachine> ssTableMachines = _machines.remove(ssTable);
        // Null when the table had no machines. Otherwise the values of the map just removed.
        return ssTableMachines == null ? null : ssTableMachines.values();
    }

    /**
     * Remove all the state machines
     * @return all the state machines.
     */
    private synchronized Set<SSStateMachine> removeAllStateMachines() {
        // Copied into a new set before clearing, so the caller can stop the machines after the
        // lock is released.
        final Set<SSStateMachine> machines = new HashSet<>();
        for (final Map<String, SSStateMachine> ssTableMachines : _machines.values()) {
            machines.addAll(ssTableMachines.values());
        }
        _machines.clear();
        return machines;
    }

}
