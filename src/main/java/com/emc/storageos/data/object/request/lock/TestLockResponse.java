/*
 * Answer to a lock test: a flag saying whether the lock could be granted, plus the conflicting
 * LockInfo; both are fixed at construction, and the constructor does not check that they agree.
 */
package com.emc.storageos.data.object.request.lock;

import com.emc.storageos.data.object.utils.rangeMap.LockInfo;

public class TestLockResponse {
    private final boolean _lockCanBeGranted;

    public boolean isLockCanBeGranted() {
        return _lockCanBeGranted;
    }

    public LockInfo getConflictingLock() {
        return _conflictingLock;
    }

    private final LockInfo _conflictingLock;

    public TestLockResponse(boolean lockCanBeGranted, LockInfo conflictingLock) {
        this._lockCanBeGranted = lockCanBeGranted;
        this._conflictingLock = conflictingLock;
    }
}
