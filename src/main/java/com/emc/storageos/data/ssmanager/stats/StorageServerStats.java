/*
 * Keeps one PartitionSelector for each storage server id and starts it as soon as it is added.
 * Each selector is given a factory that builds a PartitionBlocksContainer for every partition. All
 * of those containers share this object's SSTable, its properties and a single cached thread pool.
 * stop() stops every selector it holds and then shuts the pool down.
 */
package com.emc.storageos.data.ssmanager.stats;

import com.emc.storageos.data.object.utils.NamedThreadFactory;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateChecker;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.statistics.PDStateStatistics;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;
import com.emc.storageos.data.stat.StatisticClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class represents statistics service for storage servers.
 */
public class StorageServerStats {

    private static final ViprLogger _log =
            ViprLoggerFactory.getLogger(StorageServerStats.class);

    /**
     * Executors for partition blocks containers services
     */
    private final ExecutorService _executorService =
            Executors.newCachedThreadPool(NamedThreadFactory.create(getClass()));

    private final SSTable _ssTable;
    private final StatsProperties _statsProperties;

    /**
     * Keyed by storage server id. Adding the same id again replaces the map entry; the selector
     * that was there before is not stopped here.
     */
    private Map<String, PartitionSelector> _selectors = new HashMap<>();

    /**
     * Constructor
     *
     * @param ssTable a reference to ssTable indexed to storage server partition directory
     * @param statsProperties stats configuration properties
     * @param statisticClient not used
     */
    public StorageServerStats(
            final SSTable ssTable,
            final StatsProperties statsProperties,
            final StatisticClient statisticClient) {
        // The statisticClient argument is not stored or used.
        _ssTable = ssTable;
        _statsProperties = statsProperties;
    }

    /**
     * Start a new selector for a given storage server
     * @param stateChecker for the given storage server
     */
    public void addNewSelector(final String ssId, final StateChecker stateChecker, final SSStatistics ssStatistics) {

        _log.info("Creating a new partition selector for table {}, SS {}", _ssTable.getDirectoryTable().getDirectoryId(), ssId);

        // The factory captures ssId, stateChecker and ssStatistics, so each container's capacity
        // statistics are created from the ssStatistics of its own storage server, one set per
        // partition when that container is built.
        PartitionSelector.PartitionBlocksContainerFactory pbcf = new PartitionSelector.PartitionBlocksContainerFactory() {
            @Override
            public PartitionBlocksContainer create(String partitionId,
                                                   PartitionBlocksContainer.FullMergeController fullMergeController,
                                                   PDStateStatistics pdStateStatistics) {
                PartitionBlocksContainer container = new PartitionBlocksContainer(_ssTable,
                        ssId,
                        partitionId,
                        _executorService,
                        _statsProperties,
                        stateChecker,
                        fullMergeController,
                        ssStatistics.createPDCapacityStatistics(partitionId, pdStateStatistics));
                return container;
            }
        };
        PartitionSelector partitionSelector = new PartitionSelector(ssId, pbcf, stateChecker, _statsProperties);
        _selectors.put(ssId, partitionSelector);
        // The selector is put in the map before it is started, so getSelector can return it even
        // while it is still starting.
        partitionSelector.start();
    }

    /**
     * Get selector fot a given storage server
     * @return storage server selector
     */
    public PartitionSelector getSelector(final String ssId) {
        return _selectors.get(ssId);
    }

    public Map<String, PartitionSelector> getAllSelectors() {
        // Returns the live map rather than a copy, so a caller that changes it changes the
        // selectors this object will stop.
        return _selectors;
    }

    /**
     * Release resources
     */
    public void stop() {
        // The selectors are copied before the map is cleared so they can still be stopped
        // afterwards.
        Collection<PartitionSelector> selectors = new ArrayList<>(_selectors.values());
        _log.info("Storage server stats for ss table {} are stopped, active selectors number {}",
                _ssTable.getDirectoryTable().getDirectoryId(), selectors.size());
        _selectors.clear();
        for (PartitionSelector partitionSelector : selectors) {
            partitionSelector.stop();
        }
        // Shutdown stops new tasks from being accepted, while tasks that are already running are
        // not interrupted by this call.
        _executorService.shutdown();
    }
}
