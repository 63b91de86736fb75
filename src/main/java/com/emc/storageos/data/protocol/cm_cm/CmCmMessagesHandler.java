package com.emc.storageos.data.protocol.cm_cm;

import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobOperationStatus;

/**
 * Maps the statuses of chunk manager jobs to controller errors.
 */
public final class CmCmMessagesHandler {

    private CmCmMessagesHandler() {
    }

    /**
     * A status maps to the controller error of the same name; any other failure is an internal
     * error of the chunk manager.
     */
    public static Error convertToControllerError(CmJobOperationStatus status) {
        for (Error error : Error.values()) {
            if (error.name().equals(status.name())) {
                return error;
            }
        }
        return Error.ERROR_CHUNK_MANAGER_INTERNAL;
    }
}
