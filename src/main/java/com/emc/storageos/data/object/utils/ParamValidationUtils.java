package com.emc.storageos.data.object.utils;

import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

/**
 * Checks of request parameters; a failed check is reported to the caller as an API error that
 * names the parameter.
 */
public class ParamValidationUtils {

    public static void notEmpty(String value, String message, String parameter) throws ObjectAccessException {
        if (value == null || value.isEmpty()) {
            throw ObjectAccessException.createExceptionForAPI(ObjectAccessException.Error.ERROR_API_EMPTY_PARAMETER,
                    message, parameter);
        }
    }

    public static void withinMaxLength(String value, int maxLength, String message, String parameter)
            throws ObjectAccessException {
        if (value != null && value.length() > maxLength) {
            throw ObjectAccessException.createExceptionForAPI(ObjectAccessException.Error.ERROR_API_BAD_PARAMETER,
                    message, parameter);
        }
    }
}
