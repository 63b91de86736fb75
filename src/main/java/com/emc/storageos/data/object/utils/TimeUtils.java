/*
 * Formats epoch milliseconds as an ISO-8601 instant in UTC.
 */
package com.emc.storageos.data.object.utils;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class TimeUtils {

    /**
     * ISO-8601 in UTC to the second, e.g. 2016-03-01T10:15:30Z.
     */
    public static String getTimeNoMillisIsoStr(long millis) {
        // Truncating first drops the fraction, so 1500 ms prints as 1970-01-01T00:00:01Z, not
        // 00:00:01.500Z.
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS));
    }
}
