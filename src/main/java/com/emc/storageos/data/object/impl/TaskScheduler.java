/*
 * Owns the executors of the object layer's background work. The constructor builds one cached pool
 * for every TaskType, a shared cached pool for untyped tasks, and a single-thread scheduler for
 * periodic tasks. Submission methods only hand the task to the right executor and return its
 * Future.
 */
package com.emc.storageos.data.object.impl;

import com.emc.storageos.data.object.impl.ThreadPoolConfig.TaskType;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the object layer's background work: one pool per task type, a shared pool for untyped
 * tasks and one thread for periodic tasks. All threads are daemons.
 */
public class TaskScheduler {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(TaskScheduler.class);

    private final Map<TaskType, ExecutorService> _pools = new EnumMap<>(TaskType.class);
    private final ExecutorService _defaultPool;
    private final ScheduledExecutorService _scheduledPool;

    public TaskScheduler() {
        for (TaskType type : TaskType.values()) {
            // Cached pools create a thread whenever no idle one is free, so a pool's size is not
            // capped.
            _pools.put(type, Executors.newCachedThreadPool(daemonThreads(type.name())));
        }
        _defaultPool = Executors.newCachedThreadPool(daemonThreads("ParallelTask"));
        _scheduledPool = Executors.newSingleThreadScheduledExecutor(daemonThreads("ScheduledTask"));
    }

    public <T> Future<T> submitParallelTask(TaskType type, Callable<T> task) {
        return _pools.get(type).submit(task);
    }

    public <T> Future<T> submitParallelTask(Callable<T> task) {
        return _defaultPool.submit(task);
    }

    /**
     * Runs the task every period after the initial delay. A run that throws is logged and does not
     * stop the later runs.
     */
    public void addScheduledTask(final Runnable task, long initialDelay, long period, TimeUnit unit) {
        // A fixed-rate task that throws would have its later runs suppressed by the executor, so
        // the wrapper catches RuntimeException and logs it. An Error is not caught. With a single
        // thread, a slow run delays every other scheduled task.
        _scheduledPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    _log.error("scheduled task {} failed", task, e);
                }
            }
        }, initialDelay, period, unit);
    }

    private static ThreadFactory daemonThreads(final String prefix) {
        // Each factory has its own counter, so threads are named from 1 per prefix, such as READ-1
        // and READ-2.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM running once the other threads have ended.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
