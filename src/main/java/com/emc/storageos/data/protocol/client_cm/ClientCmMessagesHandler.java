package com.emc.storageos.data.protocol.client_cm;

import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkOperationStatus;

/**
 * Builds chunk manager requests and maps its statuses to controller errors.
 */
public final class ClientCmMessagesHandler {

    private ClientCmMessagesHandler() {
    }

    /**
     * A status maps to the controller error of the same name; any other failure is an internal
     * error of the chunk manager.
     */
    public static Error convertToControllerError(ChunkOperationStatus status) {
        for (Error error : Error.values()) {
            if (error.name().equals(status.name())) {
                return error;
            }
        }
        return Error.ERROR_CHUNK_MANAGER_INTERNAL;
    }

    /**
     * force is set for chunks that a failed write left behind.
     */
    public static ClientCmMessages.ChunkDeleteRequest constructChunkDeleteRequest(String chunkId, boolean force) {
        return ClientCmMessages.ChunkDeleteRequest.newBuilder().setChunkId(chunkId).setForce(force).build();
    }
}
