package com.emc.storageos.data.protocol.geo;

import java.util.List;

/**
 * Builds the geo messages about temporarily failed zones.
 */
public final class GeoTempFailedZoneMessagesHandler {

    private GeoTempFailedZoneMessagesHandler() {
    }

    /**
     * The zones whose heartbeats are to be ignored.
     */
    public static GeoTempFailedZoneMessages.HeartBeatBlackList consructHeartBeatBlackList(List<String> blockedZones) {
        return GeoTempFailedZoneMessages.HeartBeatBlackList.newBuilder().addAllBlockedZone(blockedZones).build();
    }
}
