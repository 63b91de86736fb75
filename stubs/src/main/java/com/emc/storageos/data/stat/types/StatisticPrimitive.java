// Stand-in for the statistics service's value types: counters, strings and durations, kept in
// memory and readable back (get() and toString()).
package com.emc.storageos.data.stat.types;

import java.util.concurrent.atomic.AtomicLong;

public abstract class StatisticPrimitive {

    private final String _name;

    protected StatisticPrimitive(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    static StatisticPrimitive create(Class<? extends StatisticPrimitive> kind, String name) {
        if (kind == StatisticCounter.class) {
            return new StatisticCounter(name);
        } else if (kind == StatisticString.class) {
            return new StatisticString(name);
        } else if (kind == StatisticAdvancedDuration.class) {
            return new StatisticAdvancedDuration(name);
        } else if (kind == StatisticThreadLocalDuration.class) {
            return new StatisticThreadLocalDuration(name);
        }
        throw new IllegalArgumentException("Unknown statistic kind " + kind);
    }

    public static class StatisticCounter extends StatisticPrimitive {
        private final AtomicLong _value = new AtomicLong();

        public StatisticCounter(String name) {
            super(name);
        }

        public long get() {
            return _value.get();
        }

        public void set(long value) {
            _value.set(value);
        }

        public void add(long delta) {
            _value.addAndGet(delta);
        }

        public void subtract(long delta) {
            _value.addAndGet(-delta);
        }

        public void increment() {
            _value.incrementAndGet();
        }

        public void decrement() {
            _value.decrementAndGet();
        }

        @Override
        public String toString() {
            return Long.toString(_value.get());
        }
    }

    public static class StatisticString extends StatisticPrimitive {
        private volatile String _value;

        public StatisticString(String name) {
            super(name);
        }

        public String get() {
            return _value;
        }

        public void set(String value) {
            _value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(_value);
        }
    }

    /**
     * Count, total, minimum and maximum of the measured intervals. Intervals are recorded from
     * start() to stop(), whatever the threads.
     */
    public static class StatisticAdvancedDuration extends StatisticPrimitive {
        private long _startNanos = -1;
        private long _count;
        private long _totalNanos;
        private long _minNanos = Long.MAX_VALUE;
        private long _maxNanos;

        public StatisticAdvancedDuration(String name) {
            super(name);
        }

        public synchronized void start() {
            _startNanos = System.nanoTime();
        }

        /**
         * A stop with no start before it records nothing.
         */
        public synchronized void stop() {
            if (_startNanos < 0) {
                return;
            }
            record(System.nanoTime() - _startNanos);
            _startNanos = -1;
        }

        protected synchronized void record(long nanos) {
            _count++;
            _totalNanos += nanos;
            _minNanos = Math.min(_minNanos, nanos);
            _maxNanos = Math.max(_maxNanos, nanos);
        }

        @Override
        public synchronized String toString() {
            if (_count == 0) {
                return "count=0";
            }
            return String.format("count=%d totalNs=%d avgNs=%d minNs=%d maxNs=%d",
                    _count, _totalNanos, _totalNanos / _count, _minNanos, _maxNanos);
        }
    }

    /**
     * As StatisticAdvancedDuration, but each thread times its own interval, so intervals measured
     * on different threads are kept apart.
     */
    public static class StatisticThreadLocalDuration extends StatisticAdvancedDuration {
        private final ThreadLocal<Long> _threadStartNanos = new ThreadLocal<Long>();

        public StatisticThreadLocalDuration(String name) {
            super(name);
        }

        @Override
        public void start() {
            _threadStartNanos.set(System.nanoTime());
        }

        @Override
        public void stop() {
            Long start = _threadStartNanos.get();
            if (start == null) {
                return;
            }
            _threadStartNanos.remove();
            record(System.nanoTime() - start);
        }
    }
}
