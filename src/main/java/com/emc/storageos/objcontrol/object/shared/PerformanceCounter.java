package com.emc.storageos.objcontrol.object.shared;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Counts the calls of one operation and their latency; a counter may also sum values reported
 * with each call (a queue length, a byte count ...), one per value name. Between start() and
 * stop() every counter that counted something logs its figures once a minute and starts over.
 */
public class PerformanceCounter {
    private static final Logger _log = LoggerFactory.getLogger(PerformanceCounter.class);
    private static final long REPORT_PERIOD_SECONDS = 60;
    private static final List<PerformanceCounter> COUNTERS = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService _reporter;

    /**
     * The moment an operation started.
     */
    public static class StartTime {
        private final long _nanos = System.nanoTime();
    }

    private final String _name;
    private final String[] _valueNames;
    private long _count;
    private long _totalNanos;
    private long _maxNanos;
    private final long[] _valueSums;

    public PerformanceCounter(String name) {
        this(name, new String[0]);
    }

    public PerformanceCounter(String name, String[] valueNames) {
        _name = name;
        _valueNames = valueNames.clone();
        _valueSums = new long[valueNames.length];
        COUNTERS.add(this);
    }

    /**
     * Counts one call without a latency.
     */
    public synchronized void count() {
        _count++;
    }

    /**
     * Counts one call that started at the given time.
     */
    public void count(StartTime startTime) {
        add(System.nanoTime() - startTime._nanos, null);
    }

    /**
     * Counts one call that started at the given System.nanoTime().
     */
    public void count(long startNanos) {
        add(System.nanoTime() - startNanos, null);
    }

    /**
     * Counts one call that started at the given time, with its values in the order of the value
     * names.
     */
    public void count(StartTime startTime, long[] values) {
        add(System.nanoTime() - startTime._nanos, values);
    }

    /**
     * Counts one call that started at the given System.currentTimeMillis().
     */
    public void countMilli(long startMillis) {
        add(TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis() - startMillis), null);
    }

    private synchronized void add(long nanos, long[] values) {
        _count++;
        _totalNanos += nanos;
        _maxNanos = Math.max(_maxNanos, nanos);
        if (values != null) {
            for (int i = 0; i < values.length && i < _valueSums.length; i++) {
                _valueSums[i] += values[i];
            }
        }
    }

    private synchronized void report() {
        if (_count == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(_name).append(": count=").append(_count)
                .append(" avgMicros=").append(_totalNanos / _count / 1000)
                .append(" maxMicros=").append(_maxNanos / 1000);
        for (int i = 0; i < _valueNames.length; i++) {
            sb.append(' ').append(_valueNames[i]).append("Avg=").append(_valueSums[i] / _count);
        }
        _log.info(sb.toString());
        _count = 0;
        _totalNanos = 0;
        _maxNanos = 0;
        Arrays.fill(_valueSums, 0);
    }

    public static synchronized void start() {
        if (_reporter != null) {
            return;
        }
        _reporter = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "PerformanceCounterReporter");
            thread.setDaemon(true);
            return thread;
        });
        _reporter.scheduleAtFixedRate(() -> {
            for (PerformanceCounter counter : COUNTERS) {
                counter.report();
            }
        }, REPORT_PERIOD_SECONDS, REPORT_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    public static synchronized void stop() {
        if (_reporter != null) {
            _reporter.shutdownNow();
            _reporter = null;
        }
    }
}
