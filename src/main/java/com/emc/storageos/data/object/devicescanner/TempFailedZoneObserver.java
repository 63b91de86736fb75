package com.emc.storageos.data.object.devicescanner;

import com.emc.storageos.data.object.directoryclient.TempFailedZoneClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempFailedZone;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempFailedZoneList;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempOutageStatus;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.ZoneAndTempOutageStatusPair;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Polls the temp failed zone list for each scanned replication group on a background thread and
 * caches the latest list per group.
 */
public class TempFailedZoneObserver {
    private static final ViprLogger log = ViprLoggerFactory.getLogger(TempFailedZoneObserver.class);

    /**
     * Passed to Thread.sleep, so it is 2000 ms; it is used only while the cache is still empty, so
     * early failures retry quickly.
     */
    private static final int INIT_DELAY_MILLIS = 2000;//2 seconds if no rt
    private static final int DELAY_MILLIS = 30 * 1000;//30 seconds to sleep for check

    @Autowired
    private ZoneScanner zoneScanner;

    @Autowired
    private TempFailedZoneClient tempFailedZoneClient;

    @Autowired
    private RepGroupObserver repGroupObserver;

    private  Map<String, TempFailedZoneList>  scannedTempFailedZonesMap = Collections.synchronizedMap(new HashMap<>());

    private volatile boolean stop;

    /**
     * Each call starts a new thread; stop() only sets the flag, so a running loop ends after its
     * current sleep.
     */
    public void start() {
        this.stop = false;
        Thread thread = new Thread(startScanner);
        thread.start();
    }

    public void stop() {
        this.stop = true;
    }

    private Runnable startScanner = new Runnable() {
        @Override
        public void run() {
            log.info("start TempFailedZoneObserver");
            while (!stop) {
                try {
                    log.info("starting to retrieve latest temp failed zone");
                    getLatestTempFailedZoneList();
                } catch (Exception e) {
                    log.error("failed to retrieve latest temp failed zone from rt", e);
                }

                try {
                    Thread.sleep(scannedTempFailedZonesMap.isEmpty() ? INIT_DELAY_MILLIS : DELAY_MILLIS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            log.info("stop TempFailedZoneObserver");
        }
    };

    /**
     * A null list leaves the group's earlier entry in place, and entries are never removed, so a
     * group keeps its last known list.
     */
    private void getLatestTempFailedZoneList()  throws ObjectControllerException {
        List<String> rgIds = repGroupObserver.getScannedReplicationGroups();
        for (String rgId : rgIds) {
            TempFailedZoneList tempFailedZoneList =  tempFailedZoneClient.getTempFailedZoneList(rgId);
            if (tempFailedZoneList != null) {
                scannedTempFailedZonesMap.put(rgId, tempFailedZoneClient.getTempFailedZoneList(rgId));
            }
        }
    }

    public List<String> getTempFailedZoneIds(String rgId) throws ObjectControllerException{
        List<String> res = new LinkedList<>();

        // Fetches on the caller's thread if nothing has been cached yet.
        if (scannedTempFailedZonesMap.isEmpty()) {
            getLatestTempFailedZoneList();
        }

        if (!scannedTempFailedZonesMap.isEmpty()) {
            TempFailedZoneList curList = scannedTempFailedZonesMap.get(rgId);
            if (curList != null) {
                for (TempFailedZone zone : curList.getTempFailedZonesList()) {
                    res.add(zone.getZoneId());
                }
            }
        }
        // Empty, not null, when the group has no cached list.
        return res;
    }

    /**
     * Whether a read for the zone should be served from this zone's copy instead: only when the
     * caller accepts possibly stale data and the zone is in the group's temp failed list.
     */
    public boolean isZoneFailed(String rgId, String zoneId, boolean isStaleAllowed) throws ObjectControllerException {
        return isStaleAllowed && getTempFailedZoneIds(rgId).contains(zoneId);
    }

    //return the temp outage status of a given zone within a rg even if the zone is not temp failed
    //not care about the tempfailedz's position in the list, just a quick scan the list and match the given zone to get the status
    //note that the failedzoneid in the list should match the given failedzoneid from failover request, plus the pair should exist in the list
    public TempOutageStatus getTempFailedZoneStatusByZoneId(String rgId, String failedZoneId, String zoneId) throws ObjectControllerException{
        // Same lazy fetch as getTempFailedZoneIds when nothing has been cached yet.
        if (scannedTempFailedZonesMap.isEmpty()) {
            getLatestTempFailedZoneList();
        }

        if (!scannedTempFailedZonesMap.isEmpty()) {
            TempFailedZoneList curList = scannedTempFailedZonesMap.get(rgId);
            if (curList != null) {
                for (TempFailedZone zone : curList.getTempFailedZonesList()) {
                    if (zone.getZoneId().equals(failedZoneId)) {
                        for (ZoneAndTempOutageStatusPair pair : zone.getZoneAndStatusPairsList()) {
                            if (zoneId.equals(pair.getZoneId())) {
                                return pair.getTempOutageStatus();
                            }
                        }
                        // Only the first entry whose id matches failedZoneId is searched; a later
                        // entry with the same id is never checked.
                        break;
                    }
                }
            }
        }
        log.error("cannot retrieve zone status based on given zone id: {}", zoneId);
        // Reached whenever no pair matched, including an unknown group or failed zone.
        throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT, "no temp outage status associated with %s:%s", rgId, zoneId);
    }

}
