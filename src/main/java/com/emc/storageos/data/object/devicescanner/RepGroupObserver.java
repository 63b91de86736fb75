package com.emc.storageos.data.object.devicescanner;

import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.common.RepGroupObserverInterface;
import com.emc.storageos.data.object.directoryclient.RepGroupClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.repgroup.ReplicationGroup;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneCosInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroupHandler;
import com.emc.storageos.data.object.repgroup.ReplicationGroupInfoEx;
import com.emc.storageos.data.object.repgroup.ReplicationGroupUpdateEx;
import com.emc.storageos.data.object.utils.URIUtils;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.LockUtils;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.SettableFuture;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class maintains the known replication groups, which are discovered by a periodic scan.
 * <p>
 * It reports newly found replication groups and replication group updates to all registered observers.
 * It provides methods to query the zone and cos (varray) information of the replication groups.
 * <p>
 */
public class RepGroupObserver { 
    
    private static final ViprLogger log = ViprLoggerFactory.getLogger(RepGroupObserver.class);

    /**
     *  Delay in seconds between scans while no replication group is known
     */
    private static final int INIT_DELAY_SECS = 2;

    /**     
     * Timeout in seconds for the delay in the start scan thread.
     */
    private static final int DELAY_SECS = 30;

    /**
     * Timeout in seconds to acquire lock
     */
    private static final int LOCK_TIMEOUT_SEC = 30;
    
    /**
     * Name of the lock guarding updates to the System RG
     */
    private static final String SYSTEM_RG_UPDATE_LOCK_NAME = "DataSvc/SystemRGUpdate";

    @Autowired
    private ZoneScanner zoneScanner;

    /**
     * Written by callers of start() and stop() and read by the scanner thread, so it must be
     * volatile.
     */
    private volatile boolean stop;

    /**
     * The scanner thread most recently started by start(). Any other scanner thread exits.
     */
    private volatile Thread scannerThread;

    /**
     * Held while a scan runs, so that two scanner threads never scan at the same time.
     */
    private final Object scanLock = new Object();

    /**
     * A map where each entry contains an id and its corresponding replication group
     */
    private Map<URI, ReplicationGroupInfoEx> replicationGroups = new ConcurrentHashMap<URI, ReplicationGroupInfoEx>();

    //A list of replication groups scanned by the RepGroupObserver so far
    private List<String> scannedReplicationGroups = new LinkedList<String>();

    //A set of replication group updates scanned by the RepGroupObserver so far
    private Set<String> scannedReplicationGroupUpdates = new HashSet<String>();

    /**
     * Holds at most one in-flight refresh future per RG id. The entry is removed when that refresh
     * ends.
     */
    private ConcurrentHashMap<URI, SettableFuture<Boolean>> refreshMap = new ConcurrentHashMap<URI, SettableFuture<Boolean>>();

    /**
     * When null, groups are still cached but no one is notified.
     */
    private Set<RepGroupObserverInterface> observers;

    @Autowired
    private RepGroupClient repGroupClient;

    @Autowired
    private SystemVirtualArrayModule systemVirtualArrayModule;

    @Autowired
    private LockUtils lockUtils;

    /**
     * Sets the implementors of the RepGroupObserverInterface
     * which has the handlers for new replication groups.
     */
    public void setObservers(Set<RepGroupObserverInterface> observers) {
        this.observers = observers;
    }

    /**
     * This method starts a thread that scans all the replication groups and calls
     * the handlers of the newly discovered replication groups. It remembers the
     * replication groups it has scanned, so that if that group
     * is seen again the handler is not called.
     */
    public void start() {
        stop = false;

        // Each call starts another scanner thread, named after the calling thread.
        Thread thread = new Thread(startScanner, Thread.currentThread().getName() + "-StartScanner");
        scannerThread = thread;
        thread.start();
    }

    /**
     * This method stops the thread that we started via {@link #start}.
     */
    public void stop() {
        // The scanner sees the flag only between runs, so it can take up to one scan plus 30
        // seconds to exit.
        stop = true;
    }

