package com.emc.storageos.nfs.nlm4;

import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.nfs.common.util.StringUtils;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.TreeMultiset;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of pending and active byte range locks for a given file handle.
 * When applying or querying locks, we maintain a sorted set of byte range locks for each file handle, adhering
 * to the range specified in the lock request.
 * 
 * If a "blocking" lock request conflicts with an active lock, the lock request is placed on a pending queue
 * and granted later, with an optional callback notification.
 */
public class InMemoryLockManager implements LockManager {

    private static final Logger _log = LoggerFactory.getLogger(InMemoryLockManager.class);

    // active byte range locks keyed by file handle. Note: that we're actually using a multiset here because we
    // may have overlapping ranges that we want to keep track of.
    private final ConcurrentHashMap<ByteBuffer, TreeMultiset<ByteRangeLockRequest>> _activeLocks = new ConcurrentHashMap<ByteBuffer, TreeMultiset<ByteRangeLockRequest>>();

    // pending (blocked) lock requests keyed by file handle; a concurrent queue preserves the order
    // in which requests arrived
    private final ConcurrentHashMap<ByteBuffer, ConcurrentLinkedQueue<ByteRangeLockRequest>> _pendingLocks = new ConcurrentHashMap<ByteBuffer, ConcurrentLinkedQueue<ByteRangeLockRequest>>();

    // hostLocks contains all the locks requested from a host
    private final ConcurrentHashMap<String, TreeMultiset<ByteRangeLockRequest>> _hostLocks = new ConcurrentHashMap<String, TreeMultiset<ByteRangeLockRequest>>();

    // bounded thread pool that processes pending locks after an unlock
    private final ThreadPoolExecutor _asyncLockExecutor;

    // separate thread pool for running the pending lock granted callbacks
    private final ThreadPoolExecutor _asyncLockCallbackExecutor;

    // notified when a pending lock is granted
    private final PendingLockGrantedCallback _pendingLockGrantedCallback;

    public InMemoryLockManager(PendingLockGrantedCallback pendingLockGrantedCallback) {

        // Both executors use bounded queues of this many tasks. Once a queue is full and the pool
        // is at its maximum thread count, execute() rejects further tasks with a
        // RejectedExecutionException, because the default abort policy is in use.
        final int MAX_QUEUE_LENGTH = 32;

        LinkedBlockingQueue<Runnable> _asyncLockQueue = new LinkedBlockingQueue<Runnable>(MAX_QUEUE_LENGTH);
        // ThreadPoolExecutor only creates threads beyond the core count once the queue is full, so
        // the maximum thread count matters only when 32 tasks are already waiting.
        _asyncLockExecutor = new ThreadPoolExecutor(FileServiceProperties.LockdProperties.getAsyncLockThreadCount(),
                FileServiceProperties.LockdProperties.getAsyncLockMaxThreadCount(),
                FileServiceProperties.LockdProperties.getThreadIdleTimeoutSecs(), TimeUnit.SECONDS, _asyncLockQueue);

        // May be null. In that case processPendingLocks still grants pending locks but sends no
        // notification.
        _pendingLockGrantedCallback = pendingLockGrantedCallback;

        // Callbacks are submitted here and never awaited, so a slow callback does not stall the
        // thread that is working through a file's pending queue unless this queue is full.
        _asyncLockCallbackExecutor = new ThreadPoolExecutor(FileServiceProperties.LockdProperties.getAsyncLockThreadCount(),
                FileServiceProperties.LockdProperties.getAsyncLockMaxThreadCount(),
                FileServiceProperties.LockdProperties.getThreadIdleTimeoutSecs(), TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(MAX_QUEUE_LENGTH));

    }

    /**
     * Used for basic blocking locks (can specify blocking granted callbacks). If the lock fails due to a duplicate pending request
     * being found, this method will return false.
     * 
     * @return true or false depending on whether the lock was successfully granted (e.g. non-overlapping ranges)
     */
    @Override
    public boolean lock(ByteRangeLockRequest lockRequest) {
        // A first attempt always checks for a duplicate pending request. Only the retries made by
        // processPendingLocks skip that check.
        return lockInternal(lockRequest, true);
    }

