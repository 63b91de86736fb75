package com.emc.storageos.data.object.utils;

/**
 * A clock in milliseconds that moves with the monotonic timer, so that a change of the wall clock
 * does not change the time elapsed between two readings.
 */
public class NoDriftTime {
    private static final long BASE_MILLIS = System.currentTimeMillis();
    private static final long BASE_NANOS = System.nanoTime();

    public static long now() {
        return BASE_MILLIS + (System.nanoTime() - BASE_NANOS) / 1000000L;
    }
}
