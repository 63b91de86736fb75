/*
 * Queues asynchronous NFS writes per file, merges contiguous ranges into larger writes run on one
 * shared bounded thread pool, and lets a commit wait for the writes it covers. A write becomes a
 * WriteTask in the FileWriteTasks found by object id, mount session and uid. A per-file scheduled
 * batcher drains those tasks, submits merged tasks and keeps them in a batched list that commit
 * waits on and prunes. One static byte counter rises when a task is queued and falls when it
 * finishes, fails or is dropped as dangling. Together with the pool's queue length it drives the
 * admission check, and a monitor logs both each second.
 */
package com.emc.storageos.nfs.common.nfs;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.engine.FileObjectAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.util.FileServicePerfCounters;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.services.util.NamedThreadFactory;
import com.google.common.base.Stopwatch;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding the shared write pool, the per-file task map and the cleanup and monitor
 * executors. The static pool, worker queue and monitor executor are only set once getInstance has
 * run the constructor.
 */
public class AsyncWriteManager {

    private static final Logger _log = LoggerFactory.getLogger(AsyncWriteManager.class);

    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads see a
     * fully built instance.
     */
    private static volatile AsyncWriteManager _instance;

    private static Object _instanceLock = new Object();
    /**
     * Bytes per mebibyte, used only to turn byte counts into MB for counters and log messages.
     */
    private static long ONE_MB = 1024 * 1024;
    /**
     * Bounded queue behind the write pool. It is static and assigned by the constructor so that
     * the monitor task and the admission check can read its size.
     */
    private static LinkedBlockingQueue<Runnable> _workerQueue;

    /**
     * Maximum pool size. By the ThreadPoolExecutor rules the pool only grows past CORE_POOL_SIZE
     * once the bounded worker queue is full.
     */
    private static final int THREAD_POOL_SIZE = FileServiceProperties.NfsdProperties.getAsyncWritesMaxThreadCount();
    private static final int CORE_POOL_SIZE = FileServiceProperties.NfsdProperties.getAsyncWritesThreadCount();
    /**
     * Capacity of the worker queue. When it and the maximum thread count are both full, execute
     * throws RejectedExecutionException, which the retry paths below catch.
     */
    private static final int MAX_WORKER_QUEUE_SIZE = FileServiceProperties.NfsdProperties.getAsyncWritesQueueSize();
    /**
     * Period in milliseconds at which each file's batcher runs on its own scheduler.
     */
    private static final int ASYNC_WRITE_BATCH_INTERVAL = FileServiceProperties.NfsdProperties.getAsyncWritesBatchIntervalMillis();
    /**
     * Every request whose id is a multiple of this value also runs the batcher inline from
     * addTask.
     */
    private static final int ASYNC_WRITE_MAX_BATCH_SIZE = FileServiceProperties.NfsdProperties.getAsyncWritesMaxBatchSize();
    /**
     * Sleep used between resubmissions of a rejected batch, and between polls in commit while
     * unbatched overlapping writes remain.
     */
    private static final int ASYNC_WRITE_SLEEP_INTERVAL_WRITE_TASKS = FileServiceProperties.NfsdProperties
            .getAsyncWritesSleepIntervalWriteTasksMillis();
    /**
     * Fraction of MAX_WORKER_QUEUE_SIZE above which new writes are refused.
     */
    private static final float WORKER_QUEUE_THRESHOLD = FileServiceProperties.NfsdProperties.getAsyncWritesWriteQueueThreshold();
    // Pending tasks should not exceed this threshold % of total jvm memory
    private static final float WRITE_TASKS_MEMORY_SIZE_THRESHOLD = FileServiceProperties.NfsdProperties
            .getAsyncWriteTasksTotalMemorySizeThreshold();

    /**
     * Set once when the class loads and constant for the life of the JVM, so a restart gives NFS
     * clients a new write verifier and tells them to resend uncommitted data.
     */
    private static final long _verf = System.currentTimeMillis();

    /**
     * Shared write pool, static and set by the constructor. Every WriteTask and batcher built
     * through write() receives it.
     */
    public static ExecutorService _executorService = null;

    public static long getVerifier() {
        return _verf;
    }

    /**
     * AsyncWriteManager is a singleton service. Returns instance when invoked.
     * 
     * @return
     */
    public static AsyncWriteManager getInstance() {
        // The unlocked read avoids synchronization after the first call. The second check under
        // the lock stops two racing threads from both building an instance.
        if (_instance == null) {
            synchronized (_instanceLock) {
                if (_instance == null) {
                    _instance = new AsyncWriteManager(new ClientAPIWrapper());
                }
            }
        }
        return _instance;
    }

    /**
     * One write range: either a single client request waiting in a file's queue, or a merged batch
     * submitted to the pool. A batch retries itself on failure and lets commit threads block until
     * it finishes.
     */
    static class WriteTask implements Runnable {

        /**
         * id is unique with in a file
         */
        private int _id;

        /**
         * write attributes
         */
        private String _namespace;
        private String _bucket;
        private String _oId;
        private Credential _credential;
        private long _offset;
        private int _length;
        /**
         * Exclusive end of the range, offset plus length, compared in overlapsWith.
         */
        private final long _end;
        /**
         * Bytes to write. Set to null once the task completes; it is released on cancellation at
         * run start, by dangling cleanup, or by commit for an unfinished task.
         */
        private ByteBuf _data;
        /**
         * Counts finished attempts. It starts at 0 and is increased in run's finally block.
         */
        private int _retryCount;