    /**
     * This class starts a scanner which periodically scans the replication groups
     * and notifies the observers of any new replication group or update that is discovered.
     */
    private Runnable startScanner = new Runnable() {
        @Override
        public void run() {
            log.info("start RepGroupObserver");
            while (!stop && Thread.currentThread() == scannerThread) {
                // When the client is not ready, the scan is skipped but the loop still sleeps.
                if (repGroupClient.checkReady()) {
                    try {
                        log.info("Starting periodic run for RepGroupObserver");
                        synchronized (scanLock) {
                            if (!stop && Thread.currentThread() == scannerThread) {
                                getLatestRgs();
                            }
                        }
                    } catch (Exception e) {
                        log.error("RepGroupObserver failed on its periodic scan", e);
                    }
                }

                try {
                    // Polls every 2 seconds until some group is cached, then every 30 seconds.
                    Thread.sleep(replicationGroups.isEmpty() ? INIT_DELAY_SECS * 1000 : DELAY_SECS * 1000);
                } catch (InterruptedException e) {
                    // An interrupt ends the scanner just like stop().
                    break;
                }
            }

            log.info("stop RepGroupObserver");
        }
    };

    /**
     * gets RG Ids from the RG table and updates from the RG update table
     */
    private void getLatestRgs() throws ObjectControllerException, ObjectAccessException {
        // first process all RGs, then process updates table
        Iterator<com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo> rgInfos = repGroupClient.getRGIterator();
        while (rgInfos.hasNext()) {
            com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo rgInfo = rgInfos.next();
            // Built from the scanned info before any System RG change made below.
            ReplicationGroupInfoEx group = new ReplicationGroupInfoEx(rgInfo);

            // The local zone's entry in the System RG has no virtual array yet, so it has to be added.
            if (RepGroupHelper.isSystemRg(rgInfo.getId()) && !isLocalVarrayInfoPresent(rgInfo)) {
                // Check again under the lock whether we need to add a virtual array to the System RG,
                // so concurrent updates of the System RG don't overwrite each other.
                InterProcessLock lock = null;
                try {
                    log.info("Looks like system varray has to be added to the System RG, will take a ZK lock and check again");

                    // acquire the global lock for updates of the System RG
                    lock = getSystemRepGroupUpdateLock();
                    // If no lock object comes back, this throws IllegalArgumentException and
                    // aborts the scan. The scanner loop logs it, and the finally block has nothing
                    // to release.
                    Preconditions.checkArgument(null != lock, "Lock object can't be null");
                    log.info("Successfully acquired the lock");

                    // get the latest, as the cost for version mismatch is high at this point
                    rgInfo = repGroupClient.getRG(rgInfo.getId());
                    log.info("Including the system varray to the System RG");
                    // Another node may have added the varray between the first check and taking
                    // the lock. Re-checking the freshly read RG under the lock keeps the entry
                    // from being added twice.
                    if (RepGroupHelper.isSystemRg(rgInfo.getId()) && !isLocalVarrayInfoPresent(rgInfo)) {
                        List<ReplicationGroup.ZoneCosInfo> rgMappings = new ArrayList<>();
                        // Copies the entry that the pre-lock group returns for the current zone
                        // and only sets its virtual array to the system virtual pool.
                        ReplicationGroup.ZoneCosInfo.Builder zoneCosInfoBuilder = group.getZone(zoneScanner.getCurrentZone()).toBuilder();
                        zoneCosInfoBuilder.setVArray(systemVirtualArrayModule.getSystemVirtualPool().toString());
                        rgMappings.add(zoneCosInfoBuilder.build());

                        repGroupClient.addZoneToSystemRg(rgMappings, /* zpm */null);
                        log.info("Finished adding the system varray to the System RG");
                        // the rest is picked up by the next periodic run
                        return;
                    }
                } finally {
                    if (lock != null) {
                        log.info("releasing the lock");
                        lockUtils.releaseLock(lock);
                    }
                }
            }

            log.debug("Processing replication group {}", rgInfo);

            // process rg only if rg has the local zone and it's not in the scanned list
            boolean rgHasLocalZone = ReplicationGroupInfoEx.containZone(rgInfo.getZoneCosList(), zoneScanner.getCurrentZone());
            // Each RG is notified at most once for the life of this object. A group without the
            // local zone is only cached, and it is notified on the first scan that finds the local
            // zone in it.
            if (!scannedReplicationGroups.contains(rgInfo.getId()) && rgHasLocalZone) {
                log.info("found new replication group {}", group);
                notifyFoundNewReplicationGroup(group);
                // The group is marked only after every observer returns. If an observer throws,
                // the scan aborts and the group is notified again on the next run.
                scannedReplicationGroups.add(rgInfo.getId());
            } else {
                // update the latest replication group
                replicationGroups.put(group.getId(), group);
                log.debug("skip existing replication group {}", group);
            }
        }

        Iterator<com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupUpdate> rgUpdates = repGroupClient.getRGUpdateIterator();
        while (rgUpdates.hasNext()) {
            ReplicationGroupUpdateEx newUpdate = new ReplicationGroupUpdateEx(rgUpdates.next());
            String updateKey = newUpdate.getId().toString();
            log.debug("processing replication group update {}", updateKey);

            // process rgupdate only if rg has the local zone and it's not in the scanned list
            // or if the update is for a deleted RG
            URI rgId = RepGroupHelper.extractRGId(updateKey);
            // Every update costs one RG read per scan, including updates already seen.
            ReplicationGroup.ReplicationGroupInfo rgInfo = repGroupClient.getRG(rgId.toString());
            boolean rgHasLocalZone = false;
            boolean updateIncludeLocalZone = false;
            boolean rgDeleted = false;
            if (rgInfo != null) {
                rgHasLocalZone = ReplicationGroupInfoEx.containZone(rgInfo.getZoneCosList(), zoneScanner.getCurrentZone());
                // An update without a zone list never counts as including the local zone.
                if (newUpdate.getZoneCosList() != null) {
                    updateIncludeLocalZone = ReplicationGroupInfoEx.containZone(newUpdate.getZoneCosList(), zoneScanner.getCurrentZone());
                }
           } else {
                // the RG is gone; the update still requires processing
                rgDeleted = true;
            }

            // An update for a deleted RG is delivered regardless of zones. Otherwise the RG or the
            // update itself must name the local zone.
            if (!scannedReplicationGroupUpdates.contains(updateKey) && (rgDeleted || rgHasLocalZone || updateIncludeLocalZone)) {
                log.info("found new replication group update id {}", newUpdate.getId());
                notifyFoundUpdatedReplicationGroup(newUpdate);
                // As with groups, an update is marked only after all observers succeed, so a
                // throwing observer causes a repeat notification next run.
                scannedReplicationGroupUpdates.add(updateKey);
            } else {
                log.debug("replication group update already exists {}", newUpdate.getId());
            }
        }
    }

