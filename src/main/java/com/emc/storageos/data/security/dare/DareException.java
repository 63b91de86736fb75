package com.emc.storageos.data.security.dare;

/**
 * A failure of data-at-rest encryption: a key that is missing, wrong or cannot be used.
 */
public class DareException extends Exception {
    private static final long serialVersionUID = 1L;

    public DareException(String message) {
        super(message);
    }

    public DareException(String message, Throwable cause) {
        super(message, cause);
    }
}