        /**
         * ClientAPIWrapper AsyncWriteManager._clientAPIWrapper
         */
        private ClientAPIWrapper _clientAPIWrapper;

        /**
         * Because the check retryCount < _maxRetries follows the increment, a task runs at most
         * five times: a first attempt and four retries.
         */
        private static int _maxRetries = 5;

        /**
         * Set under _lock together with _completed, and read by waitForCompletion after the lock
         * is released.
         */
        private boolean _succeeded = false;

        private FileHandle _fileHandle;
        /**
         * _lock and _writeDone let commit threads sleep until run or completeFailed marks the task
         * completed.
         */
        private ReentrantLock _lock = new ReentrantLock();
        private Condition _writeDone = _lock.newCondition();

        /**
         * Set once the task has finally succeeded or failed. waitForCompletion loops on it, so a
         * spurious wakeup does not end the wait.
         */
        private AtomicBoolean _completed = new AtomicBoolean(false);
        /**
         * Set by cancel. It is checked at the start of run and before any retry.
         */
        private AtomicBoolean _cancelled = new AtomicBoolean(false);

        /**
         * nanoTime at construction. It is used for the queue-wait counter and by the dangling
         * cleanup to measure age.
         */
        private long _createdTime = 0l;
        private long _completedTime = 0l;

        /**
         * Pool the task resubmits itself to on retry.
         */
        ExecutorService _executorService;

        public WriteTask(String namespace, String bucket, String oId, Credential cred, long offset, int length, ByteBuf data,
                ExecutorService executorService, ClientAPIWrapper clientAPIWrapper, FileHandle handle) {
            _namespace = namespace;
            _bucket = bucket;
            _oId = oId;
            _credential = cred;
            _offset = offset;
            _length = length;
            _end = _offset + _length;
            _data = data;
            _clientAPIWrapper = clientAPIWrapper;
            _executorService = executorService;
            _createdTime = System.nanoTime();
            _fileHandle = handle;
        }

        @Override
        public void run() {

            PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
            // Measured from construction, which is never reset, so a retry's figure includes
            // earlier attempts and back-off sleeps.
            FileServicePerfCounters.writeQueueWaitTime.count(_createdTime);
            // A task cancelled by a failing commit frees its buffer and reports failure without
            // writing. Returning here skips the finally below, so no retry is queued.
            if (_cancelled.get()) {
                _log.debug("Async write cancelled. So returning. retry# {}, id {}, oId {}, offset {}, length {}",
                        new Object[] { _retryCount, _id, _oId, _offset, _length });
                _data.release();
                completeFailed();
                return;
            }
            _log.info("Async write started retry# {}, id {}, oId {}, offset {}, length {}",
                    new Object[] { _retryCount, _id, _oId, _offset, _length });
            // The input stream consumes the buffer as it reads, so the mark lets a failed attempt
            // rewind and resend the same bytes.
            _data.markReaderIndex();

            Stopwatch timer = Stopwatch.createStarted();

            try {
                // The write runs synchronously on this pool thread. An exception thrown here skips
                // the success handling but still runs the finally block, so it is retried like a
                // failed result before the exception reaches the pool.
                Result<ObjectWriteResponse> result = _clientAPIWrapper.writeBlobByHandle(_namespace, _bucket,
                        _oId, _credential, _offset, _length, new ByteBufInputStream(_data), null, null, null, null);
                timer.stop();
                _completedTime = System.currentTimeMillis();
                // A failed result only logs and leaves _succeeded false, so the finally block
                // decides on a retry.
                if (!result.isSuccess()) {
                    _log.error(
                            "Async write failed with error {} for id {}, oId {}, offset {}, length {}. It took {} ms",
                            result.error(), _id, _oId, _offset, _length, timer.elapsed(TimeUnit.MILLISECONDS));
                } else {
                    _log.debug("Async write succeeded for id {}, oId {}, offset {}, length {}. It took {} ms",
                            new Object[] { _id, _oId, _offset, _length, timer.elapsed(TimeUnit.MILLISECONDS) });
                    _log.debug("Invalidating attribute cache on successful write for file {}",
                            CacheFactory.getInstance().getLookupCache().getPath(_oId,
                                    new EngineParams(_credential, _clientAPIWrapper).tenant(_namespace).bucket(_bucket)));
                    try {
                        // Merges the write response into the cached attributes through Nfs3Utils.
                        // The cache is only rewritten when it already holds a successful entry for
                        // the object.
                        Result<FileObjectAttributes> fileObjectAttributesResult =
                                CacheFactory.getInstance().getObjectAttributeCache().getAttributes(_oId, null);
                        if (fileObjectAttributesResult.isSuccess()) {
                            FileObjectAttributes fileObjectAttributes =
                                    Nfs3Utils.updateFileObjectAttributes(fileObjectAttributesResult.result(), result.result());
                            CacheFactory.getInstance().getObjectAttributeCache().putAttributes(_oId, fileObjectAttributes);
                        }
                    } catch (Exception e) {
                        // attributes could not be updated, so drop the cached entry
                        CacheFactory.getInstance().getObjectAttributeCache().invalidateCache(_oId);
                    }
                    // Completion is published under the lock, so a waiter cannot check _completed
                    // and then miss the signal.
                    _lock.lock();
                    try {
                        _data = null;
                        _succeeded = true;
                        _completed.set(true);
                        _writeDone.signalAll();
                    } finally {
                        _lock.unlock();
                    }
                    CacheFactory.getInstance().getObjectAttributeCache().getAttributes(_oId,
                            new EngineParams(_credential, _clientAPIWrapper).tenant(_namespace).bucket(_bucket));
                }
            } finally {
                // this block will be executed regardless of return or not
                _retryCount++;
                // Example: the first attempt fails, _retryCount becomes 1, and since 1 < 5 the
                // task sleeps 500 ms and resubmits. After the fifth failed attempt the count is 5
                // and completeFailed runs.
                if (_succeeded) {
                    // Bytes leave the pending total once, on final success. Failures take them off
                    // in completeFailed.
                    _pendingWriteTasksTotalBytes.addAndGet(-_length);
                } else if (!_cancelled.get() && _retryCount < _maxRetries) {
                    // Rewinds to the mark set at the start of run, so the retry sends the full
                    // range again.
                    _data.resetReaderIndex();
                    // The 500 ms back-off blocks this pool thread, not the client that issued the
                    // write.
                    try {
                        // retry after sleeping
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        _log.error("Async write sleep before retry interrupted due to {}", e);
                    }
                    try {
                        // The task resubmits itself rather than looping, so the thread returns to
                        // the pool between attempts. If the pool is full the resubmission is
                        // rejected and the task fails.
                        _executorService.execute(this);
                    } catch (RejectedExecutionException e) {
                        _log.error("Async write retry rejected for id {}, oId {}, offset {}, length {}",
                                new Object[] { _id, _oId, _offset, _length });
                        completeFailed();
                    }
                } else {
                    completeFailed();
                }

                FileServicePerfCounters.run.count(startTime);
            }
        }

