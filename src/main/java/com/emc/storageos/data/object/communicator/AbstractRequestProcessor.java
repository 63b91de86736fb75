package com.emc.storageos.data.object.communicator;

import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.google.protobuf.MessageLite;

/**
 * Serves the requests of one family of commands that reach this node's transport. Returns the
 * reply, a Response without payload for a one-way command it served (it has no reply), or null for
 * a command it does not serve.
 */
public abstract class AbstractRequestProcessor {

    /**
     * @param communicator the connection the request came in on
     * @param operation the request
     * @param isLocal true when the request was handed over inside this process
     */
    public abstract Response handleRequest(RemoteDataNodeCommunicator communicator, FileOperationsPayload operation,
            boolean isLocal) throws ObjectControllerException;

    /**
     * The reply to the request: its envelope with the reply's payload, to the port it is awaited on.
     */
    protected static Response replyTo(FileOperationsPayload operation, MessageLite reply) {
        return new Response(FileOperationsPayloadsHandler.constructFileOperationsPayload(operation.getCommandType(),
                operation.getRequestId(), operation.getCos(), operation.getType(), operation.getKeyHash(), operation.getLevel(),
                reply.toByteString()), operation.getResponsePort());
    }
}
