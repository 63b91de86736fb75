package com.emc.storageos.nfs.nlm4;

/**
 * Helper class for NLM4 utilities
 *
 */
public class Nlm4Helper {
    /**
     * A <offset, length> pair of 0 values indicates that the lock length range should be assumed to be ALL BYTES,
     * so the whole file is covered by one lock.
     */
    public static long getAdjustedLockLength(long offset, long actualLength) {

        // Only both values zero mean the whole file. For example, (0, 0) gives Long.MAX_VALUE,
        // while (10, 0) keeps length 0.
        if ((offset == 0) && (actualLength == 0)) {
            return Long.MAX_VALUE;
        }

        return actualLength;
    }
}