        /**
         * Marks the task completed without success, wakes its waiters and takes its bytes off the
         * pending total.
         */
        private void completeFailed() {
            _lock.lock();
            try {
                _data = null;
                _succeeded = false;
                _completed.set(true);
                _writeDone.signalAll();
            } finally {
                _lock.unlock();
            }
            _pendingWriteTasksTotalBytes.addAndGet(-_length);
        }

        /**
         * Blocks until run or completeFailed marks the task completed, then returns whether it
         * succeeded. If interrupted it stops waiting and returns the current _succeeded, which is
         * false while the task is unfinished.
         */
        public boolean waitForCompletion() {

            _lock.lock();
            try {

                while (!_completed.get()) {

                    _log.debug("Thread is going to enter waiting state for file: {} id: {} offset: {} length: {}",
                            new Object[] { _oId, _id, _offset, _length });
                    // await releases the lock while sleeping, and the while loop re-checks the
                    // flag after each wake.
                    _writeDone.await();
                    _log.debug("Thread is signalled for file: {} id: {} offset: {} length: {}",
                            new Object[] { _oId, _id, _offset, _length });
                }
            } catch (InterruptedException e) {
                _log.error("Interrupted exception while waiting for file: {} id: {} offset: {} length: {}",
                        new Object[] { _oId, _id, _offset, _length });
            } finally {
                _lock.unlock();
            }

            return _succeeded;
        }

        /**
         * Ranges that merely touch count as overlapping. Example: this task covers offset 100
         * length 50, so _end is 150. A query at offset 150 length 10 takes the else branch and 150
         * >= 150 gives true; a query at offset 0 length 100 gives end2 100 >= 100, also true.
         */
        public boolean overlapsWith(long offset2, int length2) {

            // Special case for waiting for all writes to complete
            if (offset2 == 0 && length2 == 0) {
                // A commit with offset 0 and length 0 therefore waits on every queued and batched
                // task of the file, whatever its range.
                return true;
            }

            long end2 = offset2 + length2;

            if (_offset >= offset2) {
                return end2 >= _offset;
            } else {
                return _end >= offset2;
            }
        }

        /**
         * Only sets the flag. A task already writing finishes its current attempt, and the flag
         * then stops further retries.
         */
        public void cancel() {
            _log.debug("Cancelling task: {}", this);
            _cancelled.set(true);
        }

        public String toString() {

            StringBuilder sb = new StringBuilder();
            sb.append(" id: ").append(_id);
            sb.append(" file: ").append(_oId);
            sb.append(" [ offset: ").append(_offset).append(" , length: ").append(_length).append(" ]");
            sb.append(" completed: ").append(_completed.get());
            sb.append(" succeeded: ").append(_succeeded);
            sb.append(" cancelled: ").append(_cancelled.get());

            return sb.toString();
        }

    }

    /**
     * Bytes of all accepted but unfinished writes across all files. It rises per request in
     * addTask and falls by a batch's full length on success or failure, or per request in dangling
     * cleanup, so a merged batch balances the additions of the requests it holds.
     */
    private static final AtomicLong _pendingWriteTasksTotalBytes = new AtomicLong(0);

