/*
 * Reads and updates two records in the vnest key-value store: the temporarily failed zone list
 * stored for the current zone, and one shared heart beat black list of zone ids. Reads decode the
 * stored bytes as protobuf messages into a new mutable list, and a missing key gives an empty
 * list. addBlackList and removeBlackList are read-modify-write cycles: they take the static lock,
 * call getBlackList, change the list and write the whole message back under the same key. The lock
 * is a JVM-wide ReentrantLock, so it orders these updates only within one process.
 */
package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.protocol.geo.GeoTempFailedZoneMessages.GeoTempFailedZoneList;
import com.emc.storageos.data.protocol.geo.GeoTempFailedZoneMessages.HeartBeatBlackList;
import com.emc.storageos.data.protocol.geo.GeoTempFailedZoneMessagesHandler;
import com.emc.storageos.vnestclient.ViprNestClient;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;

public class TempFailureDetectorHelper {

    private static final ViprLogger log = ViprLoggerFactory.getLogger(TempFailureDetectorHelper.class);

    /**
     * The current zone's URI string is appended, giving one failed-zone record per zone.
     */
    public static final String TEMP_FAILURE_KEY_PREFIX = "/tempFailedZonesFor/";

    /**
     * Used as the whole key with nothing appended, so every zone reads and writes the same black
     * list record.
     */
    private static final String HEART_BEAT_BLACK_LIST_PREFIX = "/heartBeatBlackListfor/";

    /**
     * Held across the read, change and write in addBlackList and removeBlackList so two concurrent
     * updates in this JVM cannot overwrite each other's change; being public, other code can take
     * it too.
     */
    public static final Lock blockedZonesVnestLock = new ReentrantLock();

    @Autowired
    private ZoneScanner zoneScanner;

    @Autowired
    ViprNestClient viprNestClient;

    public TempFailureDetectorHelper() {
    }


    /**
     * get failed zone list known by the current zone from vnest
     * 
     * @throws ObjectControllerException
     */
    public List<String> getTempFailedZones() throws ObjectControllerException {

        // Before ZoneScanner has found the local zone this falls back to ZoneUUIDManager's local
        // id.
        URI zoneId = zoneScanner.getCurrentZone();

        String vnestKeyPath = TEMP_FAILURE_KEY_PREFIX + zoneId.toString();

        List<String> failedZones = new ArrayList<>();
        try {
            IndexValue value = viprNestClient.getKV(vnestKeyPath);

            if (value != null) {
                List<String> failedZonesFromReq = GeoTempFailedZoneList.parseFrom(value.serialize()).getTempFailedZoneList();
                failedZones.addAll(failedZonesFromReq);
            }

        } catch (ObjectControllerException e) {
            // A missing key only means nothing was recorded, so it yields the empty list; any
            // other store error reaches the caller.
            if (e.getError().equals(Error.ERROR_KEY_NOT_FOUND)) {
                log.debug("No failed zones in Vnest for zone {}", zoneId);
            } else {
                throw e;
            }
        } catch (IOException e) {
            // A parse failure is logged and the empty list is returned, so callers see "no failed
            // zones" rather than an error.
            log.error("Error in getting temp failed zone list", e);
        }

        log.debug("List of retrieved failed zones from vnest: '{}'", failedZones);
        return failedZones;
    }

    /**
     * Determine if the passed in zoneId is in the temp failure zone list
     * 
     * @throws ObjectControllerException
     */
    public boolean isFailedZone(URI zoneId)
            throws ObjectControllerException {
        List<String> failedZones = getTempFailedZones();
        // Matches on the URI's string form, so the stored entries must be written exactly as
        // zoneId.toString() prints.
        return failedZones.contains(zoneId.toString());
    }

