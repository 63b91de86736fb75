package com.emc.storageos.data.object.communicator.impl;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.exception.ObjectControllerException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A request waiting for its reply. The communicator completes it when the reply with its request
 * id arrives, or fails it when the connection is lost.
 */
public class RemoteOperation {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile FileOperationsPayload result;
    private volatile String failure;
    private volatile boolean removedFromTrackingMap;

    /**
     * Waits up to timeoutMillis for the reply.
     *
     * @throws ObjectControllerException ERROR_RPC_CLIENT_NO_RESPONSE when none came in time,
     *             ERROR_COMM_SERVER_UNAVAILABLE when the connection was lost
     */
    public FileOperationsPayload getResult(long timeoutMillis, long threadId, String serverAddress, String requestId)
            throws ObjectControllerException {
        try {
            if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_RPC_CLIENT_NO_RESPONSE,
                        "no response to request %s from %s within %s ms (thread %s)", requestId, serverAddress,
                        timeoutMillis, threadId);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERRUPTED, e);
        }
        if (result == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_COMM_SERVER_UNAVAILABLE,
                    "request %s to %s failed: %s", requestId, serverAddress, failure);
        }
        return result;
    }

    /**
     * True once the communicator no longer tracks this operation.
     */
    public boolean isRemovedFromTrackingMap() {
        return removedFromTrackingMap;
    }

    void complete(FileOperationsPayload reply) {
        result = reply;
        removedFromTrackingMap = true;
        done.countDown();
    }

    void fail(String reason) {
        failure = reason;
        removedFromTrackingMap = true;
        done.countDown();
    }
}
