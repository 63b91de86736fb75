package com.emc.storageos.data.security.dare;

/**
 * How an object's data is encrypted: not at all, with a key the system keeps, or with a key the
 * user hands in with each request.
 */
public enum ObjectEncryptType {
    NONE,
    SYSTEM,
    USER
}