    /**
     * Write state for one key built from object id, mount session and uid: a queue of requests not
     * yet batched, a list of submitted batches for commit to wait on, an id counter and a
     * single-thread scheduler running the batcher.
     */
    private static class FileWriteTasks {
        /**
         * Drains a file's queue in order, grouping each run of contiguous requests into one task.
         * It runs on the file's scheduler and inline from addTask, and a tryLock lets only one run
         * proceed at a time.
         */
        private static class FileWriteTasksBatcher implements Runnable {

            private final ConcurrentLinkedQueue<WriteTask> _writeTasks;
            private final ConcurrentLinkedQueue<WriteTask> _batchedWriteTasks;
            private final String _filePath;
            private final ReentrantLock _batchLock;
            private final ScheduledExecutorService _batchExecutor;
            /**
             * Static, so every constructor call replaces the value for all batchers. In the shown
             * code each caller passes the manager's pool.
             */
            private static ExecutorService _executorService;
            // Keeps track of how many times this.run() is invoked but did not do anything.
            private int _invokeButDidNotProcessAnyWriteTasksCount = 0;

            public FileWriteTasksBatcher(ExecutorService executorService, ConcurrentLinkedQueue<WriteTask> writeTasks,
                    ConcurrentLinkedQueue<WriteTask> batchedWriteTasks, String filePath, ScheduledExecutorService batchExecutor) {
                _batchedWriteTasks = batchedWriteTasks;
                _batchLock = new ReentrantLock(true);
                _executorService = executorService;
                _writeTasks = writeTasks;
                _filePath = filePath;
                _batchExecutor = batchExecutor;
            }

            @Override
            public void run() {

                _log.debug("Write batcher called for file {}", _filePath);

                // A scheduled run and an inline run from addTask can overlap. The one that fails
                // to get the lock leaves the queue to the winner or to the next scheduled run.
                if (!_batchLock.tryLock()) {
                    _log.debug("Write Batching already in progress for file {}, so exiting batcher thread", _filePath);
                    return;
                }
                try {
                    WriteTask prevTask = null;
                    WriteTask currentTask = null;
                    List<ByteBuf> byteBufs = new ArrayList<ByteBuf>();
                    long offset = 0;
                    int length = 0;
                    boolean processedWriteTasks = false;

                    // Example: queued requests at offsets 0, 4096 and 12288, each 4096 long. The
                    // first starts a batch, the second is contiguous and joins it for length 8192,
                    // and the third is not, so 0 to 8192 is submitted and the loop starts over
                    // with the third still queued. After the loop the third is submitted alone.
                    while (!_writeTasks.isEmpty()) {
                        processedWriteTasks = true;
                        // Peek to verify if next element is part of same batch
                        currentTask = _writeTasks.peek();

                        if (byteBufs.isEmpty()) {
                            offset = currentTask._offset;
                            length = currentTask._length;
                            byteBufs.add(currentTask._data);
                            // Pulling out from queue
                            currentTask = _writeTasks.remove();
                            prevTask = currentTask;
                            continue;
                        } else if (canBeBatched(prevTask, currentTask)) {
                            // Batching is possible
                            _log.debug("Adding writeTask to batch : {}", currentTask);
                            // Pulling out from queue
                            currentTask = _writeTasks.remove();
                            byteBufs.add(currentTask._data);
                            length += currentTask._length;
                            prevTask = currentTask;
                        } else {
                            // Batching is not possible, so schedule the previous batched writes
                            scheduleBatchedWriteTasksWithRetries(currentTask, byteBufs, offset, length);
                            // Resetting the batch state leaves currentTask at the head of the
                            // queue, where the next iteration takes it as the start of a new
                            // batch.
                            offset = 0;
                            length = 0;
                            byteBufs = new ArrayList<ByteBuf>();
                            prevTask = null;
                            currentTask = null;

                        }
                    }

                    // if batch is not complete schedule the last batch
                    if (!byteBufs.isEmpty()) {
                        // After the loop currentTask is the last request removed, and its file
                        // attributes are reused for the final batch.
                        scheduleBatchedWriteTasksWithRetries(currentTask, byteBufs, offset, length);
                    }

                    if (processedWriteTasks) {
                        _invokeButDidNotProcessAnyWriteTasksCount = 0;
                    } else {
                        _invokeButDidNotProcessAnyWriteTasksCount++;
                        // Ten consecutive empty runs, about ten batch intervals with no writes,
                        // shut the scheduler down so an idle file does not keep a thread.
                        if (_invokeButDidNotProcessAnyWriteTasksCount == 10) {
                            _log.debug(
                                    "Write batcher for file {} was invoked {} times but did not process any write tasks. So shutting down batchExecutor",
                                    _filePath, _invokeButDidNotProcessAnyWriteTasksCount);
                            // Emptiness is checked under the same monitor addTask holds while
                            // enqueuing. A concurrently added task is either seen here, which
                            // keeps the scheduler alive, or added after shutdown, where addTask
                            // sees isShutdown and starts a new batcher.
                            synchronized (_writeTasks) {
                                if (_writeTasks.isEmpty()) {
                                    // Shutting down from inside its own periodic task lets this
                                    // run finish and stops future runs, under the default
                                    // ScheduledThreadPoolExecutor policy.
                                    _batchExecutor.shutdown();
                                } else {
                                    _invokeButDidNotProcessAnyWriteTasksCount = 0;
                                }
                            }
                        }
                    }
                } finally {
                    _batchLock.unlock();
                }
            }