    /**
     * This method is added to ensure we are adding the local zone and varray info to the system RG.
     * <p>
     * When system rg is not present or malformed (no local zone entry), this function
     * returns true; otherwise, it checks existence of the local zone's varray info.
     * </p>
     */
    private boolean isLocalVarrayInfoPresent(ReplicationGroup.ReplicationGroupInfo rgInfo) {
        for (ReplicationGroup.ZoneCosInfo zoneCosInfo : rgInfo.getZoneCosList()) {
            if (zoneScanner.isCurrentZone(zoneCosInfo.getZoneId())) {
                return zoneCosInfo.hasVArray() && !zoneCosInfo.getVArray().isEmpty();
            }
        }
        return true;
    }

    /**
     * This method notifies all the observers registered of the new replication group.
     */
    private void notifyFoundNewReplicationGroup(ReplicationGroupInfoEx repGroup) {
        // Caching before notifying lets observers look the group up through this class while
        // handling the call.
        replicationGroups.put(repGroup.getId(), repGroup);
        if (observers != null) {
            for (RepGroupObserverInterface observer : observers) {
                observer.foundNewReplicationGroup(repGroup);
            }
        }
    }

    /**
     * This method notifies all the observers registered of the updated replication group.
     */
    private void notifyFoundUpdatedReplicationGroup(ReplicationGroupUpdateEx update) {
        if (observers != null) {
            for (RepGroupObserverInterface observer : observers) {
                observer.foundUpdatedReplicationGroup(update);
            }
        }
    }

