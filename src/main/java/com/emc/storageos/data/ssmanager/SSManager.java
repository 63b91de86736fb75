package com.emc.storageos.data.ssmanager;

import com.emc.storageos.data.monitoring.MonitoringWorker;
import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.utils.MemoryListener;
import com.emc.storageos.data.object.utils.ProcessMonitor;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.utils.ZoneUUIDManager;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.db.client.DbClient;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Storage server manager, responsible for:
 * 1) initialize internal modules and start server listening.
 * 2) start the data service.
 * 
 * 
 */
public class SSManager implements MemoryListener {
    private static final ViprLogger log = ViprLoggerFactory.getLogger(SSManager.class);
    @Autowired
    DirectoryOwner _directoryOwner;
    @Autowired
    private CommunicationManager _commManager;
    @Autowired
    private DbClient _dbClient;
    @Autowired
    private DtCreationProgressTracker dtCreationProgressTracker;
    @Autowired
    private RepGroupObserver repGroupObserver;
    @Autowired
    private ZoneScanner zoneScanner;
    @Autowired
    private ZoneUUIDManager _zoneUUIDManager;
    @Autowired
    private DeviceDeletionHelper _dataStoreDeletionHelper;
    @Autowired
    private ProcessMonitor _processMonitor;
    @Autowired
    private StatisticClient statisticClient;

    /**
     * Start the storage server manager
     * 
     * @throws Exception
     */
    public void start() throws Exception {
        // Order matters here. The communication server starts first because its port is handed to
        // the statistic client and the DirectoryOwner. Nothing after waitInitialized runs until
        // the zone UUID manager is ready.
        log.info("ss manager starting");
        PerformanceCounter.start();
        _dbClient.start();
        int port = _commManager.startServer();
        statisticClient.start(port);
        _zoneUUIDManager.start();
        _zoneUUIDManager.waitInitialized(); // zoneuuid manager blocks other module initialization
        // The listener is registered before the monitor starts, so the first threshold callback
        // already reaches this class.
        _processMonitor.addListener(this);
        _processMonitor.start();

        // Start the DirectoryOwner
        _directoryOwner.start(port);

        // The rep group observer and the DT tracker only start once the zone id configuration is
        // known.
        zoneScanner.waitInitialized(); // waiting for zone id configuration

        // Start the RepGroup observer, then the DT creation progress tracker and the data store deletion helper
        repGroupObserver.start();

        // The tracker's worker thread was already started by its constructor. This call does not
        // start it.
        dtCreationProgressTracker.start();

        _dataStoreDeletionHelper.start();
    }
    
    /**
     * Stop the storage server(s) so JVM gracefully exits
     * 
     * @throws Exception
     */
    public void stop() throws Exception {
        // Also called from the threshold handlers just before System.exit.
        PerformanceCounter.stop();
        statisticClient.stop();
        repGroupObserver.stop();
        dtCreationProgressTracker.stop();
        _processMonitor.stop();
        MonitoringWorker.shutdown();
        zoneScanner.stop();
        _zoneUUIDManager.shutdown();
        _dataStoreDeletionHelper.stop();
    }

    /**
     * Handle memory too high condition. Terminate JVM
     */
    @Override
    public void memoryUsageExceedThreshold(long usedMemory, long maxMemory, int thresholdPercent) {
        // Floating-point division, e.g. 900 used of 1000 gives 90.0. A maxMemory of 0 yields
        // Infinity or NaN rather than an exception.
        double percentageUsed = 100.0 * usedMemory / maxMemory;
        // WSCritical is the keyword to search for in monitoring
        log.error("WSCritical. Memory usage threshold exceeded. usedMemory={}, percentageUsed={}", usedMemory, percentageUsed);
        
        // This does the vipr cleanup not the JVM
        try {
            // Exceptions from stop() are only logged, so the process always reaches System.exit.
            stop();
        } catch (Exception e) {
            log.error("Got exception while stopping service", e);
        }

        // Exit runs JVM shutdown hooks, including the logging hook registered in Main.
        System.exit(-1);
    }

    /**
     * Handle thread count too high condition. Terminate JVM
     */
    @Override
    public void threadCountExceedThreshold(int threadCount, int maxThreadCount) {
        log.error("WSCritical. Thread count threshold exceeded. threadCount={}, maxThreadCount={}", threadCount, maxThreadCount);
        
        // This does the vipr cleanup not the JVM
        try {
            // As in the memory handler, a failing stop() never prevents the exit below.
            stop();
        } catch (Exception e) {
            log.error("Got exception while stopping service", e);
        }

        System.exit(-1);
    }
}
