/*
 * Sends a list-entries request for one directory key to another zone and reshapes the geo reply
 * into the local list-response format. sendRequest passes the request, the key's CoS, the zone and
 * the single-owner flag to DirectoryClientBase.sendGeoKVRequest, which parses the reply as
 * GeoDirectoryListResult. getKVResponse then copies the entries, prefix groups and optional token
 * into a DirectoryListKVResponse.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ListPrefixGroup;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.protocol.geo.GeoReceiverMessages.GeoDirectoryListResult;
import com.emc.storageos.data.protocol.geo.GeoReceiverMessages.GeoDirectoryPrefixGroup;

public class RemoteListKVTask extends ListKVTask {

    private DirectoryListKVRequest req;
    private DirectoryClientBase directoryClient;
    private DirectoryKey key;
    private String zone;
    private boolean singleOwner;

    public RemoteListKVTask(DirectoryListKVRequest req,
            DirectoryClientBase directoryClient, DirectoryKey key, boolean singleOwner, String zone) {
        // The parent constructor gets only nulls, because this task overrides sendRequest and
        // relies on its own fields.
        super(null, null, null);
        this.req = req;
        this.directoryClient = directoryClient;
        this.key = key;
        this.zone = zone;
        this.singleOwner = singleOwner;
    }

    @Override
    public DirectoryListKVResponse sendRequest() throws ObjectControllerException {

        GeoDirectoryListResult listResponse = directoryClient.sendGeoKVRequest(
                key.getCoS(), 
                CommandType.REQUEST_LIST_ENTRY,                                             
                GeoDirectoryListResult.PARSER, singleOwner, zone, req);

        return getKVResponse(listResponse);
    }

    /**
     * The status is always SUCCESS, since only a parsed geo reply reaches this point. Each geo
     * prefix group maps its key to the prefix and its values to the entries, and the schema token
     * is set only when the reply has one, so a missing token leaves the field unset rather than
     * empty.
     */
    private DirectoryListKVResponse getKVResponse(GeoDirectoryListResult listResponse) {
        DirectoryListKVResponse.Builder builder = DirectoryListKVResponse.newBuilder();
        builder.setStatus(DirectoryOperationStatus.SUCCESS);
        builder.addAllEntries(listResponse.getEntryListList());
        for (GeoDirectoryPrefixGroup group : listResponse.getPrefixGroupsList()) {
            ListPrefixGroup.Builder prefixGroupBuilder = ListPrefixGroup.newBuilder();
            prefixGroupBuilder.setPrefix(group.getKey());
            prefixGroupBuilder.addAllEntries(group.getValueList());
            builder.addPrefixGroups(prefixGroupBuilder);
        }
        if (listResponse.hasToken()) {
            builder.setSchemaToken(listResponse.getToken());
        }

        return builder.build();
    }
}