            /**
             * Creates batched write task and also does retries if execution is rejected. Since we have only one thread running this batching
             * code, it's okay to sleep for a short duration when batched write request is rejected.
             * 
             * @param currentTask
             * @param byteBufs
             * @param offset
             * @param length
             */
            private void scheduleBatchedWriteTasksWithRetries(WriteTask currentTask, List<ByteBuf> byteBufs, long offset, int length) {
                PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
                boolean success = false;
                WriteTask batchedWriteTask = null;
                int retryCount = 0;
                // Each attempt builds a fresh WriteTask whose namespace, bucket, object id,
                // credential, client and handle come from currentTask; only the offset and total
                // length come from the batch. The collected buffers are wrapped in one composite
                // without copying. The loop ends when the pool accepts the task, or when the sleep
                // is interrupted, in which case the batch is not queued.
                while (!success) {
                    try {
                        _log.debug("Scheduling write batch of size: {} offset:{} length:{} nextOffset:{}",
                                new Object[] { byteBufs.size(), offset, length, offset + length });
                        batchedWriteTask =
                                new WriteTask(currentTask._namespace, currentTask._bucket, currentTask._oId,
                                        currentTask._credential,
                                        offset, length,
                                        Unpooled.wrappedBuffer(
                                                byteBufs.size(),
                                                byteBufs.toArray(new ByteBuf[byteBufs.size()])),
                                        _executorService,
                                        currentTask._clientAPIWrapper,
                                        currentTask._fileHandle);
                        // The task is executed before it is added to the batched list, so a
                        // rejected task never appears there.
                        _executorService.execute(batchedWriteTask);

                        _batchedWriteTasks.add(batchedWriteTask);
                        success = true;
                        FileServicePerfCounters.writeBatcher.count(startTime, new long[] { byteBufs.size(), length });
                    } catch (RejectedExecutionException e) {
                        _log.warn("RejectedExecutionException while submitting batched write retryCount:{} task: {} ", ++retryCount,
                                batchedWriteTask);
                        FileServicePerfCounters.writeBatcherRejectedExecutionException.count();
                        try {
                            Thread.sleep(ASYNC_WRITE_SLEEP_INTERVAL_WRITE_TASKS);
                        } catch (InterruptedException ie) {
                            // Clears the interrupt flag before leaving the retry loop.
                            Thread.interrupted();
                            _log.warn("Thread interrupted while waiting in scheduleBatchedWriteTasksWithRetries for task: {}",
                                    batchedWriteTask);
                            break;
                        }
                    }
                }
            }

            /**
             * Returns true if previous and current write tasks can be batched
             * 
             * @param prevTask
             * @param currentTask
             * @return
             */
            private boolean canBeBatched(WriteTask prevTask, WriteTask currentTask) {
                // Only exact adjacency merges. A previous request at 0 with length 4096 ends at
                // 4096, so a request at 4096 joins it; one at 4000 (overlap) or at 8192 (gap) does
                // not.
                boolean result = false;
                if (currentTask._offset == (prevTask._offset + prevTask._length)) {
                    result = true;
                } else {
                    result = false;
                }
                _log.debug("Write tasks {} and {} {} batched", prevTask, currentTask, result ? "can be" : "cannot be");
                return result;
            }
        }

        /**
         * Not final because initializeWriteBatcher replaces it after the batcher has shut it down.
         */
        private ScheduledExecutorService _batchExecutor;
        private final String _filePath;
        /**
         * Requests not yet batched, in arrival order. The queue also serves as the monitor that
         * coordinates enqueueing with the batcher's shutdown check.
         */
        private final ConcurrentLinkedQueue<WriteTask> _writeTasks;
        /**
         * Submitted batches, plus dangling requests moved here by the cleanup. Each stays until a
         * commit over an overlapping range removes it.
         */
        private final ConcurrentLinkedQueue<WriteTask> _batchedWriteTasks;
        /**
         * Starts at 1, so the first inline batcher run happens at id ASYNC_WRITE_MAX_BATCH_SIZE.
         */
        AtomicInteger idGenerator = new AtomicInteger(1);
        private FileWriteTasksBatcher _writeTasksBatcher;
        public static ExecutorService _executorService = null;

        public FileWriteTasks(String filePath, ExecutorService executorService) {
            _filePath = filePath;
            _writeTasks = new ConcurrentLinkedQueue<WriteTask>();
            _batchedWriteTasks = new ConcurrentLinkedQueue<WriteTask>();
            _executorService = executorService;
            // The batcher starts running at once, with an initial delay of 0.
            initializeWriteBatcher();
        }

        /**
         * Initializes new _writeTaskBatcher for the file with a new executor manager meant for batching and scheduling.
         */
        private synchronized void initializeWriteBatcher() {

            _batchExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("AsyncWriterBatchExecutor"));
            _writeTasksBatcher = new FileWriteTasksBatcher(_executorService, _writeTasks, _batchedWriteTasks, _filePath, _batchExecutor);
            _batchExecutor.scheduleAtFixedRate(_writeTasksBatcher, 0, ASYNC_WRITE_BATCH_INTERVAL, TimeUnit.MILLISECONDS);
        }

