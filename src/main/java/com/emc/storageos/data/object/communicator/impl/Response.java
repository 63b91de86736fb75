package com.emc.storageos.data.object.communicator.impl;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;

/**
 * A reply of a request processor and the port the sender listens on for it. The transport sends
 * the reply back to the sender, which matches it to its request by the request id.
 */
public class Response {
    private final FileOperationsPayload payload;
    private final int port;

    public Response(FileOperationsPayload payload, int port) {
        this.payload = payload;
        this.port = port;
    }

    public FileOperationsPayload getPayload() {
        return payload;
    }

    public int getPort() {
        return port;
    }
}