    /**
     * @param lockRequest the lock being requested
     * @param checkDuplicate set to true only on 1st try and false for retries. This flag prevents us from checking for duplicates for retried
     * requests
     * @return true if the lock was granted
     */
    private boolean lockInternal(ByteRangeLockRequest lockRequest, boolean checkDuplicate) {

        boolean lockGranted = false;

        _log.info("Processing lock request for lock: {}", lockRequest);

        // Check for a duplicate blocking lock request already in the pending queue, in which
        // case we reject the duplicate request.
        if (checkDuplicate && lockRequest.isShouldBlock()) {
            // Only blocking requests are checked. Only blocking requests are ever queued, and the
            // duplicate predicate also requires the blocking flag to match, so a non-blocking
            // request could never match.
            boolean isDuplicateRequest = isDuplicateLockRequest(lockRequest);
            if (isDuplicateRequest) {
                // To the caller this looks the same as a conflict. The earlier queued request
                // stays in place and is the one that gets granted later.
                _log.info("Duplicate lock request detected from {}", StringUtils.byteArrayToString(lockRequest.getRequester().array()));
                return false;
            }
        }

        TreeMultiset<ByteRangeLockRequest> rangeLocks = _activeLocks.get(lockRequest.getFileHandle());

        if (rangeLocks != null) {
            // The multiset for a file is read and changed under its own monitor, because a Guava
            // TreeMultiset is not thread-safe by itself.
            synchronized (rangeLocks) {
                printLocks(lockRequest.getFileHandle());

                Iterator<ByteRangeLockRequest> it = rangeLocks.iterator();
                boolean lockConflict = false;
                // A single conflicting active lock is enough to refuse the request. Overlapping
                // locks that conflictsWith accepts are all kept side by side in the multiset.
                while (it.hasNext()) {
                    if (it.next().conflictsWith(lockRequest)) {
                        lockConflict = true;
                        break;
                    }
                }

                if (lockConflict) {
                    // check if the client is requesting a blocking lock
                    if (checkDuplicate && lockRequest.isShouldBlock()) {
                        // A blocking request is queued on its first attempt and still returns false
                        // now; a retry stays in the queue. It is granted
                        // later by processPendingLocks. A conflicting non-blocking request is
                        // simply refused.
                        queueLockRequest(lockRequest.getFileHandle(), lockRequest);
                    }
                } else {
                    rangeLocks.add(lockRequest);
                    lockGranted = true;
                    _log.debug("Granted lock: {}", lockRequest);
                }
            }
        } else {
            // This is the first lock for this file handle. The new set already holds the request,
            // so winning putIfAbsent creates the set and grants the lock in one step.
            rangeLocks = TreeMultiset.create(ByteRangeLockRequest.BRLComparator);
            rangeLocks.add(lockRequest);

            // this can fail if another thread beat us
            rangeLocks = _activeLocks.putIfAbsent(lockRequest.getFileHandle(), rangeLocks);
            // A null result means this set was installed and the lock is granted. Otherwise the
            // other thread's set is returned, and this request is tried again against it.
            if (rangeLocks == null) {
                lockGranted = true;
                _log.debug("Granted lock: {}", lockRequest);
                printLocks(lockRequest.getFileHandle());
            } else {
                return lockInternal(lockRequest, checkDuplicate);
            }
        }

        // Host bookkeeping runs after the file's monitor has been released, so for a short time a
        // granted lock can be missing from _hostLocks.
        if (lockGranted) {
            // add the lock to HOST -> LOCKS map
            addLockInHostLocks(lockRequest);
        }

        return lockGranted;
    }

    /**
     * This uses the same create-or-join pattern as the active locks. The thread that loses
     * putIfAbsent adds its lock to the winner's set under that set's monitor.
     */
    private void addLockInHostLocks(ByteRangeLockRequest lock) {

        String host = lock.getRequesterHost();

        TreeMultiset<ByteRangeLockRequest> rangeLocks = _hostLocks.get(host);
        if (rangeLocks == null) {
            rangeLocks = TreeMultiset.create(ByteRangeLockRequest.BRLComparator);
            rangeLocks.add(lock);

            // this can fail if another thread beat us
            rangeLocks = _hostLocks.putIfAbsent(host, rangeLocks);
            if (rangeLocks != null) {
                synchronized (rangeLocks) {
                    rangeLocks.add(lock);
                }
            }
        } else {
            synchronized (rangeLocks) {
                rangeLocks.add(lock);
            }
        }
    }