    /**
     * This method retrieves the given rg.
     * @throws ObjectControllerException if NOT FOUND
     */
    public ReplicationGroupInfoEx getRg(URI rgId) throws ObjectControllerException {
        ReplicationGroupInfoEx repGroup = getRg(rgId, false);
        if (repGroup == null) {
            throw new ObjectControllerException(Error.ERROR_RG_NOT_FOUND, "on get rg %s not found", new Object[] { rgId });
        }
        return repGroup;
    }

    /**
     * This method retrieves the given rg, with refresh on miss if requested.
     */
    private ReplicationGroupInfoEx getRg(URI rgId, boolean refreshOnMiss) throws ObjectControllerException {
        ReplicationGroupInfoEx result = replicationGroups.get(rgId);
        try {
            if (result == null) {
                ensureHasLatest(rgId, refreshOnMiss);
                // With refreshOnMiss false, a miss still runs a bounded refresh that may cache the
                // group, but this call keeps the null it first read. A later call finds the cached
                // entry.
                if (refreshOnMiss) {
                    result = replicationGroups.get(rgId);
                }
            }
        } catch (ObjectControllerException e) {
            // Only ObjectControllerException escapes. Any other failure is logged and the cached
            // lookup result, null here, is returned.
            throw e;
        } catch (Exception e) {
            log.error("refresh on miss failed when getting rg {}, ", rgId, e);
        }

        return result;
    }

    /**
     * This method retrieves the member variable of ReplicationGroupInfo for the
     * given replication group. This info object contains a name, id, and zoneCosList.
     * @throws ObjectControllerException
     */
    public ReplicationGroupInfo getRgInfo(URI rgId) throws ObjectControllerException {
        return getRg(rgId).getInfo();
    }

    /**
     * This method returns the zone that the given input zone id maps to.
     * @param zone
     * @return mapped zone
     * @throws ObjectControllerException
     */
    public String zoneMapTo(String zone) throws ObjectControllerException {
        ReplicationGroup.ReplicationGroupInfo sysRgInfo = getRgInfo(RepGroupHelper.SYSTEM_RG_ID);
        if (!sysRgInfo.hasZoneMapping()) {
            if (log.isDebugEnabled()) {
                log.debug("system rg doesn't have zone mapping");
            }
            return zone;
        }
        if (log.isDebugEnabled()) {
            log.debug("system rg has zone mapping {}", sysRgInfo.getZoneMapping());
        }
        // The first pair whose source equals the zone wins. A zone with no pair maps to itself.
        for (ReplicationGroup.ZoneMappingPair zoneMappingPair : sysRgInfo.getZoneMapping().getZoneMappingList()) {
            if (zoneMappingPair.getZoneIdFrom().equals(zone)) {
                return zoneMappingPair.getZoneIdTo();
            }
        }
        return zone;
    }

    /**
     * Retrieve rgs for cos, the cos might not be local
     * @param cos
     * @return
     */
    public List<URI> getRgsForCos(URI cos) {
        List<URI> repGroupsForCos = new ArrayList<URI>();
        for (Entry<URI, ReplicationGroupInfoEx> entry : replicationGroups.entrySet()) {
            if (entry.getValue().contains(cos)) {
                repGroupsForCos.add(entry.getKey());
            }
        }
        return repGroupsForCos;
    }

