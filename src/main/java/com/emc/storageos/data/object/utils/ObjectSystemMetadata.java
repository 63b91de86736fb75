package com.emc.storageos.data.object.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules of system metadata values. Times are kept as milliseconds since the epoch, in decimal.
 */
public class ObjectSystemMetadata {
    /**
     * The system metadata keys whose values are whole numbers.
     */
    private static final Set<String> LONG_VALUED_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "size", "mtime", "createtime", "atime", "ctime", "fs-mtime", "fs-ctime", "nlink",
            "user-metadata-size", "keyversion")));

    public static String toMtimeString(Timestamp timestamp) {
        return String.valueOf(timestamp.getTimeMillis());
    }

    public static String toMtimeString(long millis) {
        return String.valueOf(millis);
    }

    /**
     * @return the time in milliseconds, or 0 when the value is absent
     * @throws NumberFormatException when the value is not a time written by toMtimeString
     */
    public static long mtimeStringToMillis(String mtime) {
        if (mtime == null || mtime.isEmpty()) {
            return 0L;
        }
        return Long.parseLong(mtime.trim());
    }

    public static boolean sysMdHasLongValue(String key) {
        return key != null && LONG_VALUED_KEYS.contains(key);
    }
}
