/*
 * Converts object-layer exceptions into access-API exceptions, choosing the access code by a name
 * match built once into CODE_MAP when the class loads. mapException keeps the original message and
 * chains the original exception as cause; the two log-and-throw methods log at error level and
 * then always throw, never returning normally.
 */
package com.emc.storageos.data.object.exception;

import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Turns the object layer's errors into the errors of the access API.
 *
 * An ObjectControllerException keeps its code when the access API has a code of the same name
 * (ERROR_OBJECT_NOT_FOUND, ERROR_KEY_NOT_FOUND, ERROR_ACCESS_DENIED ...); every other code, and
 * every IOException, becomes ERROR_INTERNAL.
 */
public class ObjectControllerExceptionHelper {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ObjectControllerExceptionHelper.class);

    private static final Map<ObjectControllerException.Error, ObjectAccessException.Error> CODE_MAP =
            new EnumMap<>(ObjectControllerException.Error.class);

    static {
        // Pairs codes whose enum names are equal; since names within an enum are unique, each
        // controller code maps to at most one access code, and codes with no twin stay absent from
        // the map.
        for (ObjectAccessException.Error accessError : ObjectAccessException.Error.values()) {
            for (ObjectControllerException.Error controllerError : ObjectControllerException.Error.values()) {
                if (controllerError.name().equals(accessError.name())) {
                    CODE_MAP.put(controllerError, accessError);
                }
            }
        }
    }

    private static ObjectAccessException.Error mapError(ObjectControllerException.Error error) {
        // A null code, or one with no access code of the same name, falls back to ERROR_INTERNAL.
        ObjectAccessException.Error accessError = error == null ? null : CODE_MAP.get(error);
        return accessError != null ? accessError : ObjectAccessException.Error.ERROR_INTERNAL;
    }

    public static ObjectAccessException mapException(ObjectControllerException e) {
        return new ObjectAccessException(mapError(e.getError()), e.getMessage(), e);
    }

    public static void logExceptionAndThrowObjectAccessException(String operation, ObjectControllerException e)
            throws ObjectAccessException {
        _log.error("{} failed with {}", operation, e.getError(), e);
        throw mapException(e);
    }

    public static void logExceptionAndThrowObjectAccessException(String operation, IOException e)
            throws ObjectAccessException {
        _log.error("{} failed with an I/O error", operation, e);
        // The new message names only the operation, e.g. "put failed"; the I/O detail stays in the
        // chained cause.
        throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, operation + " failed", e);
    }
}