    /**
     * Get heart beat black list from vnest
     * 
     * @throws ObjectControllerException
     */
    public List<String> getBlackList() throws ObjectControllerException {
        String vnestKeyPath = HEART_BEAT_BLACK_LIST_PREFIX;

        List<String> blackList = new ArrayList<>();
        try {
            IndexValue value = viprNestClient.getKV(vnestKeyPath);

            if (value != null) {
                List<String> blockedZonesFromReq = HeartBeatBlackList.parseFrom(value.serialize()).getBlockedZoneList();

                blackList.addAll(blockedZonesFromReq);
            }

        } catch (ObjectControllerException e) {
            if (e.getError().equals(Error.ERROR_KEY_NOT_FOUND)) {
                log.debug("No black list in Vnest");
            } else {
                log.error("Error in getting heart beat black list", e);
                throw e;
            }
        } catch (IOException e) {
            log.error("Error in getting heart beat black list", e);
            // Turning a parse failure into ERROR_INTERNAL makes addBlackList and removeBlackList
            // stop before writing, instead of rewriting the record from an empty list.
            ObjectControllerException ex = new ObjectControllerException(Error.ERROR_INTERNAL, e);
            throw ex;
        }

        log.debug("List of retrieved heart beat black list from vnest: '{}'", blackList.toString());

        return blackList;
    }

    /**
     * zoneId must be a valid URI string; URI.create throws IllegalArgumentException before the
     * lock is taken otherwise.
     */
    public void addBlackList(String zoneId) throws ObjectControllerException {
        log.debug("adding zone {} to black list", zoneId);

        URI targetZoneId = URI.create(zoneId);

        blockedZonesVnestLock.lock();
        try {
            // Only zones currently known to ZoneScanner may be blocked; an unknown id fails with
            // ERROR_INTERNAL and nothing is written.
            if (!this.zoneScanner.getZones().contains(targetZoneId)) {
                throw new ObjectControllerException(Error.ERROR_INTERNAL, "%s not exists in the zone list", zoneId);
            }

            log.debug("lock got");
            List<String> blackList = getBlackList();

            // A zone already present is left as is and no write happens, so the list never holds
            // duplicates through this path.
            if (!blackList.contains(zoneId)) {
                blackList.add(zoneId);

                HeartBeatBlackList blockedZonesList = GeoTempFailedZoneMessagesHandler.consructHeartBeatBlackList(blackList);
                log.debug("vnest key: '{}', inserted value: '{}'", HEART_BEAT_BLACK_LIST_PREFIX, blockedZonesList);
                // The whole list is written back under the single shared key, replacing the
                // earlier value.
                viprNestClient.insertKV(HEART_BEAT_BLACK_LIST_PREFIX, blockedZonesList.toByteString());
                log.debug("status for vnest insert operation: 'SUCCESS'");
            } else {
                log.debug("zone {} already in black list", zoneId);
            }
        } catch (ObjectControllerException e) {
            log.error("add black list for zone {} hit exception: ", zoneId, e);
            throw e;
        } finally {
            // Released in finally so a failed read or write does not leave the lock held.
            blockedZonesVnestLock.unlock();
        }
    }

    /**
     * Removing a zone that is not in the list is an error, not a no-op; the throw happens inside
     * the try, so it is logged and the lock is still released.
     */
    public void removeBlackList(String zoneId) throws ObjectControllerException {
        log.debug("removing zone {} from black list", zoneId);

        blockedZonesVnestLock.lock();
        try {
            log.debug("lock got");

            List<String> blackList = getBlackList();

            if (blackList.contains(zoneId)) {
                blackList.remove(zoneId);

                HeartBeatBlackList blockedZonesList = GeoTempFailedZoneMessagesHandler.consructHeartBeatBlackList(blackList);

                log.debug("vnest key: '{}', inserted value: '{}'", HEART_BEAT_BLACK_LIST_PREFIX, blockedZonesList);
                viprNestClient.insertKV(HEART_BEAT_BLACK_LIST_PREFIX, blockedZonesList.toByteString());
                log.debug("status for vnest insert operation: 'SUCCESS'");
            } else {
                log.debug("zone {} not exists in the black list " + zoneId);
                throw new ObjectControllerException(Error.ERROR_INTERNAL, "%s not exists in the black list", zoneId);
            }
        } catch (ObjectControllerException e) {
            log.error("remove from black list for zone {} hit exception: ", zoneId, e);
            throw e;
        } finally {
            blockedZonesVnestLock.unlock();
        }
    }

}