    /**
     * this method returns a zone for cos by checking the repgroup
     * @param cos
     * @return
     */
    public URI getZoneForCos(URI cos) {
        for (Entry<URI, ReplicationGroupInfoEx> entry : replicationGroups.entrySet()) {
            if (entry.getValue().contains(cos)) {
                List<ZoneCosInfo> pairs = entry.getValue().getCosList();
                //get abs other zone for both anywhere access
                return URI.create(pairs.get(pairs.size() > 1 ? 1 : 0).getZoneId());
            }
        }
        return null;
    }

    /**
     * returns zone for cos and repgroup
     * @param rgId
     * @param cos
     * @return
     * @throws ObjectControllerException
     */
    public URI getZoneForRgAndCos(URI rgId, URI cos) throws ObjectControllerException {
        ReplicationGroupInfoEx repGroup = getRg(rgId);
        List<ZoneCosInfo> pairs = repGroup.getCosList();
        for (ZoneCosInfo zoneCosInfo : pairs) {
            // Every varray string must parse as a URI, or URI.create throws
            // IllegalArgumentException.
            URI cosId = URI.create(zoneCosInfo.getVArray());
            if (cosId.equals(cos)) {
                return URI.create(zoneCosInfo.getZoneId());
            }
        }
        return null;
    }

    /**
     * Get cos for rg and zone
     *
     * @param rgId
     * @param zone - null zone means find all
     * @param negativeZoneFilter - if true, filter is to return cos of all other zones
     * @param findAll - if true, find all cos matching zone filter, otherwise return the first found
     * @return
     */
    public List<URI> getCosForRgAndZone(URI rgId, URI zone, boolean negativeZoneFilter, boolean findAll) throws ObjectControllerException {
        return getCosForRgAndZone(rgId, zone, negativeZoneFilter, findAll, false);
    }

    /**
     * Get cos for rg and zone
     *
     * @param rgId
     * @param zone - null zone means find all
     * @param negativeZoneFilter - if true, filter is to return cos of all other zones
     * @param findAll - if true, find all cos matching zone filter, otherwise return the first found
     * @param refreshOnMiss - if true, refresh RG if the given RG is NOT found
     * @return
     */
    public List<URI> getCosForRgAndZone(URI rgId, URI zone, boolean negativeZoneFilter, boolean findAll, boolean refreshOnMiss) throws ObjectControllerException {
        log.debug("getCosForRgAndZone: rg {}, zone {}", rgId, zone);
        // The RG must be found even when the System RG shortcut below would answer without its
        // pairs.
        ReplicationGroupInfoEx repGroup = getRg(rgId, refreshOnMiss);
        if (repGroup == null) {
            throw new ObjectControllerException(Error.ERROR_RG_NOT_FOUND, "rg %s not found", new Object[] { rgId });
        }

        List<URI> cosList = new ArrayList<URI>();

        // the following condition checks if 
        // 1. the RG is a System RG 
        // 2. if it's NOT One sided (searching for current zone) and if 
        // 3. if it's current zone (current zone)

        // If the above conditions are all true then we need to return the system virtual pool
        if (RepGroupHelper.isSystemRg(rgId.toString()) && !negativeZoneFilter && zone != null && zoneScanner.isCurrentZone(zone.toString())) {
            log.debug("System RG, hence returning the system varray");
            cosList.add(systemVirtualArrayModule.getSystemVirtualPool());
            return cosList;
        }

        List<ZoneCosInfo> pairs = repGroup.getCosList();
        log.debug("found {} zonecos pairs for RG {}", pairs.size(), rgId);
        for (ZoneCosInfo pair : pairs) {
            log.debug("checking zonecos {}:{}", pair.getZoneId(), pair.getVArray());
            URI zoneId = URI.create(pair.getZoneId());
            // A null zone keeps every pair. With negativeZoneFilter false, only pairs of the given
            // zone are kept. With it true, only pairs of other zones are kept. Example: pairs Z1,
            // Z2, Z3, zone Z1, negativeZoneFilter true and findAll false give the cos of Z2 only.
            if (zone != null && (!negativeZoneFilter || zoneId.equals(zone)) && (negativeZoneFilter || !zoneId.equals(zone))) {
                continue;
            }
            cosList.add(URI.create(pair.getVArray()));
            if (!findAll) {
                return cosList; 
            }
        }
        return cosList;
    }

