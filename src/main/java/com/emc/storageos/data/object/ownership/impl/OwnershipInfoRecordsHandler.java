package com.emc.storageos.data.object.ownership.impl;

import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;

import java.util.List;

/**
 * Reads and changes ownership records.
 */
public final class OwnershipInfoRecordsHandler {

    private OwnershipInfoRecordsHandler() {
    }

    /**
     * The zone that serves the directory now that currentZone has failed. A record's zone mapping
     * lists, in order, the zones the directory was handed to; the last one that follows
     * currentZone is the final one. Null when there is no record or the mapping does not move the
     * directory away from currentZone.
     */
    public static String getFinalZoneFromZoneMapping(OwnershipInfoRecord record, String currentZone) {
        if (record == null || currentZone == null) {
            return null;
        }
        List<String> zoneMapping = record.getZoneMappingList();
        int index = zoneMapping.indexOf(currentZone);
        if (index < 0 || index == zoneMapping.size() - 1) {
            return null;
        }
        return zoneMapping.get(zoneMapping.size() - 1);
    }

    /**
     * The record with each given (non-null) value replaced and its update sequence advanced.
     */
    public static OwnershipInfoRecord updateOwnershipInfoRecord(OwnershipInfoRecord record, String newOwner,
            String zkEpoch, Integer version, Boolean creationCompleted) {
        OwnershipInfoRecord.Builder builder = record.toBuilder().setUpdateSequence(record.getUpdateSequence() + 1);
        if (newOwner != null) {
            builder.setOwnerIpAddress(newOwner);
        }
        if (zkEpoch != null) {
            builder.setZkEpoch(zkEpoch);
        }
        if (version != null) {
            builder.setVersion(version);
        }
        if (creationCompleted != null) {
            builder.setCreationCompleted(creationCompleted);
        }
        return builder.build();
    }
}