    /**
     * A host with no entry is a no-op. Only the first matching entry is removed, mirroring unlock,
     * which releases a single active lock per call.
     */
    private void removeLockFromHostLocks(ByteRangeLockRequest lock) {

        TreeMultiset<ByteRangeLockRequest> rangeLocks = _hostLocks.get(lock.getRequesterHost());

        if (rangeLocks == null) {
            // no locks found for the host
            return;
        }

        synchronized (rangeLocks) {
            Iterator<ByteRangeLockRequest> it = rangeLocks.iterator();
            while (it.hasNext()) {
                // Removal goes by matches, not identity, so the entry removed is the first
                // matching one in comparator order.
                if (it.next().matches((lock))) {
                    it.remove();
                    _log.debug("Removed lock {} from hostLocks map", lock);
                    break;
                }
            }
        }
    }

    /**
     * Checks the pending queue of the file to see if an in flight (already pending) request exists.
     * 
     * Not bullet proof: checking and queuing occur in different steps, so races between concurrent
     * requests may still let duplicates through.
     * 
     * @param lockRequest
     * @return true if a matching pending request was found
     */
    private boolean isDuplicateLockRequest(ByteRangeLockRequest lockRequest) {

        // If the file has no pending queue, nothing can be a duplicate.
        ConcurrentLinkedQueue<ByteRangeLockRequest> pendingLocks = _pendingLocks.get(lockRequest.getFileHandle());
        if (pendingLocks != null) {
            Optional<ByteRangeLockRequest> lock = Iterables.tryFind(pendingLocks, new DuplicateByteRangeLockPredicate(lockRequest));

            return lock.isPresent();
        }

        return false;
    }

    @Override
    public boolean unlock(ByteRangeLockRequest unlockRequest) {

        boolean locksReleased = false;

        printLocks(unlockRequest.getFileHandle());

        TreeMultiset<ByteRangeLockRequest> rangeLocks = _activeLocks.get(unlockRequest.getFileHandle());
        // Unlocking a file with no active locks still reports success. This method always returns
        // true, so callers cannot tell whether anything was released.
        if (rangeLocks == null) {
            _log.warn("Received unlock request for filehandle: {}, but no locks were found: {}",
                    unlockRequest.getFileHandle(), unlockRequest);
            return true;
        }

        synchronized (rangeLocks) {
            Iterator<ByteRangeLockRequest> it = rangeLocks.iterator();
            while (it.hasNext()) {
                // Only the first matching lock is released. If the same range was locked twice,
                // each lock needs its own unlock.
                if (it.next().matches(unlockRequest)) {
                    it.remove();
                    locksReleased = true;
                    _log.debug("Removed lock {}", unlockRequest);
                    break;
                }
            }
        }
        if (locksReleased) {
            // Remove the lock from HOST -> LOCKS map
            removeLockFromHostLocks(unlockRequest);
            // Pending requests are reconsidered only after a lock was actually released. Tasks are
            // equal per file handle, so a file that already has a task waiting in the queue is not
            // queued again.
            AsyncLockTask task = new AsyncLockTask(this, unlockRequest.getFileHandle());
            // A task that has already started is no longer in the queue, so a new one is queued.
            // It picks up requests the running task may already have passed.
            if (!_asyncLockExecutor.getQueue().contains(task)) {
                _asyncLockExecutor.execute(task);
            }
        }

        printLocks(unlockRequest.getFileHandle());

        return true;
    }

    @Override
    public ByteRangeLockRequest testLock(ByteRangeLockRequest testRequest) {

        printLocks(testRequest.getFileHandle());

        TreeMultiset<ByteRangeLockRequest> rangeLocks = _activeLocks.get(testRequest.getFileHandle());
        if (rangeLocks == null) {
            return null;
        }

        // Returns the first conflicting active lock in comparator order, or null when there is
        // none.
        ByteRangeLockRequest conflictingLock = null;

        synchronized (rangeLocks) {
            Iterator<ByteRangeLockRequest> it = rangeLocks.iterator();
            while (it.hasNext()) {
                ByteRangeLockRequest currentLock = it.next();
                if (currentLock.conflictsWith(testRequest)) {
                    conflictingLock = currentLock;
                    break;
                }
            }
        }

        return conflictingLock;
    }

