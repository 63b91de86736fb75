package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts;

/**
 * Raised by the state machines and their states when a step cannot be completed
 * (a record could not be read or written, a notification failed, the wait was interrupted).
 */
public class StateException extends Exception {
    private static final long serialVersionUID = 1L;

    public StateException(final String message) {
        super(message);
    }

    public StateException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public StateException(final Throwable cause) {
        super(cause);
    }
}
