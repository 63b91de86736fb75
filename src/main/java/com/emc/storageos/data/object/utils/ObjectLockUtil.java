package com.emc.storageos.data.object.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Named locks within this process. lock waits a bounded time for the name and returns null when
 * it stays taken; the thread that took a lock releases it with unlock and the same name.
 */
public class ObjectLockUtil {
    private static final ViprLogger log = ViprLoggerFactory.getLogger(ObjectLockUtil.class);

    private static final long LOCK_WAIT_SECONDS = 60;

    /**
     * A held lock.
     */
    public static class ObjectLock {
        private final ReentrantLock lock = new ReentrantLock();
        // threads holding or waiting for this lock; the entry is dropped when none is left
        private int users;
    }

    private final String name;
    private final ConcurrentHashMap<String, ObjectLock> locks = new ConcurrentHashMap<>();

    public ObjectLockUtil(String name) {
        this.name = name;
    }

    /**
     * Null when the name stays locked by another thread for the whole wait, or when the wait is
     * interrupted (the interrupt stays set).
     */
    public ObjectLock lock(String key) {
        ObjectLock objectLock = locks.compute(key, (k, existing) -> {
            ObjectLock l = existing == null ? new ObjectLock() : existing;
            l.users++;
            return l;
        });
        boolean locked = false;
        try {
            locked = objectLock.lock.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!locked) {
            log.warn("{}: could not lock {} within {} seconds", name, key, LOCK_WAIT_SECONDS);
            release(key, objectLock);
            return null;
        }
        return objectLock;
    }

    public void unlock(ObjectLock objectLock, String key) {
        objectLock.lock.unlock();
        release(key, objectLock);
    }

    private void release(String key, ObjectLock objectLock) {
        locks.computeIfPresent(key, (k, existing) -> {
            if (existing != objectLock) {
                return existing;
            }
            existing.users--;
            return existing.users == 0 ? null : existing;
        });
    }
}
