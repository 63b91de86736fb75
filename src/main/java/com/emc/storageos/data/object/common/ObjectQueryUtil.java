/*
 * Coordinates object metadata queries across zones and directories. groupEntryList turns raw
 * directory list entries into a zone → directory → object-id map, filling a shared id→name map as
 * it goes. Query tasks built from that grouping are throttled by checkAndWaitQueryTasks. Finished
 * responses are handed to processObjectQueryResponse, which needs the same id→name map to name
 * each result. checkAndSetTempFailedZone decides whether an owner zone is treated as temporarily
 * failed, recording the failure when the detector reports it.
 */
package com.emc.storageos.data.object.common;

import com.emc.storageos.data.object.RESTAccess.ObjectQueryResult;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.directoryService.impl.ObjectQueryTask;
import com.emc.storageos.data.object.directoryclient.TempFailedZoneClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectRecordsHandler;
import com.emc.storageos.data.object.types.ListEntryIndexKey;
import com.emc.storageos.data.object.utils.TempFailureDetectorHelper;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class ObjectQueryUtil {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ObjectQueryUtil.class);

    /**
     * Blocks until fewer than maxTasks tasks remain pending, draining finished tasks into
     * objQueryEntryList and removing them from queryTasks. Example: maxTasks 4 with 5 pending, 2
     * of them done: both are processed, 3 remain, and the method returns without sleeping.
     */
    public static void checkAndWaitQueryTasks(List<ObjectQueryTask> queryTasks, KeypoolData kpData,
            List<ObjectQueryResult.ObjectQueryEntry> objQueryEntryList, Map<String, String> objectIdNameMap, int maxTasks)
            throws ObjectControllerException {

        if (queryTasks.size() == 0) {
            return;
        }

        while (queryTasks.size() >= maxTasks) {
            // Iterating over a copy lets finished tasks be removed from the list inside the loop
            // without a ConcurrentModificationException.
            ObjectQueryTask[] tasks = queryTasks.toArray(new ObjectQueryTask[queryTasks.size()]);
            for (ObjectQueryTask task : tasks) {
                if (task.isDone()) {
                    // The task already reports done, so a zero wait is enough to collect its
                    // response.
                    DirectoryRecords.ObjectQueryResponse resp = task.waitFinish(0L);
                    processObjectQueryResponse(resp, kpData, objectIdNameMap, objQueryEntryList, task.getOwnerZone());
                    queryTasks.remove(task);
                }

            } // for each task

            _log.debug("ObjectQuery: keypool {}, pending requests {}, max requests {}", new Object[] { kpData.KeypoolId, queryTasks.size(), maxTasks});
            // The non-empty check also ends the loop when maxTasks is zero or negative, since the
            // size test alone would then stay true once the list is drained.
            if (queryTasks.size() >= maxTasks && queryTasks.size() != 0) {
                try {
                    long waitQueryResponseMillis = 10;
                    Thread.sleep(waitQueryResponseMillis);
                } catch (InterruptedException e) {
                    // An interrupt during the 10 ms poll is converted to ERROR_INTERRUPTED,
                    // leaving the unfinished tasks in the list.
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERRUPTED, e);
                }
            } else {
                break;
            }
        } // while there are too many query tasks running

    }

    /**
     * Builds a zone → directory → object-id map from a directory listing, and records each
     * object's id→name pair in objectIdNameMap for later use by processObjectQueryResponse.
     * Entries with empty values are skipped entirely and recorded nowhere.
     */
    public static Map<String, Map<URI, SortedSet<String>>> groupEntryList(List<DirectoryRecords.DirectoryKVEntry> listResult, KeypoolData kpData,
            Map<String, String> objectIdNameMap, TempFailedZoneClient tempFailedZoneClient,
            TempFailureDetectorHelper tempFailureDetectorHelper, DirectoryClient directoryClient, ZoneScanner zoneScanner)
            throws ObjectControllerException, IOException {
        Map<String, Map<URI, SortedSet<String>>> zoneDirObjMap = new HashMap<>();
        // One shared placeholder key is used for all objects owned by another zone, since their
        // directory ids are only looked up locally.
        URI remoteZoneDummyURI = URI.create("remoteZoneDummyURI");

        for (DirectoryRecords.DirectoryKVEntry entry : listResult) {
            if (entry.getValue().isEmpty()) {
                _log.info("empty value for list entry {}", entry);
                continue;
            }

            // get object name from key
            ListEntryIndexKey indexKey = ListEntryIndexKey.create(entry.getSchemaKey());
            String objectName = indexKey.getKey().getChild();

            // get object id from value
            DirectoryRecords.DirectoryTableListValueEntry valueEntry = DirectoryRecords.DirectoryTableListValueEntry.parseFrom(entry.getValue());
            String objectId = valueEntry.getOid();

            // add objectId and objectName into the map
            objectIdNameMap.put(objectId, objectName);

            // if object owner zone exists, check whether the owner zone
            // is temporarily failed or not
            String zone;
            // Without a recorded owner zone, the object is treated as local; a temporarily failed
            // owner zone also falls back to the local zone.
            if (valueEntry.hasObjectOwnerZone()) {
                zone = valueEntry.getObjectOwnerZone();
                boolean isTempFailedZone = checkAndSetTempFailedZone(RepGroupHelper.extractRepGroup(kpData.CoS), zone,
                    kpData.isStaleAllowed, tempFailedZoneClient, tempFailureDetectorHelper);
                if (isTempFailedZone) {
                    _log.debug("ownerZone {} temporarily failed, set ownerZone to local zone", zone);
                    zone = zoneScanner.getCurrentZone().toString();
                }
            } else {
                zone = zoneScanner.getCurrentZone().toString();
            }

            //check if the zone is blacklisted

            if (directoryClient.zoneFailed(kpData.CoS, zone)) {
                // For a failed zone, the directory client names the owner to use instead; a null
                // answer makes Preconditions throw NullPointerException.
                zone = directoryClient.getObjectEntryOwner(kpData.CoS, objectId, zone);
                Preconditions.checkNotNull(zone);
            }

            URI directoryId;
            // Only local objects get a real directory id; for example local objects a and b in
            // directory d1 and remote object c in zone z2 give {local: {d1: [a, b]}, z2:
            // {placeholder: [c]}}.
            if (zone.equals(zoneScanner.getCurrentZone().toString())) {
                // get the directoryId if this object is from local zone
                directoryId = directoryClient.getDirectoryId(kpData.CoS, objectId);
            } else {
                directoryId = remoteZoneDummyURI;
            }

            /*
             * build the map:
             *
             * zone0
             * dir0: obj0, obj1, obj2
             * dir1: obj3, obj4
             * zone1
             * dir2: obj5, obj6, obj7
             * dir3: obj8, obj9
             */
            Map<URI, SortedSet<String>> dirObjMap = zoneDirObjMap.get(zone);
            if (dirObjMap == null) {
                dirObjMap = new HashMap<>();
                zoneDirObjMap.put(zone, dirObjMap);
            }

            if (!dirObjMap.containsKey(directoryId)) {
                // TreeSet keeps each directory's object ids sorted and free of duplicates.
                SortedSet<String> objectIdSet = new TreeSet<>();
                objectIdSet.add(objectId);
                dirObjMap.put(directoryId, objectIdSet);
            } else {
                dirObjMap.get(directoryId).add(objectId);
            }
        } // for each list entry

        return zoneDirObjMap;
    }

    /**
     * Converts one query response into result entries appended to objQueryEntryList, naming each
     * through objectIdNameMap. A null or empty response list adds nothing.
     */
    public static void processObjectQueryResponse(DirectoryRecords.ObjectQueryResponse resp, KeypoolData kpData, Map<String, String> objectIdNameMap,
            List<ObjectQueryResult.ObjectQueryEntry> objQueryEntryList, String ownerZone) throws ObjectControllerException {
        List<DirectoryRecords.ObjectQueryEntry> objectQueryResultList = resp.getEntriesList();
        if (objectQueryResultList == null || objectQueryResultList.isEmpty()) {
            return;
        }

        for (DirectoryRecords.ObjectQueryEntry entry : objectQueryResultList) {
            // Objects that are missing, expired or lack the requested version are dropped silently
            // rather than treated as errors.
            if (entry.hasStatus() && (entry.getStatus() == DirectoryRecords.DirectoryOperationStatus.ERROR_OBJECT_NOT_FOUND ||
                    entry.getStatus() == DirectoryRecords.DirectoryOperationStatus.ERROR_OBJECT_EXPIRED
                    || entry.getStatus() == DirectoryRecords.DirectoryOperationStatus.ERROR_VERSION_NOT_FOUND)) {
                continue;
            }

            String objectName = objectIdNameMap.get(entry.getObjectId());
            if (objectName == null) {
                // Every returned object id must have been recorded during grouping; otherwise the
                // whole response fails with ERROR_INTERNAL.
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        " No Corresponding object name found for ObjectId %s", new String[] { entry.getObjectId() });
            }

            // System Metadata
            Map<String, String> sysMd = ObjectRecordsHandler.constructSystemMetadata(entry.getSysMdList());

            // Head System Metadata
            Map<String, String> headMd = ObjectRecordsHandler.constructHeadSystemMetadataMap(entry.getHeadSmdList());

            // User Metadata
            Map<String, String> userMd = ObjectRecordsHandler.constructUserMetadataMap(entry.getUmdList());
            // Empty metadata maps are left out by the entry constructor, so an entry may carry
            // fewer than three maps.
            objQueryEntryList.add(new ObjectQueryResult.ObjectQueryEntry(objectName, entry.getObjectId(), sysMd, headMd, userMd));

            _log.debug("Added entry for {} to the result", entry.getObjectId());
        }

    }

    /**
     * Returns true when zoneId should be treated as temporarily failed for the replication group
     * rgId. When stale reads are not allowed it returns false without consulting either client.
     */
    public static boolean checkAndSetTempFailedZone(String rgId, String zoneId, boolean isStaleAllowed,
            TempFailedZoneClient tempFailedZoneClient, TempFailureDetectorHelper tempFailureDetectorHelper)
            throws ObjectControllerException {
        _log.debug("checkAndSetTempFailedZone, {} {} {}", new Object[] { rgId, zoneId, Boolean.valueOf(isStaleAllowed) });

        if (!isStaleAllowed) {
            return false;
        }
        if (tempFailedZoneClient.isTempFailedZone(rgId, zoneId)) {
            _log.debug("{} is temp failed zone, rg {}", zoneId, rgId);
            return true;
        }

        // zoneId must be valid URI syntax here, or URI.create throws IllegalArgumentException.
        if (tempFailureDetectorHelper.isFailedZone(URI.create(zoneId))) {
            try {
                // Recording the failure lets later calls succeed on the cheaper client check
                // above; if recording throws, the zone is treated as healthy and false is
                // returned.
                tempFailedZoneClient.setTempFailedZone(rgId, zoneId);
                _log.info("successfully set temp failed zone {}, rg {}", zoneId, rgId);
                return true;
            } catch (Exception e) {
                _log.error("failed to setTempFailedZone, rgId {}, zoneId {}, ", new Object[] { rgId, zoneId, e });
                return false;
            }
        }

        return false;
    }
}
