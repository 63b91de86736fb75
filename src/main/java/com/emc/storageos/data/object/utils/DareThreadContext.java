package com.emc.storageos.data.object.utils;

import java.security.Key;

/**
 * The encryption key the user handed in with the request the current thread serves, if any.
 */
public class DareThreadContext {
    private static final ThreadLocal<Key> USER_KEY = new ThreadLocal<>();

    /**
     * @return the user's key, or null when the request carries none
     */
    public static Key get() {
        return USER_KEY.get();
    }
}
