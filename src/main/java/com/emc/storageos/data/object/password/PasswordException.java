package com.emc.storageos.data.object.password;

/**
 * A stored password could not be turned back into its type.
 */
public class PasswordException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordException(String message) {
        super(message);
    }

    public PasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
