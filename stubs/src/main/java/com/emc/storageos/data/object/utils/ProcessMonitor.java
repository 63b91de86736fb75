// Stand-in for the platform's process monitor: checks this JVM's heap use and live thread count
// at a fixed interval and tells its listeners once a threshold is passed. Thresholds and interval
// are bean properties (defaults: 95 % of the maximum heap, 5000 threads, every 10 s).
package com.emc.storageos.data.object.utils;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProcessMonitor {
    private final List<MemoryListener> _listeners = new CopyOnWriteArrayList<>();
    private int _memoryThresholdPercent = 95;
    private int _maxThreadCount = 5000;
    private long _checkIntervalMillis = 10000;
    private ScheduledExecutorService _executor;

    public void setMemoryThresholdPercent(int memoryThresholdPercent) {
        this._memoryThresholdPercent = memoryThresholdPercent;
    }

    public void setMaxThreadCount(int maxThreadCount) {
        this._maxThreadCount = maxThreadCount;
    }

    public void setCheckIntervalMillis(long checkIntervalMillis) {
        this._checkIntervalMillis = checkIntervalMillis;
    }

    public void addListener(MemoryListener listener) {
        _listeners.add(listener);
    }

    public synchronized void start() {
        if (_executor != null) {
            return;
        }
        _executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ProcessMonitor");
            t.setDaemon(true);
            return t;
        });
        _executor.scheduleWithFixedDelay(this::check, _checkIntervalMillis, _checkIntervalMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (_executor != null) {
            _executor.shutdownNow();
            _executor = null;
        }
    }

    private void check() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        if (usedMemory * 100 > maxMemory * _memoryThresholdPercent) {
            for (MemoryListener listener : _listeners) {
                listener.memoryUsageExceedThreshold(usedMemory, maxMemory, _memoryThresholdPercent);
            }
        }
        int threadCount = ManagementFactory.getThreadMXBean().getThreadCount();
        if (threadCount > _maxThreadCount) {
            for (MemoryListener listener : _listeners) {
                listener.threadCountExceedThreshold(threadCount, _maxThreadCount);
            }
        }
    }
}
