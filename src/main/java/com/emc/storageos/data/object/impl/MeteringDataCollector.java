/*
 * Accumulates per-node totals of write and read operations, bytes and elapsed milliseconds in
 * atomic counters that any thread may update without locking.
 */
package com.emc.storageos.data.object.impl;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the data this node's object layer wrote and read, and the time it took, for metering.
 */
public class MeteringDataCollector {
    private final AtomicLong _writeCount = new AtomicLong();
    private final AtomicLong _bytesWritten = new AtomicLong();
    private final AtomicLong _writeMillis = new AtomicLong();
    private final AtomicLong _readCount = new AtomicLong();
    private final AtomicLong _bytesRead = new AtomicLong();
    private final AtomicLong _readMillis = new AtomicLong();

    public void recordsWrite(long bytes, long elapsedMillis) {
        // The three counters are updated one after another, not as a unit, so concurrent callers
        // may interleave between them.
        _writeCount.incrementAndGet();
        _bytesWritten.addAndGet(bytes);
        _writeMillis.addAndGet(elapsedMillis);
    }

    public void recordRead(long bytes, long elapsedMillis) {
        _readCount.incrementAndGet();
        _bytesRead.addAndGet(bytes);
        _readMillis.addAndGet(elapsedMillis);
    }
}
