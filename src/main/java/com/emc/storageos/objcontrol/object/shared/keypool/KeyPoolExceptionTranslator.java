/*
 * Logs a failed bucket-table call and rethrows it as an ObjectAccessException. It keeps the error
 * code that the shared helper maps the failure to, and builds a message naming the operation and
 * the bucket id.
 */
package com.emc.storageos.objcontrol.object.shared.keypool;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerExceptionHelper;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.net.URI;

/**
 * Turns a failure of a bucket-table call into the access API's error, naming the bucket.
 */
public class KeyPoolExceptionTranslator {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(KeyPoolExceptionTranslator.class);

    public static void logAndThrowObjectAccessException(ObjectControllerException e, URI keyPoolId, String operation)
            throws ObjectAccessException {
        // The exception is passed as the last argument after the placeholder values, so the logger
        // can record its stack trace.
        _log.error("{} on keypool {} failed with {}", operation, keyPoolId, e.getError(), e);
        // Only the error code of the mapped exception is used. Its message is replaced, and the
        // original failure stays attached as the cause.
        ObjectAccessException mapped = ObjectControllerExceptionHelper.mapException(e);
        throw new ObjectAccessException(mapped.getError(), operation + " on keypool " + keyPoolId + " failed: " + e.getMessage(), e);
    }
}