    /**
     * this method returns the zones controlled by the given replication group
     * @param rgId
     * @return
     * @throws ObjectControllerException
     */
    public List<URI> getActualZones(URI rgId) throws ObjectControllerException {
        // Refresh with a bounded wait, then return all zones except failed ones.
        ensureHasLatest(rgId);
        return getZonesForRg(rgId, false, true);
    }

    /**
     * this method returns the zones controlled by the given replication group
     * @param rgId
     * @return
     * @throws ObjectControllerException
     */
    public List<URI> getZonesForRg(URI rgId, boolean excludeCurrentZone) throws ObjectControllerException {
        return getZonesForRg(rgId, excludeCurrentZone, true);
    }

    /**
     * this method returns the zones controlled by the given replication group
     * @param rgId
     * @param excludeFailedZones whether to exclude failed zones
     * @return
     * @throws ObjectControllerException
     */
    public List<URI> getZonesForRg(URI rgId, boolean excludeCurrentZone, boolean excludeFailedZones) throws ObjectControllerException {
        List<URI> zones = new ArrayList<URI>();
        
        ReplicationGroupInfoEx repGroup = getRg(rgId, true);
        List<ZoneCosInfo> pairs = repGroup.getCosList();
        log.debug("getZonesForRg: rg {}, # zone-cos pairs {}", rgId, pairs.size());
        
        Set<String> failedZones = null;
        if (excludeFailedZones) {
            // Failed zones are read from the System RG's failed-zone mapping. When rgId is the
            // System RG itself, the group already loaded is reused.
            ReplicationGroupInfoEx sysRg = 0 == RepGroupHelper.SYSTEM_RG_ID.compareTo(rgId) ? repGroup : getRg(RepGroupHelper.SYSTEM_RG_ID, true);
            failedZones = ReplicationGroupHandler.getFailedZones(sysRg.getFailedZoneMapping());
        }
        
        for (ZoneCosInfo pair : pairs) {
        	URI zoneId = URI.create(pair.getZoneId());
            // && binds tighter than ||, so a pair is skipped if it is the current zone (when
            // excluded) or a failed zone (when failed zones are excluded).
            if (excludeCurrentZone && zoneScanner.getCurrentZone().equals(zoneId) || 
            		failedZones != null && failedZones.contains(zoneId.toString())) {
                continue;
            }
            zones.add(zoneId);
        }
        return zones;
    }

    /**
     * Gets current list of failed zones
     * @return
     * @throws ObjectControllerException
     */
    public Set<URI> getFailedZones() throws ObjectControllerException {
        ReplicationGroupInfoEx sysRg = getRg(RepGroupHelper.SYSTEM_RG_ID, true);
        Set<String> failedZones = ReplicationGroupHandler.getFailedZones(sysRg.getFailedZoneMapping());
        Set<URI> failedZonesURISet = new HashSet<URI>();
        if (failedZones != null) {
            for (String failedZone : failedZones) {
                failedZonesURISet.add(URI.create(failedZone));
            }
        }
        return failedZonesURISet;
    }	
    
    /**
     * this method checks if zones in replication group
     * @param rgId the replication group
     * @param zone the zone of concern
     * @param shouldContain true if check that the replication group contains the zone; false if check that the replication group is missing the zone
     * @throws ObjectControllerException if replication group does not contain or does not miss the given zone
     */
    public void checkRgHasZone(URI rgId, URI zone, boolean shouldContain) throws ObjectControllerException {
        boolean retried = false;
        while (true) {
            // This always excludes the current zone and failed zones, so those zones always count
            // as missing from the RG.
            boolean contains = getZonesForRg(rgId, true).contains(zone);
            if (contains && shouldContain || !contains && !shouldContain) {
                if (log.isDebugEnabled()) {
                    log.debug("rg {} has change - zone {} shouldContain {}", new Object[] { rgId, zone, shouldContain });
                }
                return;
            }

            // Exception if after retry
            if (retried) {
                throw new ObjectControllerException(Error.ERROR_INTERNAL, "[rg] %s [contains] %b [zone] %s [shouldContain] %b", 
                    new Object[] {  rgId, contains, zone, shouldContain });
            }

            // do on request refresh
            ensureHasLatest(rgId, true);
            retried = true;
        }
    }

