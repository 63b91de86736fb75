package com.emc.storageos.data.object.exception;

/**
 * Data that a remote zone should serve is not available right now; the request may be retried.
 */
public class DataUnavailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataUnavailableException(String message) {
        super(message);
    }
}
