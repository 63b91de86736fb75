package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.exception.ObjectControllerException;

import java.util.concurrent.TimeUnit;

/**
 * Guards the commit of written data against the garbage collection of the repository: chunk data
 * that no table references for longer than the collector's grace period may be reclaimed, so a
 * write that took longer than that must not be committed.
 */
public class RepoGcElapsedTimeChecker {
    /**
     * The time a write may take between its start and the commit of its data to the tables.
     */
    static final long MAX_ELAPSED_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * @throws ObjectControllerException ERROR_TIMEOUT when the write started too long ago
     */
    public void checkElapsedTimeBeforeCommitDT(long writeStartTimeMillis) throws ObjectControllerException {
        long elapsed = System.currentTimeMillis() - writeStartTimeMillis;
        if (elapsed > MAX_ELAPSED_MILLIS) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_TIMEOUT,
                    "write took %s ms, longer than the %s ms its data is kept unreferenced", elapsed, MAX_ELAPSED_MILLIS);
        }
    }
}
