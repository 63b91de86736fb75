package com.emc.storageos.objcontrol.object.exception;

import com.emc.storageos.data.object.exception.ObjectControllerException;

/**
 * Checked exception that the object access API reports to its callers (the REST heads and the
 * file service). The error code is what callers switch over; ERROR_OK stands for success in
 * results that carry a code instead of throwing. The message is built from a format and its
 * arguments ("%s" or "{}" placeholders); without one it is the code's name.
 */
public class ObjectAccessException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Error {
        ERROR_ACCESS_DENIED,
        ERROR_API_BAD_PARAMETER,
        ERROR_API_EMPTY_PARAMETER,
        ERROR_API_INVALID,
        ERROR_BUCKET_LOCKED,
        ERROR_BUCKET_NOT_FOUND,
        ERROR_DELETE_DIRECTORY_NOT_EMPTY,
        ERROR_FILENAME_TOO_LONG,
        ERROR_FUNCTION_ATTRIBUTES_NOT_FOUND,
        ERROR_INTERNAL,
        ERROR_INVALID_ARGUMENT,
        ERROR_INVALID_CORS_RULE,
        ERROR_INVALID_LICENSE,
        ERROR_INVALID_METADATA_VALUE_FORMAT,
        ERROR_INVALID_RANGE,
        ERROR_IS_DIRECTORY,
        ERROR_KEYPOOL_ALREADY_EXIST,
        ERROR_KEYPOOL_NOT_FOUND,
        ERROR_KEYPOOL_OPERATION_NOT_SUPPORTED,
        ERROR_KEY_EXIST,
        ERROR_KEY_NOT_FOUND,
        ERROR_MATCH,
        ERROR_METADATA_NOT_FOUND,
        ERROR_NOT_DIRECTORY,
        ERROR_OBJECT_ALREADY_EXIST,
        ERROR_OBJECT_NOT_FOUND,
        ERROR_OK,
        ERROR_OPERATION_NOT_SUPPORTED,
        ERROR_PARENT_NOT_FOUND,
        ERROR_PRECONDITION_FAILED,
        ERROR_RENAME_DIRECTORY_NOT_EMPTY,
        ERROR_TESTLOCK_CAN_BE_GRANTED,
        ERROR_TESTLOCK_DENIED,
        ERROR_UNMODIFIED,
        ERROR_WRONG_RANGE,
        ERROR_ZONE_NOT_ADDED;
    }

    private final Error _error;

    public ObjectAccessException(Error error, String format, Object... args) {
        super(formatMessage(error, format, args));
        _error = error;
    }

    public ObjectAccessException(Error error, String message, Throwable cause) {
        super(formatMessage(error, message), cause);
        _error = error;
    }

    public ObjectAccessException(Error error, Throwable cause, String format, Object... args) {
        super(formatMessage(error, format, args), cause);
        _error = error;
    }

    public ObjectAccessException(Error error, Throwable cause) {
        super(formatMessage(error, cause != null ? cause.getMessage() : null), cause);
        _error = error;
    }

    public Error getError() {
        return _error;
    }

    /**
     * An error about a request argument: the message names the offending parameters.
     */
    public static ObjectAccessException createExceptionForAPI(Error error, String message, String... parameters) {
        if (parameters == null || parameters.length == 0) {
            return new ObjectAccessException(error, message);
        }
        return new ObjectAccessException(error, "%s (parameter: %s)", message, String.join(", ", parameters));
    }

    private static String formatMessage(Error error, String format, Object... args) {
        String text = ObjectControllerException.format(format, args);
        return text == null ? String.valueOf(error) : text;
    }
}
