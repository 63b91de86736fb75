// Stand-in for the cluster-wide (coordinator) named locks, for a cluster of one node: each name is
// a reentrant lock of this process. The locks are curator InterProcessLocks, as the callers hold
// them.
package com.emc.storageos.objcontrol.object.shared;

import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each name, prefixed for alerts and varrays, maps to one lazily created ReentrantLock that is
 * never removed from the map. A timeout or an interrupt while waiting ends in
 * ObjectAccessException, and an interrupt also leaves the thread's interrupt flag set.
 */
public class LockUtils {
    private static final Logger _log = LoggerFactory.getLogger(LockUtils.class);

    private static final String ALERTS_LOCK_PREFIX = "alerts/";
    private static final String VARRAY_LOCK_PREFIX = "varray/";
    private static final long VARRAY_LOCK_TIMEOUT_SECS = 60;

    private final ConcurrentMap<String, NamedLock> _locks = new ConcurrentHashMap<>();

    /**
     * Waits up to timeoutSecs for the lock of this name.
     */
    public InterProcessLock tryAcquireLock(String name, long timeoutSecs) throws ObjectAccessException {
        NamedLock lock = _locks.computeIfAbsent(name, NamedLock::new);
        try {
            if (lock.acquire(timeoutSecs, TimeUnit.SECONDS)) {
                return lock;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "could not acquire lock " + name);
    }

    public InterProcessLock tryAcquireAlertsLock(String alertType, long timeoutSecs) throws ObjectAccessException {
        return tryAcquireLock(ALERTS_LOCK_PREFIX + alertType, timeoutSecs);
    }

    public InterProcessLock acquirevArrayLock(String vArrayId) throws ObjectAccessException {
        return tryAcquireLock(VARRAY_LOCK_PREFIX + vArrayId, VARRAY_LOCK_TIMEOUT_SECS);
    }

    /**
     * A failure to release (a lock not held by this thread) is logged.
     */
    public void releaseLock(InterProcessLock lock) {
        try {
            lock.release();
        } catch (Exception e) {
            _log.error("could not release lock {}", lock, e);
        }
    }

    private static class NamedLock implements InterProcessLock {
        private final String _name;
        private final ReentrantLock _lock = new ReentrantLock();

        NamedLock(String name) {
            this._name = name;
        }

        @Override
        public void acquire() {
            _lock.lock();
        }

        @Override
        public boolean acquire(long time, TimeUnit unit) throws InterruptedException {
            return _lock.tryLock(time, unit);
        }

        @Override
        public void release() {
            _lock.unlock();
        }

        @Override
        public boolean isAcquiredInThisProcess() {
            return _lock.isLocked();
        }

        @Override
        public String toString() {
            return _name;
        }
    }
}
