package com.emc.storageos.data.object.repgroup;

import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneCosInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneMapping;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneMappingPair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds and reads the protobuf replication group records.
 */
public final class ReplicationGroupHandler {

    private ReplicationGroupHandler() {
    }

    /**
     * A null mapping list, zone mapping or description leaves the field unset.
     */
    public static ReplicationGroupInfo toGPBVPoolInfo(String id, String name, String description, long updateCounter,
            List<ZoneCosInfo> zoneCosList, ZoneMapping zoneMapping, boolean allowAllNamespaces) {
        ReplicationGroupInfo.Builder builder = ReplicationGroupInfo.newBuilder()
                .setId(id)
                .setUpdateCounter(updateCounter)
                .setAllowAllNamespaces(allowAllNamespaces);
        if (name != null) {
            builder.setName(name);
        }
        if (description != null) {
            builder.setDescription(description);
        }
        if (zoneCosList != null) {
            builder.addAllZoneCos(zoneCosList);
        }
        if (zoneMapping != null) {
            builder.setZoneMapping(zoneMapping);
        }
        return builder.build();
    }

    /**
     * An empty virtual array leaves the field unset.
     */
    public static ZoneCosInfo constructZoneCosInfo(String zoneId, String vArray) {
        ZoneCosInfo.Builder builder = ZoneCosInfo.newBuilder().setZoneId(zoneId);
        if (vArray != null && !vArray.isEmpty()) {
            builder.setVArray(vArray);
        }
        return builder.build();
    }

    /**
     * A failed zone is one the zone mapping sends to another zone: the source of each pair whose
     * target differs from it. Empty for no mapping.
     */
    public static Set<String> getFailedZones(ZoneMapping zoneMapping) {
        Set<String> failedZones = new HashSet<String>();
        if (zoneMapping == null) {
            return failedZones;
        }
        for (ZoneMappingPair pair : zoneMapping.getZoneMappingList()) {
            if (!pair.getZoneIdFrom().equals(pair.getZoneIdTo())) {
                failedZones.add(pair.getZoneIdFrom());
            }
        }
        return failedZones;
    }
}