        /**
         * Numbers the request, queues it and counts its bytes. It restarts the batcher if that had
         * shut itself down, and on every ASYNC_WRITE_MAX_BATCH_SIZE-th request drains the queue on
         * the caller's thread.
         */
        public void addTask(WriteTask task) {
            task._id = idGenerator.getAndIncrement();
            _log.debug("Adding new file write task: {}", task);
            synchronized (_writeTasks) {
                _writeTasks.add(task);
            }
            _pendingWriteTasksTotalBytes.addAndGet(task._length);
            _log.debug("Total File write tasks are {} after adding new task: {}", _writeTasks.size(), this.toString());
            // Checked again inside the synchronized block, so only one of several racing callers
            // builds a new batcher.
            if (_batchExecutor.isShutdown()) {
                // Synchronize this block to allow only one thread to take care of restarting the batcher.
                synchronized (this) {
                    if (_batchExecutor.isShutdown()) {
                        _log.debug("_batchExecutor was shutdown. So, starting a new one.");
                        initializeWriteBatcher();
                    }
                }
            }
            // Example: with a batch size of 32, requests 32, 64, 96 and so on run the batcher
            // inline instead of waiting for the next scheduled pass.
            if (task._id % ASYNC_WRITE_MAX_BATCH_SIZE == 0) {
                _log.debug("Triggering batching at task id: {} for file: {}", task._id, _filePath);
                _writeTasksBatcher.run();
            }
        }

        /**
         * The counts cover only the unbatched queue, not submitted batches.
         */
        public String toString() {
            int completed = 0;
            int cancelled = 0;
            int succesful = 0;
            boolean marked = false;
            StringBuilder sb = new StringBuilder();
            sb.append(" $$ path: ").append(this._filePath);
            sb.append(" size: ").append(_writeTasks.size());
            sb.append("write tasks: ");
            for (WriteTask task : _writeTasks) {
                marked = false;
                if (task._cancelled.get()) {
                    cancelled++;
                    marked = true;
                }
                if (task._completed.get()) {
                    completed++;
                    marked = true;
                }
                if (task._succeeded) {
                    succesful++;
                    marked = true;
                }
                if (!marked) {
                    sb.append(" unmarked_task : " + task._id);
                }
            }
            sb.append(" completed : " + completed);
            sb.append(" cancelled : " + cancelled);
            sb.append(" succesful : " + succesful);

            return sb.toString();
        }