    @Override
    public boolean cancelLock(ByteRangeLockRequest cancelRequest) {
        printLocks(cancelRequest.getFileHandle());
        boolean cancelled = false;

        // Only pending requests can be cancelled here. A lock that has already been granted is
        // untouched and must be released with unlock.
        ConcurrentLinkedQueue<ByteRangeLockRequest> pendingLocks = _pendingLocks.get(cancelRequest.getFileHandle());
        if (pendingLocks == null) {
            return false;
        }

        Optional<ByteRangeLockRequest> cancelLock = Iterables.tryFind(pendingLocks, new CancelByteRangeLockPredicate(cancelRequest));
        if (cancelLock.isPresent()) {
            // The request can still be granted and removed by processPendingLocks between tryFind
            // and this remove. In that case the remove fails and false is returned.
            cancelled = pendingLocks.remove(cancelLock.get());
            if (cancelled) {
                _log.debug("Cancelled lock {} from the pending queue for fileHandle {}", cancelRequest,
                        StringUtils.toHexString(cancelRequest.getFileHandle()));
            }
            return cancelled;
        } else {
            _log.warn("Unable to find pending lock {} for filehandle {}", cancelRequest, cancelRequest.getFileHandle());
        }
        return cancelled;
    }

    /**
     * Predicate class to match pending byte range locks for a duplicate match
     */
    private static class DuplicateByteRangeLockPredicate implements Predicate<ByteRangeLockRequest> {
        private final ByteRangeLockRequest _lock;

        private DuplicateByteRangeLockPredicate(ByteRangeLockRequest lock) {
            _lock = lock;
        }

        @Override
        public boolean apply(ByteRangeLockRequest other) {
            // The blocking flag and exclusivity must match as well, so a shared and an exclusive
            // request over the same range are not treated as duplicates.
            return _lock.matches(other) && _lock.isShouldBlock() == other.isShouldBlock()
                    && _lock.isExclusive() == other.isExclusive();
        }
    }

    private static class CancelByteRangeLockPredicate implements Predicate<ByteRangeLockRequest> {
        private final ByteRangeLockRequest _lock;

        private CancelByteRangeLockPredicate(ByteRangeLockRequest lock) {
            _lock = lock;
        }

        @Override
        public boolean apply(ByteRangeLockRequest other) {
            // These are the same criteria as for duplicates. A cancel request must carry the same
            // blocking and exclusive flags as the queued request it targets.
            return _lock.matches(other) && _lock.isShouldBlock() == other.isShouldBlock()
                    && _lock.isExclusive() == other.isExclusive();
        }
    }

    /**
     * Processes the pending lock requests of a file handle whose active locks changed.
     * Tasks are equal when they refer to the same file handle.
     */
    private static class AsyncLockTask implements Runnable {

        final LockManager _lockManager;
        final ByteBuffer _changedFileHandle;

        public AsyncLockTask(LockManager lockManager, ByteBuffer fh) {
            _lockManager = lockManager;
            _changedFileHandle = fh;
        }

