package com.emc.storageos.nfs.nlm4;

import java.nio.ByteBuffer;

/**
 * Keeps track of pending and active byte range locks for a given file handle.
 */
public interface LockManager {

    /**
     * Attempts to lock the byte range of the request
     */
    public boolean lock(ByteRangeLockRequest lockRequest);

    /**
     * Releases the lock matching the request for its filehandle
     */
    public boolean unlock(ByteRangeLockRequest unlockRequest);

    /**
     * Returns the active lock that conflicts with the given <offset, range>, or null if there is none
     */
    public ByteRangeLockRequest testLock(ByteRangeLockRequest testRequest);

    /**
     * Attempts to cancel a pending lock request.
     * 
     * @return true if a pending lock was found and cancelled
     */
    public boolean cancelLock(ByteRangeLockRequest cancelRequest);

    /**
     * Allows some other process to explicitly check to see if any pending locks for a given filehandle now match the current active byte
     * ranges
     */
    public void processPendingLocks(ByteBuffer fh);

    /**
     * Optionally register a callback class that can be used by an asynchronous process
     * to indicate that a previously pending lock has been granted
     */
    public static interface PendingLockGrantedCallback {
        /**
         * pendingRequest is already an active lock when this is called. The manager is passed
         * along so the receiver can act on the lock, for example release it, without holding its
         * own reference.
         */
        public void onPendingLockGranted(ByteRangeLockRequest pendingRequest, LockManager lockmanager);
    }

    /**
     * Releases a set of locks for a given host that are lesser than the given 'state'
     * 
     * @param host - client host name
     * @param state - host state number
     */
    public void removeLocksByHost(String host, int state);
}
