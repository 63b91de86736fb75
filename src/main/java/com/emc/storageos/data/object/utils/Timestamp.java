package com.emc.storageos.data.object.utils;

/**
 * A point in time, kept in milliseconds since the epoch. In system metadata times are written as
 * that number in decimal.
 */
public class Timestamp {
    private final long _millis;

    public Timestamp() {
        _millis = System.currentTimeMillis();
    }

    /**
     * @param millisStr milliseconds since the epoch, in decimal
     */
    public Timestamp(String millisStr) {
        _millis = Long.parseLong(millisStr.trim());
    }

    public long getTimeMillis() {
        return _millis;
    }

    public static String getCurrentTimeMillisStr() {
        return String.valueOf(System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return String.valueOf(_millis);
    }
}
