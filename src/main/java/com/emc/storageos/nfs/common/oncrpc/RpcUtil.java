package com.emc.storageos.nfs.common.oncrpc;

import java.util.concurrent.atomic.AtomicInteger;

public final class RpcUtil {
    /**
     * Seeded from the clock, so xids of a restarted process do not repeat the previous run's.
     */
    private static final AtomicInteger XID = new AtomicInteger((int) System.nanoTime());

    private RpcUtil() {
    }

    /**
     * A new xid for a call. The caller (a program name or number) is mixed in so that programs do
     * not share a sequence.
     */
    public static int getNewXid(String caller) {
        return XID.incrementAndGet() ^ (caller.hashCode() << 16);
    }
}
