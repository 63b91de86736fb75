/*
 * Builds the file key-value request messages as stateless static factories. Create and update
 * carry a whole FileKeyValInfo, get and delete carry only the key id, and list carries paging
 * fields. None of these requests carries a credential.
 */
package com.emc.storageos.data.protocol.resource;

import com.emc.storageos.data.object.filesvc.FileSvc.FileKeyValInfo;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;

/**
 * Builds the file key-value resource requests.
 */
public final class FileSvcMessagesHandler {

    private FileSvcMessagesHandler() {
    }

    /**
     * The key-value record is set whole, with nothing optional added.
     */
    public static FileSvcMessages.CreateRequest constructCreateRequest(FileKeyValInfo keyValInfo) {
        return FileSvcMessages.CreateRequest.newBuilder().setKeyValInfo(keyValInfo).build();
    }

    public static FileSvcMessages.GetRequest constructGetRequest(String keyId) {
        return FileSvcMessages.GetRequest.newBuilder().setKeyId(keyId).build();
    }

    /**
     * Names the entry by key id alone, with no etag or credential.
     */
    public static FileSvcMessages.DeleteRequest constructDeleteRequest(String keyId) {
        return FileSvcMessages.DeleteRequest.newBuilder().setKeyId(keyId).build();
    }

    public static FileSvcMessages.UpdateRequest constructUpdateRequest(FileKeyValInfo keyValInfo) {
        return FileSvcMessages.UpdateRequest.newBuilder().setKeyValInfo(keyValInfo).build();
    }

    /**
     * Lists at most limit entries whose key id starts with prefix, from schemaToken on
     * (inclusive); a null token or prefix leaves that field unset.
     */
    public static FileSvcMessages.ListRequest constructListRequest(SchemaKey schemaToken, String prefix, int limit) {
        // limit is always set as given. For example, a null token, prefix "a/" and limit 50 build
        // a request with prefix and limit set and with no token.
        FileSvcMessages.ListRequest.Builder builder = FileSvcMessages.ListRequest.newBuilder().setLimit(limit);
        if (schemaToken != null) {
            builder.setSchemaToken(schemaToken);
        }
        if (prefix != null) {
            builder.setPrefix(prefix);
        }
        return builder.build();
    }
}