        /**
         * Works in two phases. First it polls until no unbatched request overlaps the range, so
         * every matching request has been handed to a batch. Then it waits on overlapping batches
         * in list order; after the first failure the remaining overlapping batches are cancelled
         * instead of awaited, and every overlapping batch is removed whatever its outcome.
         */
        public boolean waitForCompletion(long offset, int length) {

            boolean result = true;

            boolean foundPendingWriteTask = false;

            do {
                // The sleep happens only on the second and later passes, after a pass that found
                // an overlapping unbatched request.
                if (foundPendingWriteTask) {
                    foundPendingWriteTask = false;
                    try {
                        _log.debug("Found matching writeTask that is not batched yet for file : {}. So sleeping for {} ms", _filePath,
                                ASYNC_WRITE_SLEEP_INTERVAL_WRITE_TASKS);
                        Thread.sleep(ASYNC_WRITE_SLEEP_INTERVAL_WRITE_TASKS);
                    } catch (InterruptedException e) {
                        Thread.interrupted();
                        _log.error("Thread was interrupted while waiting on _writeTasks queue for file: {}", _filePath);
                        // An interrupt ends the polling and moves on to the second phase with
                        // whatever is already batched.
                        break;
                    }
                }

                // Check if there are any writes that match the requested offset and length and is not batched yet.
                Iterator<WriteTask> writeTaskIterator = _writeTasks.iterator();
                while (writeTaskIterator.hasNext()) {
                    WriteTask task = writeTaskIterator.next();
                    if (task.overlapsWith(offset, length)) {
                        _log.debug(
                                "Found matching writeTask that is not batched yet. writeTask: {} requested range ofsset: {} length: {} for file: {}",
                                task, offset, length, _filePath);
                        foundPendingWriteTask = true;
                    }
                }
                if (!foundPendingWriteTask) {
                    _log.debug(
                            "Did not find any matching writeTasks that are not batched yet. proceeding to check _batchedWriteTasks for file: {}",
                            _filePath);
                }

            } while (foundPendingWriteTask);

            // Example: overlapping batches A, B and C. A succeeds, B fails so result becomes
            // false, C is cancelled without waiting, and all three are removed. A dangling request
            // moved here by the cleanup is marked completed without success, so it makes the
            // result false at once.
            Iterator<WriteTask> it = _batchedWriteTasks.iterator();
            while (it.hasNext()) {
                WriteTask task = it.next();
                if (task.overlapsWith(offset, length)) {
                    if (result) {
                        result = task.waitForCompletion();
                    } else {
                        task.cancel();
                    }
                    // A completed task has already cleared _data and a cancelled task releases its
                    // own buffer when it runs, so only an unfinished task that was not cancelled
                    // has its buffer released here.
                    if (!task._cancelled.get() && task._data != null) {
                        task._data.release();
                    }
                    _log.debug("Removing write task {}", task);
                    it.remove();
                }
            }
            return result;
        }
    }

    /**
     * Wraps one client write in a WriteTask bound to the shared pool and client, and queues it on
     * the file's tasks. It returns without waiting for the backend write.
     */
    public void write(String namespace, String bucket, String oId, String mountSessionId, Credential cred, long offset, int length,
            ByteBuf data, FileHandle handle) {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        getOrCreateFileWriteTasks(oId, mountSessionId, cred.getUid());

        WriteTask writeTask = new WriteTask(namespace, bucket, oId, cred, offset, length, data, _executorService, _clientAPIWrapper,
                handle);
        getOrCreateFileWriteTasks(oId, mountSessionId, cred.getUid()).addTask(writeTask);

        FileServicePerfCounters.write.count(startTime);
    }

    public boolean commit(String oId, String mountSessionId, Credential cred, long offset, int length) {

        // Builds the same key as getOrCreateFileWriteTasks by joining object id, mount session id
        // and uid with no separator, so the two must stay in step.
        StringBuilder keyBuilder = new StringBuilder(oId).append(mountSessionId).append(cred.getUid());

        String key = keyBuilder.toString();
        FileWriteTasks writeTasks = _fileWriteTasksMap.get(key);

        Object[] args = { key, offset, length };
        _log.debug("Processing commit call for file: {} offset: {} length: {}", args);

        // Nothing was ever written under this key, so nothing is pending and the commit succeeds.
        if (writeTasks == null) {
            return true;
        }
        _log.debug("Write Tasks status for file {} : {}", key, this.toString());
        boolean result = writeTasks.waitForCompletion(offset, length);

        _log.debug("Completed commit call for file: {} offset: {} length: {}", args);

        return result;
    }

    private AsyncWriteManager(ClientAPIWrapper clientAPIWrapper) {

        _clientAPIWrapper = clientAPIWrapper;

        // New tasks go to core threads, then into this queue, then to extra threads up to
        // THREAD_POOL_SIZE. Beyond that execute throws RejectedExecutionException. Threads above
        // the core count exit after 60 idle seconds.
        _workerQueue = new LinkedBlockingQueue<Runnable>(MAX_WORKER_QUEUE_SIZE);
        _executorService = new ThreadPoolExecutor(
                CORE_POOL_SIZE, THREAD_POOL_SIZE,
                60L, TimeUnit.SECONDS,
                _workerQueue, new NamedThreadFactory(
                        "AsyncWriteManger"));

        // The monitor first runs immediately and then every second.
        _asyncWriteManagerMonitorExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("AsyncWriteManagerMonitor"));
        _asyncWriteManagerMonitorExecutor.scheduleAtFixedRate(new AsyncWriteManagerMonitorTask(), 0, 1, TimeUnit.SECONDS);

        _fileWriteTasksMap = new ConcurrentHashMap<String, FileWriteTasks>();
        // The cleanup shares the same map object, so it sees every file's queues.
        _danglingTasksCleanupExecutor = new DanglingTasksCleanupExecutor(_fileWriteTasksMap);
    }

    private final ClientAPIWrapper _clientAPIWrapper;
    private final ConcurrentHashMap<String, FileWriteTasks> _fileWriteTasksMap;
    private final DanglingTasksCleanupExecutor _danglingTasksCleanupExecutor;

    /**
     * A one-thread scheduler whose cleanup first runs after one interval and then once every
     * interval.
     */
    private static class DanglingTasksCleanupExecutor {
        ScheduledExecutorService _executorService = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(
                "DanglingWriteTaskCleanupExecutor"));
        private static final int _danglingTaskCleanupIntervalSec = FileServiceProperties.NfsdProperties.getAsyncWritesCleanupIntervalSec();

        private DanglingTasksCleanupExecutor(ConcurrentHashMap<String, FileWriteTasks> fileWriteTasksMap) {
            _executorService.scheduleAtFixedRate(
                    new DanglingTasksCleanupTask(fileWriteTasksMap, _danglingTaskCleanupIntervalSec),
                    _danglingTaskCleanupIntervalSec, _danglingTaskCleanupIntervalSec, TimeUnit.SECONDS);
        }
    }

    /**
     * Finds requests still unbatched after longer than the cleanup interval. It frees their
     * buffers, takes their bytes off the pending total, and moves them to the batched list marked
     * completed but not succeeded, so a later commit over their range reports failure.
     */
    private static class DanglingTasksCleanupTask implements Runnable {

        private DanglingTasksCleanupTask(ConcurrentHashMap<String, FileWriteTasks> fileWriteTasksMap, int danglingTaskCleanupIntervalSec) {
            _fileWriteTasksMap = fileWriteTasksMap;
            _danglingTaskCleanupIntervalSec = danglingTaskCleanupIntervalSec;
        }

        private ConcurrentHashMap<String, FileWriteTasks> _fileWriteTasksMap;
        private int _danglingTaskCleanupIntervalSec;

        @Override
        public void run() {
            _log.debug("Running DanglingTasksCleanupTask");
            int danglingTaskCount = 0;
            // Iterate over each FileWriteTasks and check the _writeTasks and remove tasks which are created before the last iteration sleep
            // time.
            // TODO: See if you can do better than O(n*n)
            for (Map.Entry<String, FileWriteTasks> entry : _fileWriteTasksMap.entrySet()) {
                Iterator<WriteTask> it = entry.getValue()._writeTasks.iterator();
                boolean removedDanglingTask = false;
                String objectId = null;
                while (it.hasNext()) {
                    WriteTask task = it.next();
                    // _createdTime is taken from System.nanoTime()
                    if (System.nanoTime() - task._createdTime > TimeUnit.SECONDS.toNanos(_danglingTaskCleanupIntervalSec)) {
                        _log.debug("Removing dangling write task {}", task);
                        // The buffer is freed here because the request never reached a batch that
                        // would own it.
                        task._data.release();
                        task._data = null;
                        task._completed.set(true);
                        // Moved rather than dropped, so the failure stays visible to a commit.
                        entry.getValue()._batchedWriteTasks.add(task);
                        it.remove();
                        _pendingWriteTasksTotalBytes.addAndGet(-task._length);
                        removedDanglingTask = true;
                        // Only used by the log line after the loop; it holds the last removed
                        // request's object id.
                        objectId = task._fileHandle.getOId();
                        danglingTaskCount++;
                    }
                }
                if (removedDanglingTask) {
                    _log.info("Removed dangling task/s for file: {}", objectId);
                }
            }
            _log.info("Removed {} dangling tasks in this cleanup round", danglingTaskCount);
        }
    }

    /**
     * AsyncWriteManagerMonitorTask performance counters
     */
    private static ScheduledExecutorService _asyncWriteManagerMonitorExecutor;

    /**
     * Once a second, publishes the pool's queue length and the pending byte total to counters and
     * logs both, with bytes also shown in MB.
     */
    private static class AsyncWriteManagerMonitorTask implements Runnable {

        @Override
        public void run() {

            PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
            long totalBytes = _pendingWriteTasksTotalBytes.get();

            // The cast holds because the constructor builds a ThreadPoolExecutor.
            FileServicePerfCounters.writeQueueLength.count(startTime, new long[] { ((ThreadPoolExecutor) _executorService).getQueue()
                    .size() });

            FileServicePerfCounters.pendingWriteTasksTotalByteSize.count(startTime, new long[] { totalBytes });

            _log.info("Write tasks queue size: {} Write tasks memory size bytes: {} MB: {}", new Object[] { _workerQueue.size(),
                    totalBytes, (float) totalBytes / ONE_MB });
        }
    }

    /**
     * get before putIfAbsent avoids building a FileWriteTasks on the common path. If two threads
     * race, the loser of putIfAbsent drops its instance, whose batcher never gets work and shuts
     * its own scheduler after ten idle runs. The final get returns whichever instance won.
     */
    public FileWriteTasks getOrCreateFileWriteTasks(String oId, String mountSessionId, String userId) {

        StringBuilder keyBuilder = new StringBuilder(oId).append(mountSessionId).append(userId);

        String key = keyBuilder.toString();
        if (_fileWriteTasksMap.get(key) == null) {
            _fileWriteTasksMap.putIfAbsent(key, new FileWriteTasks(oId, _executorService));
        }
        return _fileWriteTasksMap.get(key);
    }

    private int getWorkerQueueSize() {
        // Reads the static queue set by the constructor.
        return _workerQueue.size();
    }

    private boolean isWorkerQueueExceedingThreashold() {

        // Example: with a queue size of 1000 and a threshold of 0.8, 801 queued tasks give 0.801 >
        // 0.8 and writes are refused, while 800 gives exactly 0.8 and they are not.
        if (((float) getWorkerQueueSize() / MAX_WORKER_QUEUE_SIZE) > WORKER_QUEUE_THRESHOLD) {
            _log.warn("Current write queue size: {} exceeds Max allowed queue size: {}", getWorkerQueueSize(),
                    Float.toString(MAX_WORKER_QUEUE_SIZE * WORKER_QUEUE_THRESHOLD));
            return true;
        }
        return false;
    }

    private boolean isPendingWriteTaksTotalSizeExceedingThreshold() {

        // Example: with a 4096 MB maximum heap and a threshold of 0.25, the limit is 1024 MB, so
        // 1100 MB of pending writes refuses new ones.
        if ((float) _pendingWriteTasksTotalBytes.get() / Runtime.getRuntime().maxMemory() > WRITE_TASKS_MEMORY_SIZE_THRESHOLD) {
            _log.warn("Current write tasks byte size MB: {} exceeds Max allowed byte size MB: {}",
                    Float.toString((float) _pendingWriteTasksTotalBytes.get() / ONE_MB),
                    Float.toString(Runtime.getRuntime().maxMemory() * WRITE_TASKS_MEMORY_SIZE_THRESHOLD / ONE_MB));
            return true;
        }
        return false;
    }

    /**
     * Checks with AsyncWriteManager if it accepts new write requests depending upon it's workerQueue Size and memory.
     * 
     * As of now it checks if AsyncWriteManager is busy (by comparing current workerQueue with predefined threshold). If NFS server is
     * busy, it does not process new write requests.
     * 
     * @return
     */
    public boolean shouldAcceptNewWriteRequests() {

        // The queue check runs first, and the memory check runs only when the queue is under its
        // threshold. Nothing here reserves capacity, so the answer can change before the caller's
        // write is queued.
        boolean result = true;
        // Check Threshold for write queue
        if (isWorkerQueueExceedingThreashold()) {
            result = false;
        } else if (isPendingWriteTaksTotalSizeExceedingThreshold()) {
            // Check size of total pending tasks
            result = false;
        }

        return result;
    }
}