    public void ensureHasLatest(URI rgId) throws ObjectControllerException {
        ensureHasLatest(rgId, false);
    }
    
    private void ensureHasLatest(URI rgId, boolean shouldWait) throws ObjectControllerException {
        log.debug("ensure latest for rg {}", rgId);
        // Only the caller whose putIfAbsent inserts the future does the fetch. Any caller that
        // finds a future already there waits on it and then reads the group itself. So concurrent
        // misses for one RG id share a single refresh.
        SettableFuture<Boolean> existing = refreshMap.putIfAbsent(rgId, SettableFuture.<Boolean> create());
        ReplicationGroup.ReplicationGroupInfo rgInfo;
        if (existing != null) {
            try {
                if (shouldWait) {
                    // wait indefinitely
                    log.debug("wait for refresh of rg {}", rgId);
                    existing.get();
                } else {
                    // wait finite time
                    log.debug("wait with timeout for refresh of rg {}", rgId);
                    // The bounded wait is 60 seconds. On timeout, callers get ERROR_TIMEOUT.
                    existing.get(60, TimeUnit.SECONDS);
                }
                // A waiter does not receive the refresher's result. It reads the RG from the
                // client again and caches that copy below.
                rgInfo = repGroupClient.getRG(URIUtils.fromURI(rgId));
                if (rgInfo == null) {
                    // The System RG is never dropped from the cache, even when the client no
                    // longer returns it.
                    if (0 != RepGroupHelper.SYSTEM_RG_ID.compareTo(rgId)) {
                        replicationGroups.remove(rgId);
                    }
                    log.warn("rg id {} not found on refresh", rgId);
                    return;
                }
            } catch (TimeoutException e) {
                // Failing the shared future also fails every other caller still waiting on it,
                // unless the refresher has already completed it.
                existing.setException(e);
                throw new ObjectControllerException(Error.ERROR_TIMEOUT, e, "timed out waiting for refresh of rg %s", new Object[] { rgId });
            } catch (ExecutionException e) {
                // Propagate the cause, if possible
                existing.setException(e);
                // Waiters rethrow the refresher's own ObjectControllerException unchanged. Any
                // other cause is wrapped as an internal error.
                if (e.getCause() instanceof ObjectControllerException) {
                    ObjectControllerException oce = (ObjectControllerException) e.getCause();
                    throw oce;
                }
                throw new ObjectControllerException(Error.ERROR_INTERNAL, e, "exception waiting for refresh of rg %s", new Object[] { rgId });
            } catch (InterruptedException e) {
                existing.setException(e);
                // Restore the interrupt flag so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
                throw new ObjectControllerException(Error.ERROR_INTERRUPTED, e, "exception waiting for refresh of rg %s", new Object[] { rgId });
            }
        } else {
            // The putIfAbsent above returned null, so this is the future this call just inserted.
            SettableFuture<Boolean> future = refreshMap.get(rgId);
            try {
                rgInfo = repGroupClient.getRG(URIUtils.fromURI(rgId));
                // The future completes before the null check, so waiters wake even when the RG no
                // longer exists.
                future.set(true);
                if (rgInfo == null) {
                    if (0 != RepGroupHelper.SYSTEM_RG_ID.compareTo(rgId)) {
                        replicationGroups.remove(rgId);
                    }
                    log.warn("rg id {} not found on refresh", rgId);
                    return;
                }
            } catch (Exception e) {
                future.setException(e);
                log.error("exception on refresh of rg {}", rgId);
                throw e;
            } finally {
                // Removing the entry even on failure means the next caller starts a fresh fetch
                // instead of waiting on a finished future.
                refreshMap.remove(rgId);
            }
        }
        ReplicationGroupInfoEx group = new ReplicationGroupInfoEx(rgInfo);
        replicationGroups.put(rgId, group);
        log.debug("latest for rg id {}, from db {}", rgId, group);
    }

