/*
 * Scans directory ownership records every 15 seconds and hands directories held by a dead remote
 * owner to DirectoryOwner for takeover. init schedules _failoverCheckLoop on the TaskScheduler.
 * Each pass checks every owned directory of an interested type whose owner is not this node, asks
 * DirectoryOwner whether the owner still has a ZooKeeper epoch, and submits a parallel takeover
 * task for each directory whose owner has none. A per-pass map makes the liveness lookup run once
 * per owner address.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class RemoteDirectoryMonitor {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(RemoteDirectoryMonitor.class);
    /**
     * Times each successful getZkEpochForNode lookup made during a pass; lookups that throw are
     * not counted.
     */
    private static final PerformanceCounter getZkEpochForNodeCounter = new PerformanceCounter("RemoteDirectoryMonitor.getZkEpochForNode");

    private static final int CHECK_FREQUENCY_SECS = 15;
    private DirectoryOwnershipRecordMap _directoryOwnershipRecordMap;
    private final TaskScheduler scheduler;
    private DirectoryOwner _directoryOwner;

    /**
     * Holds the shared ownership record map and owner; nothing runs until init is called.
     */
    public RemoteDirectoryMonitor(DirectoryOwnershipRecordMap directoryOwnershipRecordMap, 
            DirectoryOwner directoryOwner, TaskScheduler scheduler) {
        this._directoryOwnershipRecordMap = directoryOwnershipRecordMap;
        this.scheduler = scheduler;
        this._directoryOwner = directoryOwner;
    }

    public void init() {
        // An initial delay of 0 runs the first pass at once, and the next pass follows every 15
        // seconds.
        scheduler.addScheduledTask(_failoverCheckLoop, 0, CHECK_FREQUENCY_SECS, TimeUnit.SECONDS);
    }

    public RemoteDirectoryMonitor getMonitor() {
        return this;
    }

    /**
     * Each takeover runs as its own parallel task, so a slow takeover does not hold up the scan;
     * the same directory may be submitted again on a later pass if its record still names the down
     * owner.
     */
    private void scheduleOvertakeOwnershipTask(final URI directoryId, final String serverIp) {
        scheduler.submitParallelTask(new Callable<Object>() {
            public Object call() {
                _log.info("try to take over the ownership of DT {} from {}", directoryId, serverIp);
                _directoryOwner.overtakeOwnership(directoryId, serverIp);
                return null;
            }
        });
    }

    private Runnable _failoverCheckLoop = new Runnable() {
        @Override
        public void run() {
            _log.debug("Start failover check loop");

            // A cache to avoid too frequently calling getZkEpochForNode
            Map<String, Boolean> serverDownStatus = new HashMap<String, Boolean>();

            try {
                Set<URI> allDirectories = _directoryOwnershipRecordMap.getAllDirectories();
                for (URI directoryId : allDirectories) {
                    DirectoryOwnershipRecord record = _directoryOwnershipRecordMap.getDirectoryOwnershipRecord(directoryId);
                    if (record != null) {
                        String serverIp = record.getOwnerIpAndPort();
                        _log.debug("checking {} for failover, owner {}", directoryId, serverIp);
                        // only check for DT types that this node is interested in. This condition also skip those DT that has 
                        // no owner
                        if (_directoryOwner.isInterestedDTTypes(record.getType()) && 
                                serverIp != null && 
                                !serverIp.equals(_directoryOwner.getLocalAddress())) {
                            // If the lookup throws, nothing is cached for that server, so the next
                            // directory with the same owner in this pass tries the lookup again.
                            try {
                                boolean shouldOvertake = false;

                                if (serverDownStatus.containsKey(serverIp)) {
                                    shouldOvertake = serverDownStatus.get(serverIp);
                                }
                                else {
                                    PerformanceCounter.StartTime getZkEpochForNodeStartTime = new PerformanceCounter.StartTime();
                                    if (_directoryOwner.getZkEpochForNode(serverIp) == null) {
                                        // if getZkEpochForNode return null, the  ephemeral node no longer exists, the remote service is down
                                        shouldOvertake = true;
                                    }
                                    getZkEpochForNodeCounter.count(getZkEpochForNodeStartTime);

                                    // caching the result
                                    serverDownStatus.put(serverIp, shouldOvertake);

                                }
                                if (shouldOvertake) {
                                    // schedule an overtake ownership task if remote service is down
                                    scheduleOvertakeOwnershipTask(directoryId, serverIp);
                                }
                            }
                            catch (ObjectControllerException e) {
                                _log.error("checking ephemeral node existence of node {} hits exception", serverIp, e);
                            }

                        } 
                    }
                }
            }
            catch (Exception e) {
                _log.error("exception in failover check loop, ", e);
            }

            _log.debug("End failover check loop");
        }
    };
}
