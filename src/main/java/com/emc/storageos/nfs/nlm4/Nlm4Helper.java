package com.emc.storageos.nfs.nlm4;

/**
 * Helper class for NLM4 utilities
 *
 */
public class Nlm4Helper {
    /**
     * A length of 0 indicates that the lock range should be assumed to extend to the end of the file,
     * so with offset 0 the whole file is covered by one lock.
     */
    public static long getAdjustedLockLength(long offset, long actualLength) {

        // A zero length means up to the end of the file. For example, (0, 0) and (10, 0) both
        // give Long.MAX_VALUE.
        if (actualLength == 0) {
            return Long.MAX_VALUE;
        }

        return actualLength;
    }
}