    /**
     * A group is added once per matching pair, so a zone listed twice adds the group twice.
     */
    public List<ReplicationGroupInfoEx> getRepGroupsContainingZone(URI zone) {
        List<ReplicationGroupInfoEx> replicationGroupInfoExList = new ArrayList<>();
        for (ReplicationGroupInfoEx replicationGroupInfoEx : replicationGroups.values()) {
            for (ZoneCosInfo zoneCos : replicationGroupInfoEx.getCosList()) {
                if (URI.create(zoneCos.getZoneId()).equals(zone)) {
                    replicationGroupInfoExList.add(replicationGroupInfoEx);
                }
            }
        }
        return replicationGroupInfoExList;
    }

    /**
     * Given an RG, find the corresponding zone , cos pairs
     *
     * @param rgId
     * @return list of zone cos pair
     */
    public List<ZoneCosInfo> getZoneCosPair(URI rgId) throws ObjectControllerException {
        ReplicationGroupInfoEx repGroup = getRg(rgId, true);
        List<ZoneCosInfo> result = null;
        if (repGroup != null) {
            result = repGroup.getCosList();
        }
        log.debug("zone cos pair for {} is {}", rgId, result);
        return result;
    }
    
    /**
     * Check if the replication group exists by checking the dataservices DB
     * NEVER RETHROWS EXCEPTION; use {@link #alreadyHasKnowledgeOf(URI)} to avoid the DB check.
     * @param rgId
     * @return
     */
    public boolean hasKnowledgeOf(URI rgId) {
        try {
            // Any failure, including not found, is reported as no knowledge.
            return getRg(rgId, true) != null;
        } catch (Exception e) {
            log.debug("Caught exception getting rg; claiming no knowledge of {}: ", rgId, e);
            return false;
        }
    }

    /**
     * Check if we are already aware of the replication group by checking the local
     * replicationGroups data store.
     *
     * @param rgId
     * @return
     */
    public boolean alreadyHasKnowledgeOf(URI rgId) {
        return replicationGroups.get(rgId) != null;
    }

    /**
     * Return an RG->Cos map for the given zone
     *
     * @param zone
     * @return
     */
    public Map<URI, URI> getRgCosMappingForZone(URI zone) {
        Map<URI, URI> rgCosMapping = new HashMap<URI, URI>();
        for (ReplicationGroupInfoEx replicationGroupInfoEx : replicationGroups.values()) {
            for (ZoneCosInfo zoneCos : replicationGroupInfoEx.getCosList()) {
                if (URI.create(zoneCos.getZoneId()).equals(zone)) {
                    // If a group lists the zone twice, the later pair's cos replaces the earlier
                    // one.
                    rgCosMapping.put(replicationGroupInfoEx.getId(), URI.create(zoneCos.getVArray()));
                }
            }
        }
        return rgCosMapping;
    }

    /**
     * Returns scannedReplicationGroups, the list of replication groups currently being managed by this observer.
     * @return scannedReplicationGroups
     */
    public List<String> getScannedReplicationGroups() {
        // This is the live list the scanner appends to, not a copy.
        return scannedReplicationGroups;
    }

    private InterProcessLock getSystemRepGroupUpdateLock() throws ObjectAccessException {
        // Waits up to LOCK_TIMEOUT_SEC seconds for the cluster-wide System RG lock.
        return lockUtils.tryAcquireLock(SYSTEM_RG_UPDATE_LOCK_NAME, LOCK_TIMEOUT_SEC);
    }

    public Map<URI, ReplicationGroupInfoEx> getReplicationGroups() {
        // This is the live cache map, updated by scans and refreshes while callers read it.
        return replicationGroups;
    }
}
