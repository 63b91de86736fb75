/*
 * Builds replication group requests and requests for the group's update records. Credentials
 * arrive as ready messages and are set only when non-null. The two zone requests share the private
 * zoneUpdate helper, which fills the id, mappings, zone infos and credential. It returns the
 * builder unbuilt so that constructZoneRemoveRequest can add its flag before calling build. The
 * update factory takes a boxed Long and a boxed Boolean, so those fields can be left unset rather
 * than sent as zero or false.
 */
package com.emc.storageos.data.protocol.resource;

import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupUpdate;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneCosInfo;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.Cred.Credential;
import com.emc.storageos.data.object.zone.Zone.ZoneInfo;

import java.util.List;

/**
 * Builds the replication group resource requests, for the groups and for their update records.
 * A null argument leaves its field unset.
 */
public final class RGMessagesHandler {

    private RGMessagesHandler() {
    }

    /**
     * The group record is always set, and the credential only when it is given.
     */
    public static RGMessages.CreateRequest constructCreateRequest(ReplicationGroupInfo rgInfo, Credential cred) {
        RGMessages.CreateRequest.Builder builder = RGMessages.CreateRequest.newBuilder().setRgInfo(rgInfo);
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    public static RGMessages.UpdateRequest constructUpdateRequest(String rgId, String name, String description,
            Long updateCounter, List<ZoneCosInfo> mappings, Boolean allowAllNamespaces, Credential cred) {
        // Only rgId is required, and every other argument is set only when non-null. For example,
        // name "g1", updateCounter 7 and all other arguments null build a request with rgId, name
        // and counter 7 and with no description, mappings or flag.
        RGMessages.UpdateRequest.Builder builder = RGMessages.UpdateRequest.newBuilder().setRgId(rgId);
        if (name != null) {
            builder.setName(name);
        }
        if (description != null) {
            builder.setDescription(description);
        }
        if (updateCounter != null) {
            builder.setUpdateCounter(updateCounter);
        }
        if (mappings != null) {
            builder.addAllMappings(mappings);
        }
        if (allowAllNamespaces != null) {
            builder.setAllowAllNamespaces(allowAllNamespaces);
        }
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder.build();
    }

    /**
     * Takes no credential. A null etag leaves the field unset.
     */
    public static RGMessages.DeleteRequest constructDeleteRequest(String rgId, String etag) {
        RGMessages.DeleteRequest.Builder builder = RGMessages.DeleteRequest.newBuilder().setRgId(rgId);
        if (etag != null) {
            builder.setEtag(etag);
        }
        return builder.build();
    }

    /**
     * Also reads an update record, by its id. nonCachedGet asks the owner to read the table rather
     * than its cache.
     */
    public static RGMessages.GetRequest constructGetRequest(String rgId, boolean nonCachedGet) {
        // nonCachedGet is primitive, so it is always set, with false sent explicitly.
        return RGMessages.GetRequest.newBuilder().setRgId(rgId).setNonCachedGet(nonCachedGet).build();
    }

    /**
     * limit is always set. A null token leaves the token field unset.
     */
    public static RGMessages.ListRequest constructListRequest(SchemaKey schemaToken, int limit) {
        RGMessages.ListRequest.Builder builder = RGMessages.ListRequest.newBuilder().setLimit(limit);
        if (schemaToken != null) {
            builder.setSchemaToken(schemaToken);
        }
        return builder.build();
    }

    /**
     * Has the same paging shape as constructListRequest but builds the update-record list message.
     */
    public static RGMessages.ListUpdateRecordRequest constructUpdateRecordListRequest(SchemaKey schemaToken, int limit) {
        RGMessages.ListUpdateRecordRequest.Builder builder = RGMessages.ListUpdateRecordRequest.newBuilder().setLimit(limit);
        if (schemaToken != null) {
            builder.setSchemaToken(schemaToken);
        }
        return builder.build();
    }

    /**
     * The update record is set whole, with no credential or etag.
     */
    public static RGMessages.UpdateRecordUpdateRequest constructUpdateRecordUpdateRequest(ReplicationGroupUpdate updateInfo) {
        return RGMessages.UpdateRecordUpdateRequest.newBuilder().setUpdateInfo(updateInfo).build();
    }

    /**
     * Names the update record by rgUpdateId. The etag is optional, as in the group delete.
     */
    public static RGMessages.DeleteUpdateRecordRequest constructDeleteRecordDeleteRequest(String rgUpdateId, String etag) {
        RGMessages.DeleteUpdateRecordRequest.Builder builder = RGMessages.DeleteUpdateRecordRequest.newBuilder()
                .setRgUpdateId(rgUpdateId);
        if (etag != null) {
            builder.setEtag(etag);
        }
        return builder.build();
    }

    /**
     * Adds the zone-cos pairs to the group; zone infos are given when zones join the system group.
     */
    public static RGMessages.ZoneUpdateRequest constructZoneAddRequest(String rgId, List<ZoneCosInfo> mappings,
            List<ZoneInfo> zoneInfos, Credential cred) {
        // Builds the shared zone request with no removeUnreferencedZone value set.
        return zoneUpdate(rgId, mappings, zoneInfos, cred).build();
    }

    /**
     * Removes the zone-cos pairs from the group; with removeUnreferencedZone a zone no pair refers
     * to any more is dropped from the group's zone infos too.
     */
    public static RGMessages.ZoneUpdateRequest constructZoneRemoveRequest(String rgId, List<ZoneCosInfo> mappings,
            List<ZoneInfo> zoneInfos, boolean removeUnreferencedZone, Credential cred) {
        // Shares the ZoneUpdateRequest message type with constructZoneAddRequest. The flag is the
        // only field added here, and it is always set because it is primitive.
        return zoneUpdate(rgId, mappings, zoneInfos, cred).setRemoveUnreferencedZone(removeUnreferencedZone).build();
    }

    private static RGMessages.ZoneUpdateRequest.Builder zoneUpdate(String rgId, List<ZoneCosInfo> mappings,
            List<ZoneInfo> zoneInfos, Credential cred) {
        // Null lists leave the repeated fields empty, and non-null lists are appended in list
        // order. The unbuilt builder is returned so that callers can add fields before building.
        RGMessages.ZoneUpdateRequest.Builder builder = RGMessages.ZoneUpdateRequest.newBuilder().setRgId(rgId);
        if (mappings != null) {
            builder.addAllMappings(mappings);
        }
        if (zoneInfos != null) {
            builder.addAllZoneInfo(zoneInfos);
        }
        if (cred != null) {
            builder.setCred(cred);
        }
        return builder;
    }
}
