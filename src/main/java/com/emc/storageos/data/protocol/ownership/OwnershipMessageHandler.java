package com.emc.storageos.data.protocol.ownership;

/**
 * Builds the request that makes a node reload the ownership of one directory.
 */
public final class OwnershipMessageHandler {

    private OwnershipMessageHandler() {
    }

    public static OwnershipMessage.OwnershipInfoRefreshRequest constructOwnershipInfoRefreshRequest(String directoryId) {
        return OwnershipMessage.OwnershipInfoRefreshRequest.newBuilder().setDirectoryId(directoryId).build();
    }
}
