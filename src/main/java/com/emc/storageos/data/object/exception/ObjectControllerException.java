/*
 * Checked exception for the object layer that pairs an error code with a message of the form
 * "CODE: text". Every constructor builds its message through formatMessage, which calls the public
 * format helper to fill either slf4j "{}" placeholders or String.format specifiers, and stores the
 * code for getError. A format with no arguments is kept as written, and a null format leaves the
 * code name alone as the message.
 */
package com.emc.storageos.data.object.exception;

import org.slf4j.helpers.MessageFormatter;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Checked exception of the object layer. It carries an error code; the message is built from a
 * format and its arguments, which may use either "%s" or "{}" placeholders.
 */
public class ObjectControllerException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Error codes. A remote zone names one in the "x-emc-error" header, so the names are part of
     * the protocol.
     */
    public enum Error {
        ERROR_ACCESS_DENIED,
        ERROR_ALERT_NOT_FOUND,
        ERROR_AUDIT_NOT_FOUND,
        ERROR_AUTHPROVIDER_NOT_FOUND,
        ERROR_BAD_ETAG,
        ERROR_BUCKET_HMD_NOT_FOUND,
        ERROR_CHUNK_MANAGER_INTERNAL,
        ERROR_CLIENT_EC_ENCODE,
        ERROR_COMM_SERVER_UNAVAILABLE,
        ERROR_DARE,
        ERROR_DELETE_DIRECTORY_NOT_EMPTY,
        ERROR_DIRECTORYTABLE_INITIALIZE_FAILED,
        ERROR_DIRECTORYTABLE_INTERNAL,
        ERROR_DIRECTORYTABLE_NOT_INITIALIZED,
        ERROR_DIRECTORYTABLE_NOT_IN_CACHE,
        ERROR_DIRECTORYTABLE_NOT_SERVED,
        ERROR_DIRECTORYTABLE_OWNERSHIP_LEASE_EXPIRED,
        ERROR_DIRECTORYTABLE_PAUSE_SERVING,
        ERROR_DIRECTORYTABLE_SERVED_BUT_NOT_EFFECTIVE,
        ERROR_DIRECTORYTABLE_SERVED_BUT_WRONG_VERSION,
        ERROR_DIRECTORYTABLE_SERVICE_BUSY,
        ERROR_DIRECTORYTABLE_STOP_SERVING_FOR_FAILOVER,
        ERROR_DT_NOT_READY_YET,
        ERROR_FILEKEY_NOT_FOUND,
        ERROR_GEO_BAD_REQUEST,
        ERROR_GEO_SEND_FAILED,
        ERROR_INACTIVE_UPLOAD,
        ERROR_INTERNAL,
        ERROR_INTERRUPTED,
        ERROR_INVALID_ARGUMENT,
        ERROR_INVALID_ETAG,
        ERROR_INVALID_PART,
        ERROR_INVALID_RANGE,
        ERROR_KEYPOOL_LIFECYCLE_DOESNOT_EXIST,
        ERROR_KEYPOOL_NOT_FOUND,
        ERROR_KEY_EXIST,
        ERROR_KEY_NOT_FOUND,
        ERROR_NAMESPACE_NOT_FOUND,
        ERROR_NFS_FILESHARE_IS_WRITABLE_UNKNOWN,
        ERROR_NFS_FILESHARE_NONWRITABLE,
        ERROR_NOT_ASCENDING_PARTS,
        ERROR_NOT_LICENSED,
        ERROR_NO_SYSTEM_VARRAY,
        ERROR_OBJECT_EXPIRED,
        ERROR_OBJECT_NOT_FOUND,
        ERROR_OPERATION_NOT_ALLOWED,
        ERROR_OPERATION_NOT_SUPPORTED,
        ERROR_OWNER_NOT_FOUND,
        ERROR_REMOTE_DATA_NODE_COMMUNICATOR_BACKLOG_REQUESTS,
        ERROR_REQUEST_PROCESSOR_NOT_INITIALIZED,
        ERROR_TESTLOCK_DENIED,
        ERROR_RG_NOT_FOUND,
        ERROR_RPC_CLIENT_NO_RESPONSE,
        ERROR_TIMEOUT,
        ERROR_UNKNOWN_REQUEST,
        ERROR_UPDATE_OWNERSHIP_RECORD_TIMEOUT,
        ERROR_UPLOAD_ZONE,
        ERROR_USER_NOT_FOUND,
        ERROR_VERSION_NOT_FOUND,
        SSM_ALLOCATION_FAIL,
        SSM_CONFIRM_ALLOCATION_FAIL,
        SSM_FREE_BLOCK_FAIL,
        SSM_NOT_INITIALIZED,
        SSM_REALLOCATION_FAIL,
        SSM_REALLOCATION_MARK_COMPLETE_FAIL;
    }

    /**
     * Set once by each constructor and never changed; nothing here rejects null, so getError can
     * return null.
     */
    private final Error _error;

    public ObjectControllerException(Error error, String format, Object... args) {
        super(formatMessage(error, format, args));
        _error = error;
    }

    public ObjectControllerException(Error error, Throwable cause, String format, Object... args) {
        super(formatMessage(error, format, args), cause);
        _error = error;
    }

    public ObjectControllerException(Error error, Throwable cause) {
        // The cause's toString becomes the text with no arguments, so it is never run through
        // String.format and a '%' in it is kept as is; a null cause leaves the message as just the
        // code name.
        super(formatMessage(error, cause != null ? cause.toString() : null), cause);
        _error = error;
    }

    public Error getError() {
        return _error;
    }

    private static String formatMessage(Object error, String format, Object... args) {
        // Example: ERROR_KEY_NOT_FOUND with "key %s" and "a" gives "ERROR_KEY_NOT_FOUND: key a"; a
        // null format makes text null and the message is "ERROR_KEY_NOT_FOUND" alone.
        String text = format(format, args);
        return text == null ? String.valueOf(error) : error + ": " + text;
    }

    /**
     * Fills a "{}" or "%s" format with its arguments; a format the arguments do not fit is followed by them.
     */
    public static String format(String format, Object... args) {
        String text = format;
        // With no arguments, or a null argument array, the format is returned untouched, so a
        // literal '%' or "{}" in it survives.
        if (format != null && args != null && args.length > 0) {
            // Any "{}" decides the style, so a format mixing "{}" and "%s" is filled by the slf4j
            // formatter and its "%s" stays literal.
            if (format.contains("{}")) {
                text = MessageFormatter.arrayFormat(format, args).getMessage();
            } else {
                try {
                    text = String.format(format, args);
                } catch (IllegalFormatException e) {
                    // Raised for a bad specifier or too few arguments; for example "size %d" with
                    // "x" gives "size %d [x]". Surplus arguments do not throw and are dropped by
                    // String.format.
                    text = format + " " + Arrays.toString(args);
                }
            }
        }
        return text;
    }
}
