/*
 * Builds the request messages for a replication group's temporarily failed zones, as stateless
 * static factories. Each request names the group by rgId, and the change, set and unset requests
 * also name the zone. Only the status change has optional fields.
 */
package com.emc.storageos.data.protocol.resource;

import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempOutageStatus;

/**
 * Builds the temporarily failed zone requests of a replication group.
 */
public final class TempFailedZoneMessagesHandler {

    private TempFailedZoneMessagesHandler() {
    }

    /**
     * A null status leaves its field unset.
     */
    public static TempFailedZoneMessages.ChangeTempFailedZoneStatusRequest constructChangeTempFailedZoneStatusRequest(
            String rgId, String tempFailedZoneId, TempOutageStatus curStatus, TempOutageStatus newStatus) {
        // rgId and the zone id are set unconditionally. The two statuses are independent of each
        // other, so a call may carry only newStatus, only curStatus, both or neither.
        TempFailedZoneMessages.ChangeTempFailedZoneStatusRequest.Builder builder =
                TempFailedZoneMessages.ChangeTempFailedZoneStatusRequest.newBuilder()
                        .setRgId(rgId)
                        .setTempFailedZoneId(tempFailedZoneId);
        if (curStatus != null) {
            builder.setCurStatus(curStatus);
        }
        if (newStatus != null) {
            builder.setNewStatus(newStatus);
        }
        return builder.build();
    }

    /**
     * Carries the same two ids as the unset request, so the message type alone tells the two
     * apart.
     */
    public static TempFailedZoneMessages.SetTempFailedZoneRecordRequest constructSetTempFailedZoneRecordRequest(
            String rgId, String tempFailedZoneId) {
        return TempFailedZoneMessages.SetTempFailedZoneRecordRequest.newBuilder()
                .setRgId(rgId)
                .setTempFailedZoneId(tempFailedZoneId)
                .build();
    }

    public static TempFailedZoneMessages.UnsetTempFailedZoneRecordRequest constructUnsetTempFailedZoneRecordRequest(
            String rgId, String tempFailedZoneId) {
        return TempFailedZoneMessages.UnsetTempFailedZoneRecordRequest.newBuilder()
                .setRgId(rgId)
                .setTempFailedZoneId(tempFailedZoneId)
                .build();
    }

    /**
     * Takes only the group id, with no zone id.
     */
    public static TempFailedZoneMessages.GetTempFailedZoneRecordRequest constructGetTempFailedZoneRecordRequest(String rgId) {
        return TempFailedZoneMessages.GetTempFailedZoneRecordRequest.newBuilder().setRgId(rgId).build();
    }
}