        /**
         * Equality depends only on the file handle, so the executor queue's contains() check
         * collapses repeated tasks for the same file.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (other instanceof AsyncLockTask) {
                AsyncLockTask otherTask = (AsyncLockTask) other;
                return _changedFileHandle.equals(otherTask._changedFileHandle);
            }

            return false;
        }

        @Override
        public void run() {
            _log.debug("Running asyncLockTask for fileHandle: {}", StringUtils.toHexString(_changedFileHandle));
            _lockManager.processPendingLocks(_changedFileHandle);
        }
    }

    @Override
    public void processPendingLocks(ByteBuffer fh) {
        ConcurrentLinkedQueue<ByteRangeLockRequest> pendingFileLocks = _pendingLocks.get(fh);
        if (pendingFileLocks != null) {
            _log.debug("Processing pending locks for filehandle {}", StringUtils.toHexString(fh));
            // Requests are tried in arrival order, but a later request can be granted while an
            // earlier one still conflicts.
            Iterator<ByteRangeLockRequest> it = pendingFileLocks.iterator();
            while (it.hasNext()) {
                ByteRangeLockRequest pendingLock = it.next();
                // check duplicate is false here, because the request is still in the pending queue
                // and would otherwise be detected as its own duplicate
                if (lockInternal(pendingLock, false)) {
                    // The request leaves the pending queue only after lockInternal has added it to
                    // the active locks.
                    it.remove();

                    // If a lock has been granted, then we send a request to the asynchronous
                    // callback receiver
                    if (_pendingLockGrantedCallback != null) {
                        // The lock is already active when the callback runs. The callback is a
                        // notification and does not decide the grant.
                        PendingLockGrantedCallbackTask task = new PendingLockGrantedCallbackTask(_pendingLockGrantedCallback, pendingLock,
                                this);
                        try {
                            _asyncLockCallbackExecutor.execute(task);
                        } catch (RejectedExecutionException e) {
                            // callback queue is full, so notify from this thread instead
                            task.run();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void removeLocksByHost(String host, int state) {
        // A host with no recorded locks is a no-op.
        TreeMultiset<ByteRangeLockRequest> rangeLocks = _hostLocks.get(host);
        if (rangeLocks == null) {
            _log.debug("No locks found for the host {}", host);
            return;
        }

        // For each lock by the host, check if its state is less than the given 'state'
        // if then, remove it, else retain the lock, since it might have been acquired by
        // the client after reboot.
        _log.debug("Rangelocks count for host {} before removing locks is {}", host, rangeLocks.size());
        Iterator<ByteRangeLockRequest> it;
        synchronized (rangeLocks) {
            it = ImmutableList.copyOf(rangeLocks).iterator();
        }
        while (it.hasNext()) {
            ByteRangeLockRequest lock = it.next();
            // Only locks taken under a strictly lower state are released. A lock whose state
            // equals the given one is kept.
            if (lock.getRequesterState() < state) {
                // Each release goes through unlock, so it also updates _hostLocks and triggers a
                // retry of that file's pending requests.
                unlock(lock);
            } else {
                _log.info("Not removing lock {} because it's state is not less than {}", lock, state);
            }
        }
        _log.debug("Rangelocks count for host {} after removing locks is {}", host, rangeLocks.size());
    }

    /**
     * The caller holds the file's active-lock monitor, so the conflict check and the enqueue
     * happen together with respect to other lockers on the same file.
     */
    private void queueLockRequest(ByteBuffer fh, ByteRangeLockRequest lock) {

        ConcurrentLinkedQueue<ByteRangeLockRequest> existingLocks = _pendingLocks.get(fh);
        ConcurrentLinkedQueue<ByteRangeLockRequest> oldLocks = null;

        _log.debug("Queuing lock request for filehandle : {}", StringUtils.toHexString(fh));

        if (existingLocks == null) {
            ConcurrentLinkedQueue<ByteRangeLockRequest> locks = new ConcurrentLinkedQueue<ByteRangeLockRequest>();
            locks.add(lock);

            // this can fail if another thread beat us
            oldLocks = _pendingLocks.putIfAbsent(fh, locks);
            // Another thread created the queue first, so this request joins that queue instead and
            // keeps arrival order.
            if (oldLocks != null) {
                oldLocks.add(lock);
            }
        } else {
            existingLocks.add(lock);
        }

        printLocks(fh);
    }

    /**
     * Logs the state of the locks for a file
     */
    private void printLocks(ByteBuffer fileHandle) {
        // Called on every lock operation. Only the output depends on the debug level; the map
        // lookups, size calls and hex conversion of the handle always run.
        TreeMultiset<ByteRangeLockRequest> activeLocks = _activeLocks.get(fileHandle);
        ConcurrentLinkedQueue<ByteRangeLockRequest> pendingLocks = _pendingLocks.get(fileHandle);

        _log.debug("==============================================================");
        _log.debug("Filehandle : {}", StringUtils.toHexString(fileHandle));

        if (activeLocks == null || activeLocks.size() == 0) {
            _log.debug("Active locks: 0");
        } else {
            _log.debug("Active locks: {}", activeLocks.size());
            for (ByteRangeLockRequest lock : activeLocks) {
                _log.debug(lock.toString());
            }
        }

        if (pendingLocks == null || pendingLocks.size() == 0) {
            _log.debug("Pending locks: 0");
        } else {
            _log.debug("Pending locks: {}", pendingLocks.size());
            for (ByteRangeLockRequest lock : pendingLocks) {
                _log.debug(lock.toString());
            }
        }
        _log.debug("==============================================================");
    }

    /**
     * Used for submitting a notification callback indicating that a previously blocked lock has been granted
     */
    private static class PendingLockGrantedCallbackTask implements Runnable {
        private final PendingLockGrantedCallback _callback;
        private final ByteRangeLockRequest _lock;
        private final LockManager _lockManager;

        public PendingLockGrantedCallbackTask(PendingLockGrantedCallback callback, ByteRangeLockRequest lock, LockManager lockManager) {
            _callback = callback;
            _lock = lock;
            _lockManager = lockManager;
        }

        @Override
        public void run() {
            _log.debug("Running PendingLockGrantedCallbackTask for lock: {}", _lock);
            _callback.onPendingLockGranted(_lock, _lockManager);
        }
    }
}
